/*
 * Drives the screen shown while a video call rings and waits to be answered. start reads the call,
 * user and agreement IDs from the launch Bundle and starts the ringer, a 45-second no-answer timer
 * and a Firebase token refresh. It also registers Firebase listeners for the specialist and the
 * call record. A change in the call's status either opens the in-call activity or stops ringing,
 * reports the ended call through MiDoctor and closes the view. A user hang-up goes through colgar,
 * which may wait for the token callback before finishing. The static calling flag tells callers
 * whether this screen is active.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.calling;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.call.CallPT;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.call.CallVW;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.managers.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.managers.VolleyManager;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.models.pojo.BasePojo;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.models.pojo.Especialista;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.models.pojo.VideoCall;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.CallConnectionService;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.FirebaseAuthHelper;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.OnTokenComplete;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.Ringer;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.Roles;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public class CallingPT implements CallingCT.Presenter {
    /**
     * Static, so every instance shares it; start sets it true, and sendNegativeResult and finish
     * set it false.
     */
    private static boolean calling = false;
    private static final String TAG = CallingPT.class.getName();
    private Bundle mArgs;
    private Context mContext;
    private String convenioCAT;
    private String convenioID;
    private String mToken;
    private FirebaseAuthHelper firebaseAuthHelper;
    private FirebaseManager firebaseManager;
    private VolleyManager volleyManager;
    private String videoLlamadaID;
    private CallingCT.View mView;
    private Handler vibrateSoundHandler;
    private Runnable vibrateSoundRunn;
    private Ringer ringer;
    /**
     * Set by colgar; with isWaitingToken it lets tokenComplete finish a deferred hang-up, and it
     * makes a Rechazada status skip its own first steps.
     */
    private Boolean haColgado = false;
    private Boolean isConvenio = false;
    private Boolean isFamiliar = false;
    private Boolean isWaitingToken = false;
    private String mUserRemoteID;
    private String mUserID;
    /**
     * True once this device may connect the call: set when launched from a notification or when
     * setSplashPatient claims the call. While false, an answer only closes the screen, and a
     * hang-up skips the noAnswer request and the negative result.
     */
    private boolean conectarLlamada = false;
    private Especialista especialista;
    /**
     * Runs after each token fetch. A token that differs from one already held triggers a new fetch
     * of the specialist and call record; the first token never does, because mToken is still null.
     * VolleyManager then gets the call ID (plus agreement and user IDs for agreement calls) and
     * the token. A hang-up deferred by colgar is completed here.
     */
    private OnTokenComplete tokenComplete = new OnTokenComplete() {
        @Override
        public void onComplete(String token, String error) {

            if (mToken != null) {
                if (!mToken.equals(token))
                    getFirebaseVideoCall();
            }

            mToken = token;

            if (isConvenio)
                volleyManager.setData(videoLlamadaID, convenioID, convenioCAT, mUserID);
            else
                volleyManager.setData(videoLlamadaID);

            volleyManager.setToken(mToken);

            if (isWaitingToken && haColgado)
                conectarColgar(false);
        }
    };

    /**
     * Set by conectarColgar before the negative result is built, so a user hang-up is reported
     * with callEndByPatient 2.
     */
    private boolean userColgo = false;
    private String urlImagen;
    private VideoCall videoCall;

    /**
     * Must match between createNotificationChannel and createNotification, or the notification is
     * posted to a channel that was never created.
     */
    private String channelID = "ChannelMiDoctor";

    /**
     * Only stores its arguments; nothing runs until start, which CallingVW.setPresenter calls
     * right away.
     */
    public CallingPT(CallingCT.View view, Bundle args, Context context) {
        mView = view;
        mArgs = args;
        mContext = context;
    }

    public static boolean isCalling() {
        return calling;
    }

    public static void setCalling(boolean _calling) {
        calling = _calling;
    }

    @Override
    public void setArgs(Bundle args) {

    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void start() {
        ringer = Ringer.getInstance(mContext);
        ringer.calling();

        setCalling(true);

        // USER_ROLE is written into the same Bundle that FirebaseManager receives below and that
        // CallVW receives when the call is answered.
        videoLlamadaID = mArgs.getString("VIDEOLLAMADA_ID");
        mArgs.putInt("USER_ROLE", Roles.Usuario.ordinal());
        // volleyManager is assigned before the token refresh because tokenComplete uses it.
        volleyManager = VolleyManager.getInstance(mContext);
        firebaseAuthHelper = new FirebaseAuthHelper(mContext, tokenComplete);
        mUserID = mArgs.getString("FIREBASE_USERID");
        // firebaseManager does not exist yet, but tokenComplete only touches it when an earlier
        // token was held, which cannot happen on this first fetch.
        firebaseAuthHelper.refreshToken();

        firebaseManager = new FirebaseManager(mArgs, mContext);

        isConvenio = mArgs.getBoolean("IS_CONVENIO", false);
        if (isConvenio) {
            convenioID = mArgs.getString("CONVENIO_ID");
            convenioCAT = mArgs.getString("CONVENIO_CAT");
            // The photo from the extras is shown at once; when it is missing or empty, Firebase is
            // asked for it, and only a non-empty answer replaces it.
            mView.setFotoConvenio(mArgs.getString("CONVENIO_FOTO_SF"));

            if (mArgs.getString("CONVENIO_FOTO_SF", "").equals("")) {
                firebaseManager.getConvenioFoto(new OnFirebaseValue<String>() {
                    @Override
                    public void onResponse(String foto) {
                        if (foto != null)
                            if (!foto.equals(""))
                                mView.setFotoConvenio(foto);
                    }
                }, convenioID, true);
            }
        }

        mUserRemoteID = mArgs.getString("USER_REMOTE_ID");

        isFamiliar = mArgs.getBoolean("IS_FAMILIAR", false);

        try {
            vibrateSoundHandler = new Handler();
            // Hang up automatically when nobody answers in time
            vibrateSoundRunn = new Runnable() {
                @Override
                public void run() {
                    ringer.stop();
                    conectarColgar(true);
                    mView.finishView();
                }
            };
            // After 45000 ms, unless stopRingging has removed it, the runnable ends the call as a
            // timeout; conectarColgar(true) reports callEndByPatient 4 if the call was
            // connectable.
            vibrateSoundHandler.postDelayed(vibrateSoundRunn, 45000);
        } catch (NullPointerException nex) {
            Log.e(TAG, "onReceive: ERROR ON VIBRATE", nex.getCause());
        }
        boolean fromNotification = mArgs.getBoolean("fromNotification", false);

        // The Firebase listeners are registered in both branches, before any claim of the call is
        // known.
        getFirebaseVideoCall();

        if (fromNotification) {
            conectarLlamada = true;
        } else {
            setSplashPatient();
        }
    }

    /**
     * Asks FirebaseManager to claim the call for this patient. On true the call becomes
     * connectable. On false the ringing and the timer stop and the screen closes without sending
     * an end-call report.
     */
    private void setSplashPatient() {
        firebaseManager.setSplashPatient(new OnFirebaseValue<Boolean>() {
            @Override
            public void onResponse(Boolean claimed) {
                if (claimed) {
                    conectarLlamada = true;
                } else {
                    stopRingging();
                    mView.finishView();
                }
            }
        });
    }

    /**
     * Ends the ringing call from this side, either from the timer (fromTimerOut true) or from a
     * user hang-up. The noAnswer request, the telecom rejection and the negative result happen
     * only for a connectable call; the view closes in every case.
     */
    private void conectarColgar(boolean fromTimerOut) {
        userColgo = true;

        if (conectarLlamada) {
            // The request goes to <servicesHost>/videoCall/noAnswer; both callbacks are empty, so
            // its outcome does not change the flow.
            String url = String.format("%s/videoCall/noAnswer", mContext.getString(R.string.servicesHost));

            volleyManager.basicRequest(new OnVolleyResponse() {
                @Override
                public void onResponse(JSONObject response) {

                }

                @Override
                public void onError(VolleyError error) {

                }
            }, url);

            // Applies on API 29 and above (greater than P), and only when CallConnectionService
            // holds a connection.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && CallConnectionService.connection != null) {
                CallConnectionService.connection.onReject();
            }

            sendNegativeResult(fromTimerOut);
        }
        mView.finishView();
    }

    /**
     * Registers two Firebase callbacks, one for the remote specialist keyed by mUserRemoteID and
     * one for the call record. tokenComplete calls this again when the token changes.
     */
    private void getFirebaseVideoCall() {
        firebaseManager.getEspecialista(new OnFirebaseValue<Especialista>() {
            @Override
            public void onResponse(Especialista _especialista) {
                if (_especialista != null) {
                    if (_especialista.getEstado() == BasePojo.States.Succesful) {
                        especialista = _especialista;

                        mView.setFotoUser(_especialista.getPhoto());

                        // Only the first word of the first name is shown: a first name "A B" is
                        // split into ["A", "B"] and displayed as "Dr(a) A".
                        String[] nombres = _especialista.getFirstName().split(" ", 2);

                        mView.setUserName(String.format("Dr(a) %s", nombres[0]));
                        // The full name is stored in mArgs, so CallVW receives it in its extras
                        // when the call is answered.
                        mArgs.putString("REMOTE_USERNAME", _especialista.getFirstName() + " " + _especialista.getLastName());
                    }
                }
            }
        }, mUserRemoteID);

        firebaseManager.getVideoCall(new OnFirebaseValue<VideoCall>() {
            @Override
            public void onResponse(VideoCall _videoCall) {
                if (_videoCall != null && _videoCall.getEstado() == BasePojo.States.Succesful) {
                    // The first snapshot only sets the baseline. Its status never triggers
                    // statusCallChanged; only a later snapshot whose statusCall differs does.
                    if (videoCall == null) {
                        videoCall = _videoCall;
                    } else {
                        if (!videoCall.getStatusCall().equals(_videoCall.getStatusCall())) {
                            statusCallChanged(_videoCall.getStatusCall());
                        }
                        videoCall = _videoCall;
                    }
                } else {
                    Log.e(TAG, "onResponse: ERROR ON FIREBASE");
                }
            }
        });
    }

    private void statusCallChanged(Integer statusCall) {
        // statusCall is used as an index into StatusCall.values(), so it must lie between 0 and
        // values().length - 1.
        VideoCall.StatusCall estadoLlamada = VideoCall.StatusCall.values()[statusCall];

        // Statuses without a case here leave the screen as it is.
        switch (estadoLlamada) {
            case Contestada:
                llamadaContestada();
                break;
            case Rechazada:
                if (!haColgado) {
                    stopRingging();
                    sendNegativeResult(false);
                    mView.finishView();
                }
            case Sin_Respuesta:
                stopRingging();
                sendNegativeResult(false);
                mView.finishView();
                // A no-answer status also posts the lost-call notification after the view closes.
                createNotification();
                break;
            case Error:
                stopRingging();
                sendNegativeResult(false);
                mView.finishView();
                break;
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(channelID, "MiDoctorChannel", importance);
            channel.setDescription("MiDoctor Channel");

            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void createNotification(){
        createNotificationChannel();

        // Set Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channelID)
                .setSmallIcon(R.mipmap.noti_icon)
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(mContext.getString(R.string.mdl_videoCall_callLost))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // A fixed ID, so a new lost-call notification replaces the earlier one instead of
        // stacking.
        int notificationId = 3245;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Makes sure the end-call report and the Activity result are produced at most once per
     * presenter, although the timer, the status listener and a hang-up can all reach
     * sendNegativeResult.
     */
    private boolean sendedJsonIonic = false;

    /**
     * Clears the calling flag on every call. Only the first call rejects any telecom connection,
     * builds the end-call JSON and sets RESULT_CANCELED with getBundle extras. The cast requires
     * mView to be an Activity.
     */
    private void sendNegativeResult(boolean callByPatient) {
        setCalling(false);
        if (!sendedJsonIonic) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && CallConnectionService.connection != null) {
                CallConnectionService.connection.onReject();
            }

            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("idVideoCall", videoLlamadaID);
                // With no MiDoctor instance, or when the current user's role is USUARIO, the local
                // ID is the patient and the remote ID the doctor; otherwise the two swap.
                if (MiDoctor.getInstance() == null || MiDoctor.getInstance().getUserRol() == co.com.quasato.midoctorlibrary.classes.chat.model.Roles.USUARIO) {
                    jsonObject.put("idDoctor", mUserRemoteID);
                    jsonObject.put("idPatient", mUserID);
                } else {
                    jsonObject.put("idDoctor", mUserID);
                    jsonObject.put("idPatient", mUserRemoteID);
                }

                jsonObject.put("typeService", 1);

                if (isConvenio) {
                    jsonObject.put("idAgreement", convenioID);
                    jsonObject.put("idCategory", convenioCAT);
                }

                // The timeout path passes true and gives 4; a user hang-up (userColgo) gives 2;
                // any other end leaves the key out.
                if (callByPatient) {
                    jsonObject.put("callEndByPatient", 4);
                } else if (userColgo) {
                    jsonObject.put("callEndByPatient", 2);
                }

                // Without a MiDoctor instance the JSON is kept in the static MiDoctor.endCallJSON
                // rather than sent.
                if (MiDoctor.getInstance() != null) {
                    MiDoctor.getInstance().endCall(jsonObject);
                } else {
                    MiDoctor.endCallJSON = jsonObject;
                }
            } catch (Exception e) {
            }

            sendedJsonIonic = true;
            ((Activity) mView).setResult(Activity.RESULT_CANCELED, new Intent().putExtras(getBundle()));
        }

        mView.finishView();
    }

    /**
     * When the call is connectable, this hands over to CallVW: ringing and the timer stop, the
     * in-call flag is set, and the telecom connection is answered on API 29+. When it is not, the
     * screen just closes.
     */
    private void llamadaContestada() {
        if (conectarLlamada) {
            stopRingging();
            CallPT.setEnLlamada(true);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && CallConnectionService.connection != null) {
                CallConnectionService.connection.onAnswer();
            }

            firebaseManager.finish();

            Intent intent = new Intent(mContext, CallVW.class);
            intent.putExtras(mArgs);
            // CallVW receives all launch extras, including the USER_ROLE and REMOTE_USERNAME added
            // earlier, plus the current token. Its result comes back through
            // CallingVW.onActivityResult with request code 1.
            intent.putExtra("FIREBASE_TOKEN", mToken);
            ((Activity) mView).startActivityForResult(intent, 1);
        } else {
            stopRingging();
            mView.finishView();
        }
    }

    private void stopRingging() {
        ringer.stop();

        // vibrateSoundHandler is null until start creates it; removing the runnable keeps the
        // 45-second timeout from firing after an answer or hang-up.
        if (vibrateSoundHandler != null)
            vibrateSoundHandler.removeCallbacks(vibrateSoundRunn);
    }

    @Override
    public void clickColgar() {
        // Only asks for confirmation; the hang-up itself runs in colgar when the dialog's OK is
        // pressed.
        mView.showMessageHangUp();
    }

    @Override
    public void colgar() {
        // haColgado is set first, so tokenComplete and statusCallChanged see the hang-up even
        // while the token is still pending.
        haColgado = true;
        mView.deshabilitarBtnColgar();
        mView.setMensajeEstado(mContext.getString(R.string.mdl_videoCall_hangingCall));
        stopRingging();
        // With no token yet, the hang-up is deferred until tokenComplete runs; a token fetch is
        // started if none is running.
        if (mToken == null) {
            isWaitingToken = true;
            if (!firebaseAuthHelper.isGettingToken())
                firebaseAuthHelper.getToken();
        } else {
            conectarColgar(false);
        }
    }

    /**
     * Builds the extras returned to the caller. isFamily and isConvenio are first put as false,
     * then overwritten with true, together with their extra IDs, for family or agreement calls.
     * Here idDoctor is the remote ID regardless of role, unlike the end-call JSON.
     */
    private Bundle getBundle() {
        Bundle args = new Bundle();

        args.putString("idVideoCall", videoLlamadaID);
        args.putString("idDoctor", mUserRemoteID);
        args.putString("idPatient", mUserID);

        args.putBoolean("isFamily", false);
        if (isFamiliar) {
            args.putBoolean("isFamily", true);
            args.putString("idFamily", mUserID);
            args.putString("idPatient", mArgs.getString("FIREBASE_USERID"));
        }
        args.putBoolean("isConvenio", false);
        if (isConvenio) {
            args.putBoolean("isConvenio", true);
            args.putString("idAgreement", convenioID);
            args.putString("idCategory", convenioCAT);
        }

        return args;
    }

    @Override
    public void finish() {
        setCalling(false);
        firebaseManager.finish();
    }

    @Override
    public void onActivityResult(Intent data) {
        // A null result is replaced by an empty Intent, so the getBundle extras are always
        // delivered; the view sets them with RESULT_OK.
        mView.sendResult((data == null ? new Intent() : data).putExtras(getBundle()));
    }
}
