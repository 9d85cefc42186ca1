/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthException (firebase-auth, not served by any
 * registry here): the failure of a sign-in with an unknown token.
 */
package com.google.firebase.auth;

/**
 * Extends Exception directly, not FirebaseException as the real class does.
 */
public class FirebaseAuthException extends Exception {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
