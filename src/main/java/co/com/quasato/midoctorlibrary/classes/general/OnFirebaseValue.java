/*
 * Generic single-method callback that receives one element of type T.
 */
package co.com.quasato.midoctorlibrary.classes.general;

public interface OnFirebaseValue<T> {
    void onResponse(T elem);
}
