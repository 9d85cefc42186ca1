/*
 * Callback that receives one value of type T.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util;

public interface OnFirebaseValue<T> {
    void onResponse(T value);
}
