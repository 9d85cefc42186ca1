/*
 * Receives the PendingIntents from the incoming-call notification built by CallConnectionService
 * and acts on them. Every start cancels that notification through the shared static id. An
 * openIncomingCall extra then opens the call screen through MiDoctor, while a setState of answer
 * or reject runs answer or reject. Answering writes the splash flag in Firebase and opens the
 * call. Rejecting calls the backend noAnswer endpoint with the user's ID token, reports the end
 * through sendJSONIonic and, on API levels above 28, rejects the static telecom connection.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.ApiFirebaseManager;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.chat.model.Roles;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.managers.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.managers.VolleyManager;

import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;

public class CallResultService extends Service {
    String TAG = "CallResultService";
    Bundle mArgs;
    Context mContext;
    FirebaseManager firebaseManager;

    VolleyManager volleyManager;
    String videoLlamadaID;
    boolean isConvenio;
    String convenioID, convenioCAT;
    String mUserRemoteID;
    String mUserID;
    /**
     * sendJSONIonic clears this on entry, so it limits delivery to one per call of sendJSONIonic.
     */
    private boolean sendedJsonIonic = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelled before the extras are read, so even an intent without extras removes the call
        // notification.
        notificationManager.cancel(CallConnectionService.getIdNotification());

        if (intent != null && intent.getExtras() != null) {
            mArgs = intent.getExtras();

            // Tapping the body only opens the call screen, reusing the live MiDoctor instance or
            // starting one with these extras.
            if (mArgs.containsKey("openIncomingCall")) {

                if (MiDoctor.getInstance() != null) {
                    MiDoctor.getInstance().launchCallingCall(mArgs);
                }else{
                    MiDoctor.initCalling(this, mArgs);
                }
            } else {
                // mContext is set only in this branch, and answer and reject depend on it.
                mContext = this;

                // Call data is copied into fields because the asynchronous token and role
                // callbacks in reject read it later.
                videoLlamadaID = mArgs.getString("VIDEOLLAMADA_ID");
                isConvenio = mArgs.getBoolean("IS_CONVENIO", false);
                if (isConvenio) {
                    convenioID = mArgs.getString("CONVENIO_ID");
                    convenioCAT = mArgs.getString("CONVENIO_CAT");
                }

                mUserRemoteID = mArgs.getString("USER_REMOTE_ID");

                // Any other setState value is ignored.
                if (mArgs.containsKey("setState")) {
                    if (mArgs.getString("setState").equals("answer")) {
                        answer();
                    } else if (mArgs.getString("setState").equals("reject")) {
                        reject();
                    }
                }

            }


        }
        // START_STICKY lets the system restart the service after it is killed. The restart can
        // deliver a null intent, which the check above handles.
        return START_STICKY;
    }

    private void answer() {
        firebaseManager = new FirebaseManager(mArgs, mContext);


        // On API levels above 28, the answer is marked before the Firebase write so
        // CallConnectionService's splash listener does not reject the call when it sees the write.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            CallConnectionService.clickConectar = true;

        firebaseManager.setSplashPatient(new OnFirebaseValue<Boolean>() {
            @Override
            public void onResponse(Boolean data) {
                // On a successful splash write the extras are tagged fromNotification and the call
                // screen opens. Otherwise the telecom connection is rejected on API levels above
                // 28.
                if (data) {
                    mArgs.putBoolean("fromNotification", true);
                    if (MiDoctor.getInstance() == null) {
                        MiDoctor.initCalling(mContext, mArgs);
                    } else {
                        MiDoctor.getInstance().launchCallingCall(mArgs);
                    }
                } else {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        if (CallConnectionService.connection != null)
                            CallConnectionService.connection.onReject();
                    }
                }
            }
        });

    }

    private void reject() {
        // Joins the servicesHost string with videoCall and noAnswer. A host value H gives
        // H/videoCall/noAnswer.
        String url = String.format("%s/%s/%s", mContext.getString(R.string.servicesHost), "videoCall", "noAnswer");
        volleyManager = VolleyManager.getInstance(mContext);

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance(FirebaseApp.getInstance());
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        // The backend is called only for a signed-in, non-anonymous user. getIdToken(false)
        // returns a cached token unless it has expired. Convenio requests also carry the agreement
        // id, category and user id. mUserID is read from the extras only in this branch.
        if (firebaseUser != null && !firebaseUser.isAnonymous()) {
            mUserID = mArgs.getString("FIREBASE_USERID");
            firebaseUser.getIdToken(false)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                if (isConvenio) {
                                    volleyManager.setData(videoLlamadaID, convenioID, convenioCAT, mUserID);
                                } else {
                                    volleyManager.setData(videoLlamadaID);
                                }
                                volleyManager.setToken(task.getResult().getToken());
                                volleyManager.basicRequest(new OnVolleyResponse() {
                                    @Override
                                    public void onResponse(JSONObject jsonObject) {
                                        //Termino llamada
                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                        //error terminando llamada
                                    }
                                }, url);
                            }

                        }
                    });
        }
        // Reporting the end and rejecting the connection run at once, without waiting for the
        // token or the backend response.
        sendJSONIonic();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (CallConnectionService.connection != null)
                CallConnectionService.connection.onReject();
        }

    }

    private void sendJSONIonic() {
        // Cleared on entry so each call of this method can deliver once. Later role responses for
        // the same request are ignored.
        sendedJsonIonic = false;

        ApiFirebaseManager apiFirebaseManager = new ApiFirebaseManager(FirebaseDatabase.getInstance(FirebaseApp.getInstance()));
        apiFirebaseManager.getUseRol(mUserID, new co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue<Roles>() {
            @Override
            public void onResponse(Roles data) {
                if (sendedJsonIonic == false) {
                    try {
                        JSONObject json = new JSONObject();

                        json.put("idVideoCall", videoLlamadaID);

                        // Same role mapping as CallConnectionService.sendJSONIonic, but it reads
                        // the copied fields. For USUARIO, the remote user is the doctor.
                        if (data == Roles.USUARIO) {
                            json.put("idDoctor", mUserRemoteID);
                            json.put("idPatient", mUserID);
                        } else {
                            json.put("idDoctor", mUserID);
                            json.put("idPatient", mUserRemoteID);
                        }

                        json.put("typeService", 1);
                        if (isConvenio) {
                            json.put("idAgreement", convenioID);
                            json.put("idCategory", convenioCAT);
                        }

                        // Always 2 on this path. CallConnectionService adds 4 only for its
                        // timeout.
                        json.put("callEndByPatient", 2);
                        // The JSON goes to a live MiDoctor instance. With no instance, it is
                        // stored in MiDoctor.endCallJSON and the host app is launched.
                        if (MiDoctor.getInstance() != null)
                            MiDoctor.getInstance().endCall(json);
                        else {
                            MiDoctor.endCallJSON = json;
                            openApp();
                        }
                    } catch (Exception e) {
                    }

                    // Set even after an exception, so a failed attempt is not repeated.
                    sendedJsonIonic = true;
                }
            }
        });
    }

    /**
     * Launches the package named by mdl_package_main. A missing launch intent does nothing, and
     * start failures are only logged.
     */
    public void openApp() {
        PackageManager packageManager = getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(this.getString(R.string.mdl_package_main));
        if (intent != null) {
            try {
                this.startActivity(intent);
            } catch (Exception e) {
                Log.e("CallConect", "exitCall: Error abriendo ionic");
            }
        }
    }
}
