/*
 * Callback interface with one method for each child event (added, changed, removed and moved) plus
 * one for errors, each receiving a value of the type parameter.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.chatplg.util;

public interface OnFirebaseChild<T> {

    void onChildAdded(T message);

    void onChildChanged(T message);

    void onChildRemoved(T message);

    void onChildMoved(T message);

    void onError(T message);
}
