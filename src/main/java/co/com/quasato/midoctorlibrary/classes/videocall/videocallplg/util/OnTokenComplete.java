/*
 * Listener for a token and user id; FirebaseAuthHelper passes ("", "") when it has none.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util;

public interface OnTokenComplete {
    public void onComplete(String token, String userId);
}
