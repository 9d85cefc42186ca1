/*
 * Generic callback with separate methods for a changed element and a new one.
 */
package co.com.quasato.midoctorlibrary.classes.general;

public interface OnFirebaseMessageValue<T> {
    void onChangeMessage(T elem);

    void onNewMessage(T elem);
}
