/*
 * Stand-in for com.google.firebase.auth.GetTokenResult (firebase-auth, not served by any registry
 * here): holds the ID token of FirebaseUser.getIdToken.
 */
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
