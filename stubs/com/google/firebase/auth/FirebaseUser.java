/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth, not served by any registry
 * here): the signed-in user of the FirebaseAuth stand-in; getIdToken gives a token that
 * FirebaseAuth.verifyIdToken resolves to this user's uid.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private String idToken;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return false;
    }

    /** The cached token, or a new one when there is none yet or forceRefresh is set. */
    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // The cached token never expires here, while Firebase fetches a new one near expiry even
        // without forceRefresh.
        if (idToken == null || forceRefresh) idToken = FirebaseAuth.issueIdToken(uid);
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}
