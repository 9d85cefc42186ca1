/*
 * Keeps a Firebase ID token and user id in memory and in the "PREFERENCES" shared preferences, and
 * hands them to an OnTokenComplete listener. getToken reports the stored pair, or calls
 * refreshToken when none is stored. refreshToken asks Firebase for the current user's token and
 * saves the pair only on success. An empty pair ("", "") means no token is available. setToken
 * changes only memory and deleteToken changes only storage, so the two can differ.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

public class FirebaseAuthHelper {
    private static final String TAG = FirebaseAuthHelper.class.getSimpleName();
    /**
     * Created on the first getToken call; the other methods open the same "PREFERENCES" file
     * directly.
     */
    private SharedPreferences sharedPreferences;
    private Context mContext;
    private OnTokenComplete onTokenComplete;
    private String mToken;
    private String mUserID;
    /**
     * True only while a getIdToken request started by refreshToken is in flight.
     */
    private Boolean isGettingToken = false;

    public FirebaseAuthHelper(Context context, OnTokenComplete onTokenComplete) {
        mContext = context;
        this.onTokenComplete = onTokenComplete;
    }

    public void getToken() {

        if (onTokenComplete == null) {
            Log.e(TAG, "getToken: onTokenListener IS NULL!!!!!");
            return;
        }

        // A token already in memory is reported at once. It is then overwritten by the stored
        // value below, so one call can notify the listener twice.
        if (mToken != null && mToken.length() > 0) onTokenComplete.onComplete(mToken, mUserID);

        if (sharedPreferences == null) {
            sharedPreferences = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
        }
        // A missing key reads as "", which counts as no stored token and leads to refreshToken.
        mToken = sharedPreferences.getString("FIREBASE_TOKEN", "");
        mUserID = sharedPreferences.getString("FIREBASE_USERID", "");
        if (!mToken.equals("")) {
            onTokenComplete.onComplete(mToken, mUserID);
        } else {
            refreshToken();
        }
    }

    /**
     * Asks Firebase for the current user's token. Anonymous users, and a state with no signed-in
     * user, get ("", "") at once.
     */
    public void refreshToken() {
        Log.d(TAG, "refreshToken: ----- ------ ----- ----- ");
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        final FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        if (currentUser != null) {
            Log.d(TAG, "refreshToken: 1111111");
            if (currentUser.isAnonymous()) {
                Log.d(TAG, "refreshToken: 22222222");
                Log.e(TAG, "USUARIO Anonimo");
                // Anonymous sign-in yields no token; mUserID keeps whatever it held before.
                onTokenComplete.onComplete("", "");
            } else {
                Log.d(TAG, "refreshToken: 333333");
                mUserID = currentUser.getUid();
                Log.d(TAG, "refreshToken: ------- " + mUserID);
                isGettingToken = true;
                // With forceRefresh false, Firebase may return its cached token if it has not
                // expired; the callback runs later, when the task completes.
                currentUser.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(Task<GetTokenResult> task) {
                        isGettingToken = false;
                        Log.d(TAG, "onComplete: task.isSuccessful(): -> " + task.isSuccessful());
                        try {
                            Log.d(TAG, "onComplete: try ------------");
                            // getResult throws when the task failed; the catch then gives the
                            // listener ("", "") and returns without saving anything.
                            mToken = task.getResult().getToken();
                            Log.e(TAG, "onComplete: -- token received");
                        } catch (Exception e) {
                            Log.e(TAG, "Null task.getResult().getToken()");
                            onTokenComplete.onComplete("", "");
                            return;
                        }
                        // The listener gets the token before it is saved, and apply() writes the
                        // preferences asynchronously.
                        onTokenComplete.onComplete(mToken, mUserID);
                        Log.d(TAG, "onComplete: Save TOKEN");
                        SharedPreferences.Editor editor = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit();
                        editor.putString("FIREBASE_TOKEN", mToken);
                        editor.putString("FIREBASE_USERID", mUserID);
                        editor.apply();
                    }
                });
            }
        } else {
            Log.d(TAG, "refreshToken: 444444444");
            Log.e(TAG, "refreshToken: USUARIO NO LOGUEADO");
            onTokenComplete.onComplete("", "");
        }
    }

    public void setToken(String token, String userId) {
        mToken = token;
        mUserID = userId;
    }

    /**
     * Clears only the stored pair; mToken and mUserID in memory are kept, so a later getToken
     * still reports them first.
     */
    public void deleteToken() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit();
        editor.putString("FIREBASE_TOKEN", "");
        editor.putString("FIREBASE_USERID", "");
        editor.apply();
    }

    /**
     * A cached id, even "", wins over Firebase. For example, if getToken found empty preferences,
     * mUserID is "", so this returns "" without asking Firebase. Otherwise an anonymous user gives
     * null and no signed-in user gives "".
     */
    public String getUserID() {
        if (mUserID != null) return mUserID;
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        if (currentUser != null) {
            if (currentUser.isAnonymous()) return null;
            mUserID = currentUser.getUid();
            return mUserID;
        } else {
            return "";
        }
    }

    public Boolean isGettingToken() {
        return isGettingToken;
    }

    private void verificarToken() {
    }

}
