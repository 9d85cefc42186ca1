/*
 * Starts the library for a host app and keeps its session in one static instance, built by init,
 * initialize, initInCommingCall or initCalling. Sign-in runs as a chain of asynchronous steps: a
 * Firebase custom token, then a backend token, then personal keys (validated or newly fetched),
 * then device registration, then the role, symmetric key, country and specialities. The launch
 * methods pack user, role and service identifiers into a Bundle and start MiDoctorActivity or the
 * call, scheduling and education screens. Role, user id, specialities, FirebaseAuth, the pending
 * end-call result and queued notification bundles are static, so a later init keeps them.
 * Listeners for call end and notifications get any values that arrived before they were
 * registered.
 */
package co.com.quasato.midoctorlibrary.api;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.MiDoctorActivity;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.data.Volleymanager;
import co.com.quasato.midoctorlibrary.classes.chat.util.CallerHelper;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.chat.model.Roles;
import co.com.quasato.midoctorlibrary.classes.chat.model.Speciality;
import co.com.quasato.midoctorlibrary.classes.education.list.EducationVW;
import co.com.quasato.midoctorlibrary.classes.general.EnumRoleEmermedica;
import co.com.quasato.midoctorlibrary.classes.general.OnBellClick;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.general.OnNotification;
import co.com.quasato.midoctorlibrary.classes.general.util.RoleEmermedicaUtil;
import co.com.quasato.midoctorlibrary.classes.scheduling.SchedulingControllerVW;
import co.com.quasato.midoctorlibrary.classes.security.Crypto;
import co.com.quasato.midoctorlibrary.classes.security.CryptoException;
import co.com.quasato.midoctorlibrary.classes.security.DecryptKeys;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.call.CallPT;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.call.CallVW;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.calling.CallingPT;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.calling.CallingVW;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.incomingcall.IncomingCallPT;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.incomingcall.IncomingCallVW;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.CallConnectionService;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.FirebaseAuthHelper;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.OnTokenComplete;

import com.android.volley.VolleyError;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.lang.ref.WeakReference;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public entry point is reached through getInstance(), so one of the init methods must run
 * first; most methods call context.get() and need the weakly held Context to still be alive.
 */
public class MiDoctor
{
    private static final String TAG = MiDoctor.class.getSimpleName();
    public static final String USER_LANGUAGE = "es";
    /**
     * Set only when a non-null role arrives, so a failed lookup keeps the previous value;
     * launchTelemedicine, launchInCommingCall and launchCallingCall call ordinal() on it, which
     * needs it non-null.
     */
    private static Roles userRol;
    /**
     * Holds an end-call result that arrived before any listener existed; registerCallbackEndCall
     * replays it once and clears it. Only the latest such result is kept.
     */
    public static JSONObject endCallJSON;
    /**
     * Chooses the screen in launchCallingCall: true opens CallingVW, false opens IncomingCallVW.
     */
    public boolean ionicActivity = false;
    /**
     * Created on the first notification that finds no listener; registerCallbackNotification
     * replays the bundles in arrival order and then empties the list.
     */
    private static ArrayList<Bundle> notificationStackIonic = null;

    /**
     * Returns null until one of the init methods has run; each of them replaces the previous
     * instance.
     */
    public static MiDoctor getInstance()
    {
        return instance;
    }

    /**
     * Application context of the current instance, where Crypto keeps the personal keys; null
     * before init() or initialize().
     */
    public static Context getApplicationContext()
    {
        // The referent of the weak reference can be collected after init, and that case also gives
        // null.
        if (instance == null || instance.context.get() == null)
            return null;
        return instance.context.get().getApplicationContext();
    }

    /**
     * Created in config; the role, country, specialities and symmetric-key lookups all go through
     * it, so config must run before any of them.
     */
    private ApiFirebaseManager firebaseManager;
    public EnumRoleEmermedica roleEmermedica;

    /**
     * Weakly held, so the instance does not keep the host's Context alive; launch methods start
     * activities from whatever this returns.
     */
    private WeakReference<Context> context;
    private FirebaseApp firebaseApp;
    /**
     * Static and set in config; authenticate, isAuthenticated, logout and launchCallWithBA call it
     * directly, so they need config to have run.
     */
    private static FirebaseAuth firebaseAuth;
    private FirebaseDatabase firebaseDatabase;
    /**
     * Set after a successful custom-token sign-in or by isAuthenticated; launch methods copy it
     * into FIREBASE_USERID or FAMILIAR_ID.
     */
    private static String userID;
    private static Map<String, Speciality> specialities;
    private String userCountry;
    public boolean ionicLive = false;
    /**
     * JSON text with "iv" and "key" fields, decrypted by getUserSymmetricKey; the empty string
     * means it is not loaded yet, which makes encryptDataSymmetric and decryptDataSymmetric fetch
     * it first.
     */
    private String userSymmetricKey = "";
    /**
     * Changed in this class only by its setter and by logout, which sets it to null.
     */
    private PrivateKey privateKey;
    private PublicKey publicKey;
    public boolean inChat = false;
    /**
     * Counts failed registration attempts on this instance. Starting at 0, a first failure raises
     * it to 1 and the retry still runs; a second failure raises it to 2 and the next
     * registerDevice call sends nothing. Nothing in this class lowers it again.
     */
    private int regDevTurn = 0;

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    private static MiDoctor instance;
    /**
     * Set by initCalling so that configInstance asks getBasicData to answer as soon as the role is
     * known; cleared when that answer arrives.
     */
    static boolean fastInit = false;
    private OnNotification notification;
    public OnBellClick bellClick;
    /**
     * Stored by closeChatCallBack and invoked by returnCallbackChat.
     */
    private OnCompleteListener<Boolean> callBackChat;

    /**
     * The first Volleymanager has no token; getToken and updateToken replace it with one built
     * with the backend token.
     */
    private MiDoctor(Context context)
    {
        volleymanager = new Volleymanager(context, null);
        this.context = new WeakReference<>(context);
    }

    public static void init(Context context, final OnCompleteListener<Boolean> callback)
    {
        // On API levels above P, registers a self-managed PhoneAccount whose handle points at
        // CallConnectionService, using the same string as handle id and label.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            ComponentName componentName = new ComponentName(context, CallConnectionService.class);
            PhoneAccountHandle accountHandle = new PhoneAccountHandle(componentName, "EmermedicaCall");
            PhoneAccount phoneAccount = PhoneAccount.builder(accountHandle, "EmermedicaCall").setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build();
            tm.registerPhoneAccount(phoneAccount);
        }

        // The static instance is replaced before configuration starts, so the nested callbacks
        // below already read the new object.
        instance = new MiDoctor(context);

        // FirebaseApp.getInstance() returns the default app and throws IllegalStateException if
        // the host has not initialised Firebase.
        instance.firebaseApp = FirebaseApp.getInstance();

        instance.configInstance(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Boolean success)
            {
                // While a call is marked as active, CallVW is reopened and the caller's callback
                // is not invoked at all.
                if(CallPT.getEnLlamada())
                {
                    Intent intent = new Intent(instance.context.get(), CallVW.class);
                    instance.context.get().startActivity(intent);
                }
                else
                {
                    callback.onComplete(success);
                }
            }
        });
    }

    /**
     * The success flag is ignored here; launchInCommingCall runs its own authentication check and
     * does nothing when that check fails.
     */
    public static void initInCommingCall(Context context, final Bundle args)
    {
        init(context, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Boolean success)
            {
                MiDoctor.getInstance().launchInCommingCall(args);
            }
        });
    }
    /**
     * With fastInit set, getBasicData reports true right after the role lookup, so the calling
     * screen does not wait for country and specialities; a false result launches nothing.
     */
    public static void initCalling(Context context, final Bundle args)
    {
        fastInit = true;
        init(context, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Boolean success)
            {
                if(success)
                {
                    MiDoctor.getInstance().launchCallingCall(args);
                }
            }
        });
    }

    /**
     * The two checks are independent, so during an active call with inChat set, both CallVW and
     * MiDoctorActivity are started.
     */
    public void onNewIntent()
    {
        if(CallPT.getEnLlamada())
        {
            Intent intent = new Intent(context.get(), CallVW.class);
            context.get().startActivity(intent);
        }
        if(inChat)
        {
            Intent intent = new Intent(context.get(), MiDoctorActivity.class);
            context.get().startActivity(intent);
        }

    }

    /**
     * Sets up only the Firebase handles: no phone account, key check or data load. A caller needs
     * authenticate or isAuthenticated afterwards to fill the user id, role and keys.
     */
    public static void initialize(Context context)
    {
        instance = new MiDoctor(context);

        instance.firebaseApp = FirebaseApp.getInstance();
        instance.config();
    }

    private void config()
    {
        // The manager and the stored database both come from the same FirebaseDatabase for the app
        // obtained in the init methods.
        firebaseManager = new ApiFirebaseManager(FirebaseDatabase.getInstance(firebaseApp));
        firebaseAuth = FirebaseAuth.getInstance(firebaseApp);

        firebaseDatabase = FirebaseDatabase.getInstance(firebaseApp);
    }

    private void configInstance(final OnCompleteListener<Boolean> callback)
    {
        // config must come first because getBasicData reads firebaseAuth and firebaseManager.
        config();

        getBasicData(new OnFirebaseValue<Boolean>() {
            @Override
            public void onResponse(Boolean value)
            {
                // Cleared before the caller hears the result, so a later init without initCalling
                // waits for the full data load again.
                fastInit = false;
                callback.onComplete(value);
            }
        }, fastInit);

    }

    /**
     * Fills the app and database handles lazily, so this works even when config never ran.
     */
    public FirebaseDatabase getFir()
    {
        if (firebaseApp == null)
            firebaseApp =  FirebaseApp.getInstance();
        if (firebaseDatabase == null)
            firebaseDatabase = FirebaseDatabase.getInstance(firebaseApp);
        return firebaseDatabase;
    }

    private FirebaseAuthHelper helper;
    /**
     * Chain on success: sign in with the custom token, store the uid, fetch the backend token in
     * getToken, then getKeys validates or fetches the keys, registers the device and loads the
     * basic data; the callback gets the result of that load. Any failure along the chain reports
     * false.
     */
    public void authenticate(String token, OnCompleteListener<Boolean> callback)
    {
        try
        {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            // An existing non-anonymous session is only logged; the sign-in with the new token
            // still proceeds.
            if (user != null &&  ! user.isAnonymous()) {
                Log.i(null, "USER ALREADY LOGIN!!!!!!!");
            }
            firebaseAuth.signInWithCustomToken(token).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<AuthResult>()
            {
                @Override
                public void onComplete(Task<AuthResult> task)
                {
                    Log.e(TAG, "onComplete: signInWithCustomToken" );
                    if(task.isSuccessful())
                    {

                        // Uses the default app's FirebaseAuth, the same one config stores when the
                        // app came from FirebaseApp.getInstance().
                        userID = FirebaseAuth.getInstance().getCurrentUser().getUid();
                        getToken(callback);
                    }
                    else
                    {
                        callback.onComplete(false);
                    }
                }
            });
        }
        catch (Exception e)
        {
            // Only exceptions thrown while starting the sign-in land here; a failed sign-in task
            // reports false through the listener above.
            callback.onComplete(false);
            Log.e(TAG, e.getMessage());
        }
    }





    /**
     * The callback is not called here; it moves on to getKeys once FirebaseAuthHelper delivers a
     * token and the shared Volleymanager has been rebuilt with it.
     */
    private void getToken(final OnCompleteListener<Boolean> callback)
    {
        helper = new FirebaseAuthHelper(context.get(), new OnTokenComplete() {
            @Override
            public void onComplete(String token, String api)
            {
                volleymanager = new Volleymanager(context.get(), null, token);
                getKeys(callback);
            }
        });
        helper.getToken();


    }

    /**
     * Same token refresh as getToken but with nothing after it; requests sent before the reply
     * still use the previous Volleymanager.
     */
    private  void  updateToken()
    {
        helper = new FirebaseAuthHelper(context.get(), new OnTokenComplete() {
            @Override
            public void onComplete(String token, String api)
            {
                volleymanager = new Volleymanager(context.get(), null, token);

            }
        });
        helper.getToken();
    }
    /**
     * Two paths. If keys stored for this package validate, it registers the device and loads the
     * basic data. Otherwise it makes a temporary key pair, sends the public half to the backend,
     * and decrypts and saves the returned keys with the private half. Every failure on the second
     * path logs the user out and reports false.
     */
    private void getKeys(final OnCompleteListener<Boolean> callback)
    {
        try
        {
            // Keys are looked up by the host's package name, so each host app has its own key
            // store.
            if(Crypto.validateKeys(instance.context.get().getPackageName()))
            {
                registerDevice();
                getBasicData(new OnFirebaseValue<Boolean>() {
                    @Override
                    public void onResponse(Boolean value)
                    {
                        callback.onComplete(value);
                    }
                }, false);

                return;
            }
        }
        catch (CryptoException e)
        {
            // A validation error does not end the flow; it falls through to fetching fresh keys
            // below.
            Log.e(TAG, "getKeys: ", e.fillInStackTrace());
        }




        final KeyPair keyPair;

        try {
            keyPair = Crypto.generateTmpKeys();
        }
        catch (CryptoException e)
        {
            Log.e(TAG, "getKeys: ", e.fillInStackTrace());
            logout();
            callback.onComplete(false);
            return;
        }
        if (keyPair == null)
        {
            logout();
            callback.onComplete(false);
            return;
        }
        String publicKey;
        try {
            publicKey = Crypto.getPublicKey(keyPair);
        }
        catch (CryptoException e)
        {
            logout();
            callback.onComplete(false);
            return;
        }
        // The cast requires generateTmpKeys to return an RSA pair.
        final RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();

        // This uses the Volleymanager that getToken just rebuilt with the backend token.
        volleymanager.getKeys(publicKey, new OnVolleyResponse()
        {
            @Override
            public void onResponse(final JSONObject response)
            {

                boolean result;

                try {
                    result = DecryptKeys.decryptAndSaveKeys(response, privateKey, instance.context.get().getPackageName());
                }catch (JSONException | CryptoException e)
                {
                    // Malformed JSON and decryption errors both count as a failed key exchange and
                    // lead to logout below.
                    result = false;
                }


                if(result)
                {
                    // The device is registered only after the keys are saved, matching the order
                    // in the path for stored keys.
                    registerDevice();
                    getBasicData(new OnFirebaseValue<Boolean>()
                    {
                        @Override
                        public void onResponse(Boolean value)
                        {
                            callback.onComplete(value);
                        }
                    }, false);
                }
                else {
                    logout();
                    callback.onComplete(false);
                }

            }

            @Override
            public void onError(VolleyError error) {
                logout();
                callback.onComplete(false);

            }
        });

    }



    /**
     * Waits one second, then asks Firebase Instance ID for the messaging token. It gathers
     * ANDROID_ID, model, OS release and the host's versionName, fetches a Firebase ID token and
     * posts the registration. A successful response is ignored. With no signed-in user, or a
     * failed ID-token task, nothing is sent and no retry happens.
     */
    private void registerDevice()
    {

        try {
            // Blocks the calling thread; an interrupt only prints the trace and the request still
            // goes ahead.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // each failed registration retries, up to two extra attempts
        if(regDevTurn<2)
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<InstanceIdResult>()
                {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task)
                    {
                        try {

                            // getResult() throws when the Instance ID task failed, and the catch
                            // below counts that as a failed attempt.
                            String firebaseToken = task.getResult().getToken();
                            String deviceId = Settings.Secure.getString(context.get().getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
                            String model = Build.MODEL;
                            String os = Build.VERSION.RELEASE;
                            // The version reported is the host package's versionName, since the
                            // Context is the host's.
                            PackageInfo pInfo = context.get().getPackageManager().getPackageInfo(context.get().getPackageName(), 0);
                            String version = pInfo.versionName;

                            FirebaseUser user = MiDoctor.getInstance().getFirebaseAuth().getCurrentUser();
                            if (user != null && !user.isAnonymous()) {
                                user.getIdToken(false).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<GetTokenResult>() {
                                    @Override
                                    public void onComplete(Task<GetTokenResult> task) {

                                        if (task.isSuccessful()) {
                                            String idToken = task.getResult().getToken();
                                            // A separate Volleymanager carries the Firebase ID
                                            // token; the shared volleymanager field is not
                                            // touched.
                                            Volleymanager manager = new Volleymanager(context.get(), null, idToken);
                                            manager.sendRegisterDevice("Android", deviceId, firebaseToken, model, version, os, new OnVolleyResponse() {
                                                @Override
                                                public void onResponse(JSONObject response) {

                                                }

                                                @Override
                                                public void onError(VolleyError error) {
                                                    regDevTurn++;
                                                    MiDoctor.this.registerDevice();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            regDevTurn++;
                            MiDoctor.this.registerDevice();

                        }

                    }
                });


    }


    /**
     * Same check as isAuthenticated(true), so it also registers the device.
     */
    public Boolean isAuthenticated()
    {

        return isAuthenticated(true);
    }

    /**
     * Returns true only when a non-anonymous user is signed in and the stored keys validate. On
     * the way it stores the uid, refreshes the backend token, registers the device when isReg is
     * true and starts a symmetric-key load in the background. If the keys fail to validate or
     * throw, the user is logged out and the result is false.
     */
    public Boolean isAuthenticated(boolean isReg) {

        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        if (currentUser != null && ! currentUser.isAnonymous()) {
            userID = currentUser.getUid();
            updateToken();
            if(isReg)
            {registerDevice();}


            try
        {
            if(Crypto.validateKeys(instance.context.get().getPackageName()))
            {
                // The result is ignored, so true can be returned before the key is loaded; the
                // symmetric helpers reload it while it is still empty.
                getUserSymmetricKey(new OnFirebaseValue<Boolean>() {
                    @Override
                    public void onResponse(Boolean value)
                    {

                    }
                });
                return true;
            }
            else
            {
                // A signed-in user without usable keys is fully logged out: keys are deleted and
                // Firebase signs out.
                logout();
            }

        }
        catch (CryptoException e)
        {
            logout();
        }
        }
        return false;
    }

    public void isAuthenticated(final OnCompleteListener<Boolean> callback)
    {
        // Below API 23, a signed-in user goes through the full token and key chain, and the
        // callback gets the result of that chain.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)
        {
            FirebaseUser currentUser = firebaseAuth.getCurrentUser();
            if (currentUser != null && ! currentUser.isAnonymous()) {
                userID = currentUser.getUid();


                getToken(callback);

            }
            return;
        }


        // From API 23 on, the check runs synchronously without device registration and the
        // callback fires before this method returns.
        callback.onComplete(isAuthenticated(false));
    }

    /**
     * Keys are wiped before Firebase sign-out; the stored token is cleared even when no token was
     * fetched in this process.
     */
    public void logout()
    {


        try
        {
            // In-memory key material is cleared before the stored keys are deleted; a
            // CryptoException there is only logged and sign-out still happens.
            userSymmetricKey = "";
            privateKey = null;
            publicKey = null;
            Crypto.deleteKeys(instance.context.get().getPackageName());
        }
        catch (CryptoException e)
        {
            Log.e(TAG, "logout: ", e.fillInStackTrace());
        }



        // Firebase sign-out comes before the FirebaseAuthHelper token is deleted; the stored role
        // and user id are left as they are.
        firebaseAuth.signOut();
        new FirebaseAuthHelper(context.get(), null).deleteToken();
    }

    /**
     * The role is loaded first because getUserCountry and getUserSymmetricKey pass userRol to the
     * backend. A null role ends the load with false. With fast, the caller hears true right away
     * and country and specialities load in the background.
     */
    public void getBasicData(final OnFirebaseValue<Boolean> callBack, final boolean fast)
    {
        // isAuthenticated(false) runs its side effects here as well, such as the token refresh and
        // the background key load, but without device registration.
        if(isAuthenticated(false))
        {
            getUserRol(new OnFirebaseValue<Roles>()
            {
                @Override
                public void onResponse(Roles value)
                {
                    if(value == null)
                    {
                        callBack.onResponse(false);
                        return;
                    }
                    // Loads the symmetric key again now that the role is known; its result does
                    // not affect what the caller receives.
                    getUserSymmetricKey(new OnFirebaseValue<Boolean>() {
                        @Override
                        public void onResponse(Boolean value)
                        {

                        }
                    });
                    if(fast)
                    {
                        callBack.onResponse(true);
                        getInfoUser(new OnFirebaseValue<Boolean>() {
                            @Override
                            public void onResponse(Boolean value)
                            {

                            }
                        });
                    }
                    else
                    {
                        // Without fast, the caller's result is whether the specialities map came
                        // back non-null and non-empty.
                        getInfoUser(callBack);
                    }

                }
            });
        }
     else
            {
                // Not signed in, or keys invalid (which logs the user out in isAuthenticated): the
                // caller gets false at once.
                callBack.onResponse(false);
            }
    }

    /**
     * Loads country and then specialities in sequence. The country value has no effect on the
     * result, which is true only for a non-null, non-empty specialities map.
     */
    private void getInfoUser(final OnFirebaseValue<Boolean> callback)
    {
        getUserCountry(new OnFirebaseValue<String>() {
            @Override
            public void onResponse(String value)
            {
                getSpecialities(new OnFirebaseValue<Map<String, Speciality>>()
                {
                    @Override
                    public void onResponse(Map<String, Speciality> value)
                    {
                        callback.onResponse(!(value == null || value.isEmpty()));
                    }
                });
            }
        });
    }

    /**
     * A null role leaves the stored role as it was, but the null is still passed on, so
     * getBasicData ends with false.
     */
    private void getUserRol(final OnFirebaseValue<Roles> callback)
    {

        firebaseManager.getUseRol(userID, new OnFirebaseValue<Roles>() {
            @Override
            public void onResponse(Roles roles)
            {
                if(roles != null)
                {
                    userRol = roles;
                }

                callback.onResponse(roles);
            }
        });
    }

    /**
     * The role sent is the stored static one, so getUserRol must have run first. A null country
     * stores "CO" as the fallback, but the callback still receives null.
     */
    private void getUserCountry(final OnFirebaseValue<String> callBack)
    {

        firebaseManager.getUserCountry(userID, userRol, new OnFirebaseValue<String>() {
            @Override
            public void onResponse(String country)
            {
                if(country != null)
                {
                    userCountry = country;
                }
                else
                {
                    userCountry = "CO";
                }

                callBack.onResponse(country);
            }
        });
    }

    /**
     * The static map is replaced even by null or an empty map, so getSpecialities() can return
     * either after a failed load.
     */
    private void getSpecialities(final OnFirebaseValue<Map<String, Speciality>> callback)
    {
        firebaseManager.getSpecialities(new OnFirebaseValue<Map<String, Speciality>>()
        {
            @Override
            public void onResponse(Map<String, Speciality> value)
            {
                specialities = value;
                callback.onResponse(value);
            }
        });
    }

    /**
     * specialty must be non-null; "" leaves out ID_SPECIALITY and opens the screen without a
     * preselected specialty.
     */
    public void launchTelemedicine(String specialty)
    {
        Bundle b = new Bundle();
        if(!specialty.equals(""))
            b.putString("ID_SPECIALITY", specialty);
        b.putBoolean("IS_CONVENIO", false);
        launchTelemedicine(b);
    }

    /**
     * An empty agreement id throws before anything starts; idCategory is passed through unchecked.
     */
    public void launchTelemedicineWithBA(String idBA, String idCategory) throws Exception
    {
        Bundle b = new Bundle();
        if(idBA.equals(""))
        {
            throw new Exception("Agreement empty");
        }
        else
        {
            b.putBoolean("IS_CONVENIO", true);
            b.putString("CONVENIO_ID", idBA);
            b.putString("CONVENIO_CAT", idCategory);
        }

        launchTelemedicine(b);
    }

    /**
     * remoteUser must be non-empty; an empty personal leaves out USER_SELECTED_ID.
     */
    public void launchChat(String remoteUser, String personal) throws Exception
    {
        Bundle b = new Bundle();
        if(remoteUser.equals(""))
        {
            throw new Exception("RemoteUser empty");

        }
        else
        {
            if (!personal.equals(""))
            {
                b.putString("USER_SELECTED_ID", personal);
            }
            b.putBoolean("IS_CONVENIO", false);
            b.putString("USER_REMOTE_ID", remoteUser);
            b.putString("TYPE_SERVICE", "chat");


        }
        launchTelemedicine(b);

    }
    /**
     * Always reports true; the listener stays registered, so each call fires it again.
     */
    public void returnCallbackChat()
    {
        if(callBackChat!=null)
        callBackChat.onComplete(true);
    }

    /**
     * Checks run in order: an empty idRemote throws before an empty idBA is checked. Empty caseId,
     * idConversation and idSessionOt leave their keys out of the Bundle. Setting inChat makes
     * onNewIntent reopen MiDoctorActivity.
     */
    public void launchChatWithBA(String idRemote, String personal, String idBA, String idCategory, String caseId,String idConversation, String idSessionOt) throws Exception
    {

        Bundle b = new Bundle();


        if(idRemote.equals(""))
            throw new Exception("remoteUserId empty");
        b.putString("USER_REMOTE_ID", idRemote);
        if(!personal.equals(""))
            b.putString("USER_SELECTED_ID", personal);
        if(idBA.equals(""))
        {
            throw new Exception("Agreement empty");

        }
        else
        {
            b.putBoolean("IS_CONVENIO", true);
            b.putString("CONVENIO_ID", idBA);
            b.putString("CONVENIO_CAT", idCategory);
            if(!caseId.equals(""))
            b.putString("CASE_ID", caseId);
        }

        if(!idConversation.equals(""))
            b.putString("ID_CONVERSATION", idConversation);
        if(!idSessionOt.equals(""))
            b.putString("ID_VIDEOCALL_HISTORY", idSessionOt);

        inChat = true;
        b.putString("TYPE_SERVICE", "chat");
        launchTelemedicine(b);

    }

    /**
     * Only stores the listener and replaces any earlier one; returnCallbackChat is what fires it.
     */
    public void closeChatCallBack(OnCompleteListener<Boolean> callBackChat)
    {
        this.callBackChat = callBackChat;
    }

    /**
     * An empty remoteUser throws before the Bundle is used; an empty personal leaves out
     * USER_SELECTED_ID.
     */
    public void launchCall(String remoteUser, String personal) throws Exception
    {
        Bundle b = new Bundle();

        if(remoteUser.equals(""))
            throw new Exception("RemoteUser empty");
        b.putBoolean("IS_CONVENIO", false);

        if(!personal.equals(""))
            b.putString("USER_SELECTED_ID", personal);

        b.putString("USER_REMOTE_ID", remoteUser);
        b.putString("TYPE_SERVICE", "call");

        launchTelemedicine(b);
    }


    /**
     * Unlike the other launchers, remoteUser is not checked for empty. The bundle goes straight to
     * the calling screen rather than MiDoctorActivity, once the call is created.
     */
    public void launchCallWithBA(String remoteUser, String personal, String idBA, String idCategory, String idQueue, String idAttention, String idCase) throws Exception
    {

        Bundle b = new Bundle();

        b.putString("USER_REMOTE_ID", remoteUser);
        b.putString("TYPE_SERVICE", "call");

        if(!personal.equals(""))
            b.putString("USER_SELECTED_ID", personal);

        // An empty agreement throws after part of the Bundle has been filled; nothing is started
        // in that case.
        if(idBA.equals(""))
            throw new Exception("Agreement empty");
        b.putBoolean("IS_CONVENIO", true);
        b.putString("CONVENIO_ID", idBA);

        b.putString("CONVENIO_CAT", idCategory);
        b.putString("ID_QUEUE", idQueue);

        // The call is created with the queue, attention and case, as CallerHelper does for the
        // chat's call button; its id goes to the calling screen. launchCallingCall sets
        // TYPE_SERVICE to "call" again and adds the user id and role.
        firebaseAuth.getCurrentUser().getIdToken(false).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                // A failed ID-token request is only logged; no screen opens and the caller is not
                // told.
                if (!task.isSuccessful()) {
                    Log.e(TAG, "launchCallWithBA: ", task.getException());
                    return;
                }
                new CallerHelper(context.get()).startCall(remoteUser, idBA, idCategory, "", idQueue, idAttention, idCase,
                        task.getResult().getToken(), new OnVolleyResponse() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // optString gives "" when the response lacks videoCallId, and the
                                // calling screen still opens with that empty id.
                                b.putString("VIDEOLLAMADA_ID", response.optString("videoCallId"));
                                launchCallingCall(b);
                            }

                            @Override
                            public void onError(VolleyError error) {
                                Log.e(TAG, "launchCallWithBA: ", error);
                            }
                        });
            }
        });
    }

    /**
     * Adds the user id and the role's ordinal to every Bundle it receives, so userRol must already
     * be loaded. No FLAG_ACTIVITY_NEW_TASK is set, and Android expects an Activity context for
     * that.
     */
    private void launchTelemedicine(Bundle b)
    {

         Intent intent = new Intent(context.get(), MiDoctorActivity.class);
            b.putString("FIREBASE_USERID", userID);
            b.putInt("USER_ROLE", userRol.ordinal());


        intent.putExtras(b);
            context.get().startActivity(intent);
    }



    /**
     * Starts without a token from the constructor; getToken and updateToken replace it, and
     * getKeys sends its request through it.
     */
    private  Volleymanager volleymanager;


    /**
     * Does nothing unless isAuthenticated(false) passes. It tags the Bundle as "calling" and opens
     * MiDoctorActivity, adding FLAG_ACTIVITY_NEW_TASK only when the Context is not an Activity.
     */
    public void launchInCommingCall(Bundle b)
    {
        if(isAuthenticated(false))
        {


        b.putString("TYPE_SERVICE", "calling");
            b.putString("FIREBASE_USERID", userID);
            b.putInt("USER_ROLE", getUserRol().ordinal());

            Intent intent = new Intent(context.get(), MiDoctorActivity.class);

            if (context.get() instanceof Activity)
            {
                intent.putExtras(b);
            }
            else
            {
                intent.putExtras(b);
                intent.setFlags(intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.get().startActivity(intent);
        }

    }

    public void launchCallingCall(Bundle b)
    {

        // TYPE_SERVICE is always overwritten with "call", whatever the caller put there.
        b.putString("TYPE_SERVICE", "call");

        // With IS_FAMILIAR true, the user id goes under FAMILIAR_ID and FIREBASE_USERID is left
        // unset; otherwise it goes under FIREBASE_USERID.
        boolean isFamiliar = b.getBoolean("IS_FAMILIAR", false);
        if(isFamiliar)
            b.putString("FAMILIAR_ID", userID);
        else
            b.putString("FIREBASE_USERID", userID);

        b.putInt("USER_ROLE", getUserRol().ordinal());

        Intent intent;

        if(ionicActivity)
        {
            intent = new Intent(context.get(), CallingVW.class);
        }
        else
        {
            intent = new Intent(context.get(), IncomingCallVW.class);
        }



        intent.putExtras(b);

        // A Context that is not an Activity needs a new task to start the screen.
        if (!(context.get() instanceof Activity)) {
            intent.setFlags(intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.get().startActivity(intent);
    }

    /**
     * With no listener, the value is stashed in the static field and replaces any earlier stashed
     * one.
     */
    public void endCall(JSONObject val)
    {
        if(MiDoctor.getInstance().endCall != null)
            MiDoctor.getInstance().endCall.onComplete(val);
        else
            endCallJSON = val;
    }

    private OnCompleteListener<JSONObject> endCall;
    /**
     * The listener is set before the replay so that endCall delivers to it instead of stashing the
     * value again; the stash is then cleared.
     */
    public void registerCallbackEndCall(OnCompleteListener<JSONObject> callback)
    {
        MiDoctor.getInstance().endCall = callback;

        if(endCallJSON!=null)
        {
            MiDoctor.getInstance().endCall(endCallJSON);
            endCallJSON = null;
        }
    }

    /**
     * The listener is assigned before the replay. Otherwise sendNotificationCallback would append
     * to the same list while it is being iterated.
     */
    public void registerCallbackNotification(OnNotification callback)
    {
        MiDoctor.getInstance().notification = callback;

        if(notificationStackIonic!=null)
        {
            for(Bundle bundle:notificationStackIonic)
            {
                sendNotificationCallback(bundle);
            }
            notificationStackIonic.clear();
        }
    }

    /**
     * Only stores the listener; no bell clicks are queued or replayed.
     */
    public void registerCallbackClickBell(OnBellClick callback)
    {
        MiDoctor.getInstance().bellClick = callback;


    }



    /**
     * Bundles without notificationType are dropped. If MiDoctorActivity is not visible, the host
     * listener gets the bundle. If it is visible and the notification was tapped, types "2" and
     * "5" open the chat and other types go to the host. Untapped notifications also go to the
     * host.
     */
    public void sendNotification(Bundle extras)
    {
        String notificationType = extras.getString("notificationType");
        if(notificationType != null)
        {
            Log.i(TAG, "sendNotification: notificationType"+notificationType);

            boolean visibleApp = MiDoctorActivity.isVisible;
            if(!visibleApp)
            {
                Log.i(TAG, "sendNotification: MiDoctorActivity not visible");
                sendNotificationCallback(extras);
            }
            else if(extras.getBoolean("tap"))
            {

                if(notificationType.equals("2"))
                    notificationChat(extras);
                else if (notificationType.equals("5"))
                    notificationChat(extras);
                else
                    sendNotificationCallback(extras);
            }
            else
            {
                sendNotificationCallback(extras);
            }


        }
    }

    /**
     * With no listener yet, bundles queue up until registerCallbackNotification replays them.
     */
    private void sendNotificationCallback(Bundle bundle)
    {
        if(notification != null)
        {
            notification.notification(bundle);
        }
        else
        {
            if(notificationStackIonic == null)
                notificationStackIonic = new ArrayList<>();
            notificationStackIonic.add(bundle);
        }

    }

    /**
     * A tapped notification is turned into a chat launch. Otherwise MiDoctorActivity opens with
     * all extras and TYPE_SERVICE "notificacion", unless a call is active, ringing or being
     * placed.
     */
    private void notificationChat(Bundle extras)
    {
        if(extras.getBoolean("tap"))
        {
            String additional =(String) extras.get("additionalData");



            boolean isFamiliar = false;
            String idFamiliar = "";
            boolean isBA = false;
            String idBA = "";
            String idCategory = "";
            try {
                // Missing additionalData is treated as an empty object, which leaves isBA and
                // isFamiliar false.
                JSONObject jsonObject = new JSONObject(additional != null ? additional : "{}");
                if(jsonObject.has("notificationBA") && jsonObject.getString("notificationBA").equals("1"))
                {
                    isBA = true;

                    // A JSON error keeps whatever was set before it. For example, notificationBA
                    // "1" with idBA present but no idCategory leaves isBA true, idBA set and
                    // idCategory "", and the chat still launches with the agreement.
                    idBA = jsonObject.getString("idBA");
                    idCategory = jsonObject.getString("idCategory");
                }
                if(jsonObject.has("isFamily") && jsonObject.getBoolean("isFamily"))
                {
                    isFamiliar = true;
                    idFamiliar =  jsonObject.getString("idFamily");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }



            // For the USUARIO role, the selected person is the family member from the payload or
            // the user themself; other roles pass "" so no USER_SELECTED_ID is sent.
            if(userRol == Roles.USUARIO)
            {
                String selected;
                if(isFamiliar)
                {
                    selected = idFamiliar;
                }
                else
                {
                    selected = userID;
                }

                try {
                    if(isBA)
                    {
                        // An empty or missing idSender or idBA makes the launcher throw; the catch
                        // only prints it and no screen opens.
                        launchChatWithBA(extras.getString("idSender"), selected, idBA, idCategory, "", "", "");
                    }
                    else
                    {
                        launchChat(extras.getString("idSender"), selected);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                try {
                    if(isBA)
                    {
                        launchChatWithBA(extras.getString("idSender"), "", idBA, idCategory, "", "", "");
                    }
                    else
                    {
                        launchChat(extras.getString("idSender"), "");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            if(CallPT.getEnLlamada())
            {
                return;
            }

            if(IncomingCallPT.getCallActive())
            {
                return;
            }

            if(CallingPT.isCalling())
            {
                return;
            }

            Intent intent = new Intent(context.get(), MiDoctorActivity.class);


            intent.putExtras(extras);
            intent.putExtra("TYPE_SERVICE", "notificacion");

            context.get().startActivity(intent);
        }



    }

    /**
     * Synchronous; encrypts with the personal public key stored for this package. On failure the
     * callback receives the literal "error", which callers must tell apart from ciphertext.
     */
    public void encryptDataAsymmetric(String data, OnCompleteListener<String> callback)
    {
        try {
            callback.onComplete(Crypto.encryptAsymmetric(data, Crypto.getPublicPersonalKey(context.get().getPackageName())));
        } catch (CryptoException e){
            callback.onComplete("error");
        }
    }

    /**
     * Decrypts with the stored personal private key and reports "error" on any CryptoException.
     */
    public void decryptDataAsymmetric(String data, OnCompleteListener<String> callback)
    {
        try {
            callback.onComplete(Crypto.decryptAsymmetric(data,  Crypto.getPersonalKey(context.get().getPackageName())));
        } catch (CryptoException e){
            callback.onComplete("error");
        }
    }

    /**
     * Needs a signed-in user with valid keys, and that check can log the user out. If the
     * symmetric key is not loaded yet it is fetched first, and a failed fetch yields "error".
     */
    public void encryptDataSymmetric(final String data, final OnCompleteListener<String> callback)
    {
        if(!isAuthenticated(false))
        {
            callback.onComplete("error");
            return;
        }

        if(userSymmetricKey==null || userSymmetricKey.equals(""))
        {
            getUserSymmetricKey( new OnFirebaseValue<Boolean>() {
                @Override
                public void onResponse(Boolean value) {
                    if(value)
                    {
                        encryptSymmetric(data, callback);
                    }
                    else
                    {
                        callback.onComplete("error");
                    }
                }
            });

        }
        else
        {
            encryptSymmetric(data, callback);
        }

    }

    /**
     * The result is a JSON string with "data" and "tag"; an empty map from encryptSymmetricFinal
     * means failure and gives "error".
     */
    private void encryptSymmetric(String data, OnCompleteListener<String> callback)
    {
        String plain = data;


        Map<String, String> resp = encryptSymmetricFinal(Crypto.decodeStringToByte(plain));

        if(resp.isEmpty())
            callback.onComplete("error");
        else
        {
            try {
                JSONObject result = new JSONObject();
                result.put("data", resp.get("data"));
                result.put("tag", resp.get("tag"));
                callback.onComplete(result.toString());
            } catch (JSONException e) {
                callback.onComplete("error");
            }
        }
    }

    /**
     * Parses the stored key JSON for iv and key, encrypts, and renames Crypto's "value" entry to
     * "data". Any JSON or crypto error, such as an unloaded empty key that cannot be parsed,
     * returns an empty map.
     */
    public Map<String, String>  encryptSymmetricFinal(byte[] data)
    {

        try {
            JSONObject keys = new JSONObject(userSymmetricKey);
            String iv = keys.getString("iv");
            SecretKey key = Crypto.stringToSecretKey(keys.getString("key"));

            Dictionary<String, String> resp = Crypto.encryptDataSymmetric(data, key, iv);

            Map<String, String> map = new HashMap<>();
            map.put("data", resp.get("value"));
            map.put("tag", resp.get("tag"));

            return map;

        }
        catch (CryptoException | JSONException e)
        {
            Log.e(TAG, "encryptSymmetricFinal: ", e);
            return new HashMap<>();
        }
    }

    /**
     * Same guards and lazy key load as encryptDataSymmetric; the tag is the one produced with the
     * ciphertext.
     */
    public void decryptDataSymmetric(final String data, final String tag, final OnCompleteListener<String> callback)
    {
        if(!isAuthenticated(false))
        {
            callback.onComplete("error");
            return;
        }

        if(userSymmetricKey==null || userSymmetricKey.equals(""))
        {
            getUserSymmetricKey( new OnFirebaseValue<Boolean>() {
                @Override
                public void onResponse(Boolean value) {
                    if(value)
                    {
                        decryptData(data, tag, callback);
                    }
                    else
                    {
                        callback.onComplete("error");
                    }
                }
            });

        }
        else
        {
            decryptData(data, tag, callback);

        }


    }

    private void decryptData(String data, String tag, OnCompleteListener<String> callback)
    {

        callback.onComplete(decryptSymmetricFinal(data, tag));
    }

    /**
     * Uses the same iv and key that encryptSymmetricFinal used; any failure returns the string
     * "error".
     */
    public String decryptSymmetricFinal(String data, String tag)
    {
        String resp;
        try {
            JSONObject keys = new JSONObject(userSymmetricKey);
            String iv = keys.getString("iv");
            SecretKey key = Crypto.stringToSecretKey(keys.getString("key"));
            resp = Crypto.decryptSymmetric(data, tag, key, iv);
            return resp;

        } catch (JSONException | CryptoException e) {
            Log.e(TAG, "onResponse: ", e.fillInStackTrace());
            return "error";

        }
    }

    /**
     * The backend returns the symmetric key encrypted for this user; it is decrypted with the
     * personal private key. It reports false for an "error" reply, for a decryption failure, or
     * when the result is empty. It sends the stored role, so before getUserRol has run the role
     * sent is null.
     */
    private void getUserSymmetricKey(final OnFirebaseValue<Boolean> callback)
    {

        Log.i(TAG, "getUserSymmetricKey: ");
        firebaseManager.getKeyUser(getUserID(), getUserRol(), new OnFirebaseValue<String>() {
            @Override
            public void onResponse(String value)
            {
                Log.i(TAG, "getUserSymmetricKey onResponse");
                if(value.equals("error"))
                {
                    callback.onResponse(false);
                }
                else
                {
                    try {
                        PrivateKey pk = Crypto.getPersonalKey(context.get().getPackageName());
                        // Writes through the static instance and then checks this object's field;
                        // they are the same object when this is the current instance.
                        instance.userSymmetricKey = Crypto.decryptAsymmetric(value, pk);
                        if(!userSymmetricKey.equals(""))
                        {
                            callback.onResponse(true);

                        }
                        else
                        {
                            callback.onResponse(false);
                        }
                    } catch (CryptoException e) {
                        Log.e(TAG, "onResponse: ", e.fillInStackTrace());
                        callback.onResponse(false);
                    }

                }
            }
        });
    }

    /**
     * Works without a signed-in user. It fetches the device's public key by ANDROID_ID, encrypts
     * the data with a new symmetric key and iv, and wraps that key and iv as JSON with the public
     * key. The result holds the encrypted data, tag and wrapped key, plus the key and iv that
     * decipherNoAuth takes. Failures report null, not "error".
     */
    public void cipherNoAuth(final String data, final OnCompleteListener<String> callback)
    {

        String deviceID = Settings.Secure.getString(context.get().getContentResolver(), Settings.Secure.ANDROID_ID);
        ApiVolleyManager apiVolleyManager = new ApiVolleyManager(context.get());
        apiVolleyManager.getPublicKeyDevice(deviceID, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject data1) {

                try {

                    String pubKey = data1.getString("publicKey");

                    Dictionary<String, String> symmetricData = Crypto.generateSymmetricKey();

                    SecretKey secretKey = Crypto.stringToSecretKey(symmetricData.get("key"));

                    Dictionary<String, String> encDictionary = Crypto.encryptDataSymmetric(Crypto.decodeStringToByte(data), secretKey, symmetricData.get("iv"));


                    JSONObject symmetricJSON = new JSONObject();
                    symmetricJSON.put("key", symmetricData.get("key"));
                    symmetricJSON.put("iv", symmetricData.get("iv"));

                    PublicKey publicKey = Crypto.stringToPublicKey(pubKey);

                    // The key-and-iv JSON is turned to bytes, encoded with Crypto's string
                    // encoder, and then encrypted asymmetrically.
                    String  symmetricJsonStringEncrypted =  Crypto.encryptAsymmetric(Crypto.encodeByteToString(symmetricJSON.toString().getBytes()), publicKey);

                    JSONObject enc = new JSONObject();
                    enc.put("symmetricKey", symmetricData.get("key"));
                    enc.put("iv", symmetricData.get("iv"));
                    enc.put("encryptedKey",  symmetricJsonStringEncrypted);
                    enc.put("encryptedData", encDictionary.get("value"));
                    enc.put("dataTag", encDictionary.get("tag"));

                    callback.onComplete(enc.toString());

                }
                catch (JSONException | CryptoException e)
                {
                    callback.onComplete(null);
                }
            }

            @Override
            public void onError(VolleyError error) {
                callback.onComplete(null);
            }
        });


    }

    /**
     * Reverses cipherNoAuth's symmetric step with the key, iv, data and tag it returned; any
     * CryptoException reports null.
     */
    public void decipherNoAuth(String key, String iv, String data, String dataTag, OnCompleteListener<String> callback)
    {
        try {
            SecretKey secretKey = Crypto.stringToSecretKey(key);
            callback.onComplete(Crypto.decryptSymmetric(data, dataTag, secretKey, iv));

        } catch (CryptoException e) {
            callback.onComplete(null);
        }
    }

    /**
     * Shared by launchEtriage and launchPediatricControl, so the most recent launch owns it;
     * callEtriageCallback fires it and leaves it set.
     */
    private OnCompleteListener<JSONObject> etriageCallBack;
    public void launchEtriage(OnCompleteListener<JSONObject> callback)
    {
        Bundle b = new Bundle();


        b.putString("TYPE_SERVICE", "etriage");
        etriageCallBack = callback;
        launchTelemedicine(b);
    }

    public void launchPediatricControl(OnCompleteListener<JSONObject> callback)
    {
        Bundle b = new Bundle();


        b.putString("TYPE_SERVICE", "pediatricControl");
        etriageCallBack = callback;
        launchTelemedicine(b);
    }

    /**
     * Converts the role string with RoleEmermedicaUtil and stores it in the public roleEmermedica
     * field; nothing else in this class reads it.
     */
    public void configSessionAuth(String role)
    {
        roleEmermedica =  RoleEmermedicaUtil.toRole(role);
    }

    /**
     * Opens SchedulingControllerVW in rescheduling mode, without the user id or role. A JSON error
     * in cityConfig or the first specialty entry is only logged and the Bundle keeps what was set.
     * For example, an empty specialtyConfig keeps codeCity and nameCity but leaves out both
     * specialty keys. typeScheduled "2" gives "Virtual" and any other value gives "Presencial".
     */
    public void launchRescheduling(String idAppointment, String idConvenio, String idCategory, String idAfiliado, JSONObject cityConfig, String typeScheduled, String address, JSONArray specialtyConfig, String dateScheduled)
    {
        Bundle b = new Bundle();
        b.putString("idAppointment", idAppointment);
        b.putString("idAgreement", idConvenio);
        b.putString("idCategory", idCategory);
        b.putString("idPatient", idAfiliado);
        try {
            b.putString("codeCity", cityConfig.getString("CODE"));
            b.putString("nameCity", cityConfig.getString("NAME"));

            JSONObject spec = specialtyConfig.getJSONObject(0);
            b.putString("speciality", spec.getString("name"));
            b.putString("specialityCode", spec.getString("code"));
        } catch (Exception e) {
            Log.e("ERROR", "Error launchRescheduling: "+e );
        }

        b.putString("address", address);

        if(typeScheduled.equals("2"))
            b.putString("typeScheduling", "Virtual");
        else
            b.putString("typeScheduling", "Presencial");

        b.putString("dateScheduled", dateScheduled);

        b.putBoolean("isRescheduling", true);


        Intent intent = new Intent(context.get(), SchedulingControllerVW.class);
        intent.putExtras(b);
        context.get().startActivity(intent);
    }

    /**
     * The role is fixed to USUARIO's ordinal instead of the stored role, so this works even when
     * no role was loaded.
     */
    public void launchViveEmermedica()
    {
        Bundle b = new Bundle();
        b.putString("TYPE_SERVICE", "viveEmermedica");

        Intent intent = new Intent(context.get(), MiDoctorActivity.class);
        b.putString("FIREBASE_USERID", userID);
        b.putInt("USER_ROLE", Roles.USUARIO.ordinal());


        intent.putExtras(b);
        context.get().startActivity(intent);
    }

    /**
     * Like launchViveEmermedica, it sends the fixed USUARIO role and only changes TYPE_SERVICE.
     */
    public void launchAutoGestion()
    {
        Bundle b = new Bundle();
        b.putString("TYPE_SERVICE", "autoGestion");

        Intent intent = new Intent(context.get(), MiDoctorActivity.class);
        b.putString("FIREBASE_USERID", userID);
        b.putInt("USER_ROLE", Roles.USUARIO.ordinal());


        intent.putExtras(b);
        context.get().startActivity(intent);
    }

    /**
     * Does nothing if neither launchEtriage nor launchPediatricControl registered a listener.
     */
    public void callEtriageCallback(JSONObject result)
    {
        if(etriageCallBack != null)
        {
            etriageCallBack.onComplete(result);
        }
    }

    /**
     * One single-method callback type carries Boolean, String and JSONObject results across this
     * class.
     */
    public interface OnCompleteListener<T>
    {
        void onComplete(T value);
    }


    /**
     * Only the group id is passed; no user id or role goes to EducationVW.
     */
    public void launchEducation(String groupId) {
        Intent intent = new Intent(context.get(), EducationVW.class);
        intent.putExtra("groupId", groupId);
        context.get().startActivity(intent);}
    /**
     * Reads the listener through the current static instance, which may differ from this object
     * after a re-init.
     */
    public OnNotification getNotification() {
        return MiDoctor.getInstance().notification;
    }

    /**
     * Reads the same visibility flag that sendNotification uses for routing.
     */
    public boolean isVisibleLibrary()
    {
        return MiDoctorActivity.isVisible;
    }
    public FirebaseAuth getFirebaseAuth()
    {
        return firebaseAuth;
    }

    /**
     * Null until a role lookup succeeds.
     */
    public Roles getUserRol()
    {
        return userRol;
    }

    public String getUserID()
    {
        return userID;
    }

    /**
     * Null until getUserCountry has answered; "CO" when the lookup returned nothing.
     */
    public String getUserCountry()
    {
        return userCountry;
    }

    /**
     * Null before the first load; after a failed load it can be null or empty.
     */
    public Map<String, Speciality> getSpecialities()
    {
        return specialities;
    }

}
