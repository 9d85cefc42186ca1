/*
 * Connects a Cordova web app to the MiDoctor library. execute maps each action name to a handler
 * that reads its arguments from the JSON array, calls the library singleton and answers through
 * the CallbackContext. Notifications travel both ways through static queues. Taps from the launch
 * or new intent go to the library, or wait until it has a notification handler. Notifications
 * raised by the library go to JS, or wait until JS calls onNotificationOpen. Lifecycle hooks keep
 * the library's ionicActivity and ionicLive flags current, and several handlers keep their
 * callback open so repeated events reach the same JS callback.
 */
package co.com.quasato.midoctorplg;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.general.OnBellClick;
import co.com.quasato.midoctorlibrary.classes.general.OnNotification;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiDoctorPLG extends CordovaPlugin {
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Taps that arrived before the library exposed a notification handler. The list is static, so
     * it outlives a plugin instance; it is created on first use in sendNotificationLibrary and
     * drained when init completes.
     */
    private static ArrayList<Bundle> notificationStackLibrary;
    /**
     * Library notifications waiting for JS to register through onNotificationOpen; created on
     * first use and flushed by that call.
     */
    private static ArrayList<Bundle> notificationStackIonic;
    /**
     * Callback from the latest onNotificationOpen call; each new registration replaces the
     * previous one.
     */
    private static CallbackContext notificationCallbackContext;
    /**
     * Callback from registerBellNotificationCallback; it stays null until JS registers, and clicks
     * before that are dropped.
     */
    private static CallbackContext onBellClick;
    /**
     * Per-instance callback from registerQueueCallback, the only target of etriageCallBack
     * results.
     */
    private CallbackContext etriageCallbackContext;
    private Context context;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // init starts before context is assigned. Its completion callback installs the library
        // callbacks and replays any queued taps.
        init(cordova.getActivity());
        context = cordova.getActivity().getApplicationContext();
        // Launch intent extras are captured here so that a notification tap which started the app
        // is still delivered.
        final Bundle extras = cordova.getActivity().getIntent().getExtras();

        // Crashlytics is built with its core explicitly enabled and registered through Fabric
        // before the Firebase work is scheduled.
        final Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder()
                        .disabled(false)
                        .build())
                .build();

        Fabric.with(cordova.getActivity(), crashlyticsKit);

        // Firebase setup runs on Cordova's thread pool. The launch tap is forwarded only after
        // analytics is set up, on that same worker thread.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Obtain the FirebaseAnalytics instance.
                FirebaseApp.initializeApp(context);
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
                if (extras != null) {
                    // A bundle needs more than one entry plus google.message_id; a bundle whose
                    // only entry is the message id is ignored. The tap flag marks the notification
                    // as opened by the user.
                    if (extras.size() > 1) {

                        if (extras.containsKey("google.message_id")) {
                            extras.putBoolean("tap", true);
                            sendNotificationLibrary(extras);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // No size check here, unlike pluginInitialize. Any extras with google.message_id count as
        // a tap; every other intent, including one without extras, goes to the library's
        // onNewIntent.
        final Bundle extras = intent.getExtras();

        if (extras != null) {
            if (extras.containsKey("google.message_id")) {
                extras.putBoolean("tap", true);
                sendNotificationLibrary(extras);
            } else {
                MiDoctor.getInstance().onNewIntent();
            }

        } else {
            MiDoctor.getInstance().onNewIntent();
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // context is null until pluginInitialize sets it. Resuming cancels every notification this
        // app has posted in the status bar.
        if (context != null) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        }
        // ionicActivity marks the web view as in the foreground and is cleared in onPause;
        // ionicLive marks the plugin as alive and is cleared only in onDestroy.
        MiDoctor.getInstance().ionicActivity = true;
        MiDoctor.getInstance().ionicLive = true;
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        MiDoctor.getInstance().ionicActivity = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MiDoctor.getInstance().ionicLive = false;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        Log.d("MiDoctor", "execute: " + action);
        if (action.equals("loginWithToken")) {
            loginWithToken(callbackContext, args);
            return true;
        }
        if (action.equals("checkAuthentication")) {
            checkAuthentication(callbackContext);
            return true;
        }
        if (action.equals("logout")) {
            logout(callbackContext);
            return true;
        }
        if (action.equals("launchTelemedicine")) {
            launchTelemedicine(callbackContext, args);
            return true;
        }
        if (action.equals("launchTelemedicineWithBA")) {
            launchTelemedicineWithBA(callbackContext, args);
            return true;
        }
        if (action.equals("launchChat")) {
            launchChat(callbackContext, args);
            return true;
        }
        if (action.equals("launchChatWithBA")) {
            launchChatWithBA(callbackContext, args);
            return true;
        }
        if (action.equals("launchCall")) {
            launchCall(callbackContext, args);
            return true;
        }
        if (action.equals("endCall")) {
            endCall(callbackContext);
            return true;
        }

        if (action.equals("launchCallWithBA")) {
            launchCallWithBA(callbackContext, args);
            return true;
        }

        if (action.equals("onNotificationOpen")) {
            onNotificationOpen(callbackContext);
            return true;
        }
        if (action.equals("registerBellNotificationCallback")) {
            onRegisterBellNotification(callbackContext);
            return true;
        }
        if (action.equals("encryptDataAsymmetric")) {
            encryptDataAsymmetric(callbackContext, args);
            return true;
        }
        if (action.equals("decryptDataAsymmetric")) {
            decryptDataAsymmetric(callbackContext, args);
            return true;
        }

        if (action.equals("encryptDataSymmetric")) {
            encryptDataSymmetric(callbackContext, args);
            return true;
        }

        if (action.equals("decryptDataSymmetric")) {
            decryptDataSymmetric(callbackContext, args);
            return true;
        }

        if (action.equals("closeChatCallBack")) {
            closeChatCallBack(callbackContext);
            return true;
        }

        if (action.equals("cipherNoAuth")) {
            cipherNoAuth(callbackContext, args);
            return true;
        }

        if (action.equals("decipherNoAuth")) {
            decipherNoAuth(callbackContext, args);
            return true;
        }

        if(action.equals("registerQueueCallback")) {
            registerQueueCallback(callbackContext);
            return true;
        }

        if (action.equals("launchEtriage")) {
            launchEtriage(callbackContext);
            return true;
        }

        if (action.equals("launchPediatricControl")) {
            launchPediatricControl(callbackContext);
            return true;
        }
       if (action.equals("launchRescheduling")) {
                launchRescheduling(callbackContext, args);
                return true;
        }

        if (action.equals("getIonicConfig")) {
            getIonicConfig(callbackContext);
            return true;
        }

        if (action.equals("launchEducation")) {
            launchEducation(callbackContext, args);
            return true;
        } else if (action.equals("launchViveEmermedica")) {
            launchViveEmermedica(callbackContext);
            return true;
        } else if (action.equals("launchAutoGestion")) {
            launchAutoGestion(callbackContext);
            return true;
        } else if (action.equals("configSessionAuth")) {
            configSessionAuth(callbackContext, args);
            return true;
        }
        // Reached for unknown actions.
        return false;
    }

    private void configSessionAuth(final CallbackContext callbackContext, JSONArray args) {
        try {
            // Expects the first argument to be an object with a USER_TYPE string.
            final String userType = args.getJSONObject(0).getString("USER_TYPE");
            MiDoctor.getInstance().configSessionAuth(userType);
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
        callbackContext.success();
    }

    private void launchViveEmermedica(CallbackContext callbackContext) {
        // Success is sent as soon as the library call returns, with no payload; launchAutoGestion
        // below works the same way.
        MiDoctor.getInstance().launchViveEmermedica();
        callbackContext.success();
    }

    private void launchAutoGestion(CallbackContext callbackContext) {
        MiDoctor.getInstance().launchAutoGestion();
        callbackContext.success();
    }


    /**
     * The Boolean from library initialisation is not checked, so the notification and bell
     * callbacks are installed whatever the outcome.
     */
    private void init(Context context) {
        MiDoctor.init(context, new MiDoctor.OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
                MiDoctor.getInstance().registerCallbackNotification(new OnNotification() {
                    @Override
                    public void notification(Bundle bundle) {
                        // Library notifications go through sendNotificationIonic, which queues
                        // them until JS registers.
                        sendNotificationIonic(bundle);
                    }
                });

                MiDoctor.getInstance().registerCallbackClickBell(new OnBellClick() {
                    @Override
                    public void onBellClick() {
                        // Bell clicks before JS registers are dropped, not queued. The result is
                        // sent with keepCallback, so later clicks also reach JS.
                        if (onBellClick != null) {
                            PluginResult bellResult = new PluginResult(PluginResult.Status.OK);
                            bellResult.setKeepCallback(true);
                            onBellClick.sendPluginResult(bellResult);
                        }
                    }
                });

                if (notificationStackLibrary != null) {
                    // The queue is emptied before replay, so a later init completion does not
                    // deliver the same bundles again.
                    ArrayList<Bundle> pending = new ArrayList<>(notificationStackLibrary);
                    notificationStackLibrary.clear();
                    for (Bundle data : pending) {
                        // If the library still has no notification handler,
                        // sendNotificationLibrary adds each bundle back to the queue that was just
                        // emptied, where it waits for the next replay.
                        sendNotificationLibrary(data);
                    }
                }
            }
        });
    }

    private void launchEducation(CallbackContext callbackContext, JSONArray args) {

        try {
            String groupId = args.getString(0);

            // org.json turns a JSON null element into the text "null", so [null] and [""] both end
            // in the "groupId not found" error. A missing element throws and is reported as an
            // error.
            if (groupId == null || groupId.equals("") || groupId.equals("null")) {
                callbackContext.error("groupId not found");
                return;
            }

            MiDoctor.getInstance().launchEducation(groupId);
            callbackContext.success();
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void loginWithToken(final CallbackContext callbackContext, JSONArray args) {
        try {
            //Setting auth parameters
            String token = args.getString(0);

            // The login outcome always reaches JS through success, as the string "true" or
            // "false"; only a missing token argument produces error.
            MiDoctor.getInstance().authenticate(token, new MiDoctor.OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Boolean result) {
                    if (result) {
                        callbackContext.success("true");
                    } else {
                        callbackContext.success("false");
                    }
                }
            });
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void checkAuthentication(CallbackContext callbackContext) {
        // Answers synchronously with the string "true" or "false", never a JSON boolean.
        if (MiDoctor.getInstance().isAuthenticated()) {
            callbackContext.success("true");
        } else {
            callbackContext.success("false");
        }
    }

    private void logout(CallbackContext callbackContext) {
        MiDoctor.getInstance().logout();
        callbackContext.success();
    }

    private void launchTelemedicine(CallbackContext callbackContext, JSONArray args) {
        String telemedicineId = "";
        try {
            // A missing argument is only printed; the library is not called, yet the callback
            // still receives success.
            telemedicineId = args.getString(0);
            MiDoctor.getInstance().launchTelemedicine(telemedicineId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success();
    }

    private void launchTelemedicineWithBA(CallbackContext callbackContext, JSONArray args) {
        try {
            // Positional arguments: the user id first and BA second; a missing one sends the
            // JSONException message as the error.
            String userId = args.getString(0);
            String BA = args.getString(1);

            MiDoctor.getInstance().launchTelemedicineWithBA(userId, BA);
            callbackContext.success();
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void launchChat(CallbackContext callbackContext, JSONArray args) {

        try {
            // Positional arguments remoteUserId and consultReasonId; launchCall below reads the
            // same two.
            String remoteUserId = args.getString(0);
            String consultReasonId = args.getString(1);

            MiDoctor.getInstance().launchChat(remoteUserId, consultReasonId);
            callbackContext.success();
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void launchChatWithBA(CallbackContext callbackContext, JSONArray args) {
        try {
            // Takes one object. remoteUserId, BA and category are required, since getString throws
            // when a key is missing; userId, caseId, idConversation and idVideoCall default to "".
            JSONObject data = args.getJSONObject(0);

            Log.e("Plugin", "launchChatWithBA: " + data);
            String remoteUserId = data.getString("remoteUserId");
            // The userId key fills consultReasonId. A JSON null arrives as the text "null", which
            // the next lines turn into "", so {"userId":null} passes "".
            String consultReasonId = data.has("userId") ? data.getString("userId") : "";

            consultReasonId = consultReasonId == null ? "" : consultReasonId;
            consultReasonId = consultReasonId.equals("null") ? "" : consultReasonId;

            Log.e("Plugin", "launchChatWithBA: " + consultReasonId);

            String BA = data.getString("BA");
            String category = data.getString("category");
            // The key caseId fills idCaso, idConversation fills idAtention and idVideoCall fills
            // idQueue; the library receives them in that order after category.
            String idCaso = data.has("caseId") ? data.getString("caseId") : "";
            String idAtention = data.has("idConversation") ? data.getString("idConversation") : "";
            String idQueue = data.has("idVideoCall") ? data.getString("idVideoCall") : "";

            // Success is sent once the library call returns; exceptions are reported as errors.
            MiDoctor.getInstance().launchChatWithBA(remoteUserId, consultReasonId, BA, category, idCaso, idAtention, idQueue);
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void closeChatCallBack(final CallbackContext callbackContext) {

        // Nothing is sent now. Each completion from the library sends OK with keepCallback, so
        // this one JS callback can fire many times; the Boolean is not forwarded.
        MiDoctor.getInstance().closeChatCallBack(new MiDoctor.OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
                PluginResult pluginResult;
                pluginResult = new PluginResult(PluginResult.Status.OK);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    private void launchCall(CallbackContext callbackContext, JSONArray args) {

        try {
            String remoteUserId = args.getString(0);
            String consultReasonId = args.getString(1);

            MiDoctor.getInstance().launchCall(remoteUserId, consultReasonId);
            callbackContext.success();
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void launchCallWithBA(CallbackContext callbackContext, JSONArray args) {

        try {
            JSONObject data = args.getJSONObject(0);
            String remoteUserId = data.getString("remoteUserId");
            // consultReasonId is always empty here. All seven other keys are required, and unlike
            // the chat variant, idAttention fills idConversation and idCase fills idVideoCall.
            String consultReasonId = "";
            String BA = data.getString("BA");
            String category = data.getString("category");
            String idQueue = data.getString("idQueue");
            String idConversation = data.getString("idAttention");
            String idVideoCall = data.getString("idCase");

            MiDoctor.getInstance().launchCallWithBA(remoteUserId, consultReasonId, BA, category, idQueue, idConversation, idVideoCall);
            callbackContext.success();
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void endCall(final CallbackContext callbackContext) {
        // This does not end a call; it registers a listener, and every end-call event from the
        // library reaches this JS callback with its JSONObject and keepCallback set.
        MiDoctor.getInstance().registerCallbackEndCall(new MiDoctor.OnCompleteListener<JSONObject>() {
            @Override
            public void onComplete(JSONObject data) {

                Log.e("Plugin", "onComplete: endCall:::::::::::::::: " + " " + data);

                PluginResult pluginResult;
                pluginResult = new PluginResult(PluginResult.Status.OK, data);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    private void onNotificationOpen(CallbackContext callbackContext) {
        // The callback is stored before the flush so that sendNotificationIonic delivers each
        // queued bundle in order. Otherwise it would add them back to the list being iterated. If
        // the queue is empty, nothing is sent until the next notification.
        notificationCallbackContext = callbackContext;
        if (notificationStackIonic != null) {
            for (Bundle data : notificationStackIonic) {
                sendNotificationIonic(data);
            }
            notificationStackIonic.clear();
        }
    }

    private void onRegisterBellNotification(CallbackContext callbackContext) {
        // Replaces any earlier bell callback and sends nothing now; results arrive from the
        // listener installed in init.
        onBellClick = callbackContext;
    }


    private static boolean hasNotificationsCallbackIonic() {
        return notificationCallbackContext != null;
    }

    private static boolean hasNotificationsCallbackLibrary() {
        // True only when the singleton exists and exposes a notification handler; otherwise taps
        // are queued.
        return MiDoctor.getInstance() != null && MiDoctor.getInstance().getNotification() != null;
    }

    private void sendNotificationLibrary(Bundle data) {
        if (!hasNotificationsCallbackLibrary()) {
            if (notificationStackLibrary == null) {
                notificationStackLibrary = new ArrayList<>();
            }
            notificationStackLibrary.add(data);
            return;
        }
        // The bundle goes to the library unchanged, with the tap flag already added by the caller.
        MiDoctor.getInstance().sendNotification(data);
    }

    private void sendNotificationIonic(Bundle data) {
        if (!hasNotificationsCallbackIonic()) {
            if (notificationStackIonic == null) {
                notificationStackIonic = new ArrayList<>();
            }
            notificationStackIonic.add(data);
            return;
        }
        CallbackContext callbackContext = notificationCallbackContext;
        // A null bundle is dropped without a result.
        if (callbackContext != null && data != null) {
            JSONObject json = new JSONObject();
            // Each bundle entry becomes a JSON key with its value put as-is. If any put throws,
            // the error is sent instead and none of that bundle is delivered.
            Set<String> keys = data.keySet();

            for (String key : keys) {
                try {
                    json.put(key, data.get(key));
                } catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                    return;
                }
            }
            PluginResult result = new PluginResult(PluginResult.Status.OK, json);
            // keepCallback lets later notifications reach the same JS callback.
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
    }

    private void encryptDataAsymmetric(final CallbackContext callbackContext, JSONArray args) {

        try {
            JSONObject data = args.getJSONObject(0);
            // The input object must hold a data string; without it the JSONException message
            // becomes the error.
            String _data = data.getString("data");

            MiDoctor.getInstance().encryptDataAsymmetric(_data, new MiDoctor.OnCompleteListener<String>() {
                @Override
                public void onComplete(String result) {
                    // The library signals failure with the literal string "error", which becomes
                    // an error result; any other string is the success payload. The other
                    // asymmetric and symmetric handlers use the same rule.
                    if (result.equals("error")) {
                        callbackContext.error(result);
                    } else {
                        callbackContext.success(result);
                    }
                }
            });

        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void decryptDataAsymmetric(final CallbackContext callbackContext, JSONArray args) {

        try {
            JSONObject data = args.getJSONObject(0);
            String _data = data.getString("data");

            MiDoctor.getInstance().decryptDataAsymmetric(_data, new MiDoctor.OnCompleteListener<String>() {
                @Override
                public void onComplete(String result) {

                    if (result.equals("error")) {
                        callbackContext.error(result);
                    } else {
                        callbackContext.success(result);
                    }
                }
            });

        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void encryptDataSymmetric(final CallbackContext callbackContext, JSONArray args) {

        try {
            JSONObject data = args.getJSONObject(0);
            String _data = data.getString("data");

            MiDoctor.getInstance().encryptDataSymmetric(_data, new MiDoctor.OnCompleteListener<String>() {
                @Override
                public void onComplete(String result) {
                    if (result.equals("error")) {
                        callbackContext.error(result);
                    } else {
                        callbackContext.success(result);
                    }
                }
            });
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void decryptDataSymmetric(final CallbackContext callbackContext, JSONArray args) {
        try {
            JSONObject data = args.getJSONObject(0);
            String _data = data.getString("data");
            // Symmetric decryption also needs a tag key next to data.
            String tag = data.getString("tag");

            MiDoctor.getInstance().decryptDataSymmetric(_data, tag, new MiDoctor.OnCompleteListener<String>() {
                @Override
                public void onComplete(String result) {

                    if (result.equals("error")) {
                        callbackContext.error(result);
                    } else {
                        callbackContext.success(result);
                    }
                }
            });

        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void decipherNoAuth(final CallbackContext callbackContext, JSONArray args) {
        try {
            JSONObject data = args.getJSONObject(0);
            String encodedText = data.getString("data");
            String tag = data.getString("tag");
            String key = data.getString("key");
            String iv = data.getString("iv");

            // Keys are read as data, tag, key and iv but are passed to the library as key, iv,
            // data and tag. Here a null result means failure, unlike the handlers that compare
            // against "error", and JSON errors become the generic "Error".
            MiDoctor.getInstance().decipherNoAuth(key, iv, encodedText, tag, new MiDoctor.OnCompleteListener<String>() {
                @Override
                public void onComplete(String result) {
                    if (result != null) {
                        callbackContext.success(result);
                    } else {
                        callbackContext.error("Error");
                    }
                }
            });
        } catch (JSONException e) {
            callbackContext.error("Error");
        }
    }

    private void cipherNoAuth(final CallbackContext callbackContext, JSONArray args) {
        try {
            JSONObject data = args.getJSONObject(0);
            String _data = data.getString("data");

            // Only data is needed to cipher. The same null-means-failure rule applies, and any
            // JSON error becomes "Error".
            MiDoctor.getInstance().cipherNoAuth(_data, new MiDoctor.OnCompleteListener<String>() {
                @Override
                public void onComplete(String result) {
                    if (result != null) {
                        callbackContext.success(result);
                    } else {
                        callbackContext.error("Error");
                    }
                }
            });
        } catch (JSONException e) {
            callbackContext.error("Error");
        }
    }

    private void registerQueueCallback(CallbackContext callbackContext) {
        PluginResult pluginResult;
        // NO_RESULT with keepCallback keeps the JS callback open without firing it;
        // etriageCallBack sends later results through the stored context.
        pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        etriageCallbackContext = callbackContext;
        callbackContext.sendPluginResult(pluginResult);
    }

    private void launchEtriage(CallbackContext callbackContext) {
        // Success on this callback only confirms the launch. Results reach JS through the queue
        // callback, and only if registerQueueCallback ran first; launchPediatricControl shares
        // this listener.
        MiDoctor.getInstance().launchEtriage(etriageCallBack);
        callbackContext.success();
    }

    private void launchPediatricControl(CallbackContext callbackContext) {
        MiDoctor.getInstance().launchPediatricControl(etriageCallBack);
        callbackContext.success();
    }

    /**
     * Shared by eTriage and pediatric control; results arriving while no queue callback is
     * registered are discarded.
     */
    MiDoctor.OnCompleteListener<JSONObject> etriageCallBack = new MiDoctor.OnCompleteListener<JSONObject>() {
        @Override
        public void onComplete(JSONObject result) {
            if (etriageCallbackContext != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                pluginResult.setKeepCallback(true);
                etriageCallbackContext.sendPluginResult(pluginResult);
            }
        }
    };

    private void launchRescheduling(CallbackContext callbackContext, JSONArray args) {
        try {            
            // All nine keys are required; city is passed as a JSON object and speciality as a JSON
            // array, without conversion.
            JSONObject data = args.getJSONObject(0);
            String idAppointment = data.getString("idAppointment");
            String idAgreement = data.getString("idAgreement");
            String idCategory = data.getString("idCategory");
            String idPatient = data.getString("idPatient");
            JSONObject city = data.getJSONObject("city");
            String typeScheduling = data.getString("typeScheduling");
            String address = data.getString("address");
            JSONArray speciality = data.getJSONArray("speciality");
            String dateScheduled = data.getString("dateScheduled");
           
            MiDoctor.getInstance().launchRescheduling(idAppointment, idAgreement, idCategory, idPatient, city, typeScheduling, address, speciality, dateScheduled);
            callbackContext.success();
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
            Log.e("TEST_ERRROR", "Error MiDoctorPLG launchRescheduling: "+e);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TEST_ERRROR", "Error MiDoctorPLG launchRescheduling: "+e);
        }
    }

    private void getIonicConfig(CallbackContext callbackContext) {
        // JS receives the config as a string, not as a parsed object.
        callbackContext.success(IonicConfig.jsonIonic);
    }


}
