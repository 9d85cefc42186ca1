/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth, not served by any registry
 * here): a plain sign-in service in the process.
 *
 * Tokens: the backend stand-in mints a custom token for a user with createCustomToken(uid) (or
 * registers one of its own with registerCustomToken(token, uid)); signInWithCustomToken signs in the
 * user whom a known token names and fails for any other token. A signed-in user's getIdToken gives
 * "idtoken:<uid>:<16 hex>", which verifyIdToken(token) turns back into the uid (null if this
 * stand-in never issued it), so the backend stand-in can check the app's calls.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Map<String, String> CUSTOM_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, String> ID_TOKENS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        // The token is looked up in this process's table instead of being checked as a signed JWT,
        // so only tokens minted or registered here sign anyone in.
        String uid = token == null ? null : CUSTOM_TOKENS.get(token);
        if (uid == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CUSTOM_TOKEN",
                    "The custom token format is incorrect. Please check the documentation."));
        }
        final FirebaseUser user = new FirebaseUser(uid);
        currentUser = user;
        // The task is already complete when it is returned, whereas the real sign-in finishes
        // later, after a network round trip.
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public void signOut() {
        currentUser = null;
    }

    // ------------------------------------------------ the issuing side (backend stand-in, tests)

    /** Mints a custom token that signs in uid: "custom:<uid>:<16 hex>". */
    public static String createCustomToken(String uid) {
        String token = "custom:" + uid + ":" + nonce();
        CUSTOM_TOKENS.put(token, uid);
        return token;
    }

    /** Makes a token of the caller's own choosing sign in uid. */
    public static void registerCustomToken(String token, String uid) {
        CUSTOM_TOKENS.put(token, uid);
    }

    /** The uid an ID token of this stand-in names, or null for a token it never issued. */
    public static String verifyIdToken(String idToken) {
        return idToken == null ? null : ID_TOKENS.get(idToken);
    }

    static String issueIdToken(String uid) {
        String token = "idtoken:" + uid + ":" + nonce();
        ID_TOKENS.put(token, uid);
        return token;
    }

    private static String nonce() {
        return String.format("%016x", RANDOM.nextLong());
    }
}
