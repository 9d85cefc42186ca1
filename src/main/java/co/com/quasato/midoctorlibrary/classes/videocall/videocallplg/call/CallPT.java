/*
 * Runs one side of a video call: it reads the call's extras, follows the Firebase call record,
 * connects an OpenTok session, and ends the call. start() reads the Bundle, refreshes the Firebase
 * token and listens to the call record. Once that record holds both a session ID and a token, the
 * view asks for permissions, and requestPermissions() connects the session. onConnected then
 * publishes, and the first onStreamReceived subscribes and starts the stats listeners. Those
 * listeners turn raw counters into bandwidth and loss ratios, which decide when the test phase
 * passes and when an offline grace timer is armed. Every hang-up goes through colgar() and
 * postColgar(), which post the end request and close the view, while finishAndGetData() tears down
 * the session and reports the call as JSON to MiDoctor.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.call;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.HealthDataVW;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.managers.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.managers.VolleyManager;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.models.pojo.BasePojo;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.models.pojo.VideoCall;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.CallConnectionService;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.FirebaseAuthHelper;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.OnTokenComplete;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.Roles;

import com.android.volley.VolleyError;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import java.util.List;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Presenter for CallCT. mView and mViewActivity both hold the CallVW passed to the constructor:
 * the contract type is used for view calls, and the concrete type is used wherever OpenTok,
 * EasyPermissions or an Intent needs the activity itself.
 */
public class CallPT implements CallCT.Presenter {
    public static final String TAG = CallPT.class.getSimpleName();
    /**
     * Request code given to the app-settings dialog when a permission was permanently denied.
     */
    private static final int RC_SETTINGS_SCREEN_PERM = 123;
    /**
     * Request code given to EasyPermissions when asking for internet, camera and microphone.
     */
    private static final int RC_VIDEO_APP_PERM = 124;
    private CallCT.View mView;
    /**
     * Set to 1 when the chronometer starts and raised by one after each successful charge
     * response.
     */
    private int minutos;
    private Context mContext;
    private CallVW mViewActivity;
    private Chronometer cmt;
    private String mToken;
    /**
     * Read from the Bundle in start() with a default of false, and unboxed wherever it is tested.
     */
    private Boolean isConvenio, isFamiliar;
    private String videoLlamadaID, convenioID, convenioCAT, familyID;
    private VolleyManager volleyManager;
    private boolean conectoVideoLlamada = false;
    private Bundle mArgs;
    private String mUserID;
    private Stream mstream;
    private Subscriber mSubscriber;
    private Publisher mPublisher;
    private Session mSession;
    private Session otraSession;
    private FirebaseManager firebaseManager;
    /**
     * Static, so every new presenter overwrites it from resources and all instances share the last
     * value.
     */
    private static String API_KEY;
    private String imgConvenio;
    /**
     * Stays true while the call is still in its test phase. Each error path and the passed video
     * test clear it, and colgar() reads it to decide whether a caller's network flags are forced
     * to 1.
     */
    private boolean colgoEnPrueba = true;
    private AlertDialog dialog;
    /**
     * Passed to maximizar() from postColgar(), so the call activity is relaunched only when an
     * error ended the call while the app was in the background.
     */
    private boolean errorInBackground = false;
    private boolean inBackgroud = false;
    /**
     * Ensures that only one offline grace-period handler is pending at a time. It is cleared when
     * bandwidth returns or when the handler finds the link recovered.
     */
    private boolean recuperandoRed = false;
    private String mUserRemoteID;
    private Roles rol;
    /**
     * Set by a charge response that reports a zero balance. The timer then hangs up when mTicks
     * reaches exactly 58.
     */
    private Boolean colgarOnNext;
    private PowerManager.WakeLock wakeLock;
    /**
     * Marks that media stopped flowing. If it is still true in finishAndGetData(),
     * volleyManager.endCall(true, ...) is sent before teardown.
     */
    private boolean isDisconected;
    private VideoCall videoCall;
    /**
     * Starts true and is cleared only once the first remote stream is subscribed. The
     * first-connection timeout hangs up if it is still true.
     */
    private boolean hayError = true;
    private FirebaseAuthHelper firebaseAuthHelper;
    /**
     * Switches the call from the test phase to the charge phase. It is set once, either when both
     * network statuses are 1 or when the video test window passes with video still active.
     */
    private boolean realizarCobro = false;
    /**
     * Process-wide in-call flag. The constructor closes the view while it is false, and start()
     * sets it. Every hang-up and teardown path clears it, and the delayed handlers check it before
     * acting.
     */
    private static Boolean enLlamada = false;
    private boolean errorBandwith = true;
    /**
     * SESSION_ID and TOKEN are copied from the Firebase record until permissions are granted
     * (flagPermission). After that they stay frozen for the session already built from them.
     */
    private String SESSION_ID = "";
    private String TOKEN = "";
    private boolean audioOnly = false;
    /**
     * Becomes true once permissions are granted and the session is created. It stops further
     * credential updates and further permission requests.
     */
    private boolean flagPermission = false;
    /**
     * Exactly one of isCalling and isCallingDoctor becomes true in start(): isCalling for
     * Roles.Usuario, isCallingDoctor for every other role.
     */
    private Boolean isCalling = false;
    private Boolean isCallingDoctor = false;
    private Boolean isWaitingToken = false;
    /**
     * Raised by one on each timer run and compared with exact values 58 and 60, so it must never
     * skip a step.
     */
    private float mTicks;
    private static final int TEST_DURATION = 20;
    /**
     * Seconds after the first stats sample before the video test can pass.
     */
    private static final int TIME_VIDEO_TEST = 6;
    /**
     * Minimum number of seconds of stats gathered before bandwidth and loss are recomputed.
     */
    private static final int TIME_WINDOW = 2;
    /**
     * Minimum video bandwidth and maximum loss ratios, all read from resources in the constructor
     * and used by checkVideoQuality().
     */
    private Integer VIDEOBW;
    private Integer AUDIOBW;
    private double AUDIOPLRATIO, VIDEOPLRATIO;
    /**
     * mStartTestTime holds the epoch seconds of the first stats sample, later reported as
     * dateVideoCall. The mPrev fields keep the counters from the last completed window.
     */
    private long mStartTestTime = 0,
            mAudioBw = 0, mVideoBw = 0, mPrevAudioBytes = 0,
            mPrevAudioPacketsLost = 0, mPrevAudioPacketsRcvd = 0,
            mPrevVideoBytes = 0, mPrevVideoPacketsLost = 0, mPrevVideoPacketsRcvd = 0;
    private double mPrevAudioTimestamp = 0, mPrevVideoTimestamp = 0, mAudioPLRatio = 0, mVideoPLRatio = 0;
    /**
     * -1 means not yet known, 0 means poor, 1 means good. The remote value comes from the other
     * party's field in the Firebase record.
     */
    private int networkStatus = -1,
            networkStatusRemote = -1;
    private Handler networkStatusHandler, firstConectionHandler, offlineHandler;
    private Boolean showBalance = false;
    private Boolean firebaseConnected = true;
    private Boolean llamadaColgada = false;
    /**
     * An empty string means no queue, and only a non-empty value is added to the end-of-call JSON.
     */
    private String idQueue = "";

    public static Boolean getEnLlamada() {
        return enLlamada;
    }

    public static void setEnLlamada(Boolean enLlamada) {
        CallPT.enLlamada = enLlamada;
    }

    /**
     * The thresholds come from resources. The loss ratios are strings parsed as doubles, so a
     * non-numeric resource throws NumberFormatException here. The view is closed immediately
     * unless the static flag was already true, for example through setEnLlamada(true).
     */
    public CallPT(CallVW callVW, Bundle args, Context context) {
        Log.e(TAG, "CallPT: ");
        AUDIOBW = context.getResources().getInteger(R.integer.mdl_minAudioBW);
        VIDEOBW = context.getResources().getInteger(R.integer.mdl_minVideoBw);
        AUDIOPLRATIO = Double.parseDouble(context.getString(R.string.mdl_maxAudioPLRatio));
        VIDEOPLRATIO = Double.parseDouble(context.getString(R.string.mdl_maxVideoPLRatio));
        API_KEY = context.getString(R.string.mdl_API_KEY);
        mContext = context;
        mView = callVW;
        mViewActivity = callVW;
        mArgs = args;
        if (!enLlamada)
            mView.finishView();
    }

    /**
     * Resets the charge-loop state (no pending hang-up, zero ticks, first minute) and starts the
     * on-screen chronometer from the current elapsed time. It is called once, when the first
     * remote stream arrives.
     */
    private void iniciarPruebaConometro() {
        colgarOnNext = false;
        mTicks = 0;
        minutos = 1;
        cmt = mView.getCronometro();
        cmt.setBase(SystemClock.elapsedRealtime());
        cmt.start();
    }

    @Override
    public void start() {
        // Without extras there is no call ID or role to work with, so the view shows an error and
        // closes.
        if (mArgs == null) {
            mView.mostrarMensajeError(mContext.getString(R.string.mdl_videoCall_errorInitCall), "Error");
            mView.finishView();
            return;
        }

        enLlamada = true;
        videoLlamadaID = mArgs.getString("VIDEOLLAMADA_ID");
        volleyManager = VolleyManager.getInstance(mContext);
        firebaseAuthHelper = new FirebaseAuthHelper(mContext, tokenComplete);
        mUserID = mArgs.getString("FIREBASE_USERID");
        // The token arrives later through tokenComplete, which passes it to the chat and to
        // VolleyManager.
        firebaseAuthHelper.refreshToken();
        firebaseManager = new FirebaseManager(mArgs, mContext);
        isConvenio = mArgs.getBoolean("IS_CONVENIO", false);
        if (isConvenio) {
            convenioID = mArgs.getString("CONVENIO_ID");
            convenioCAT = mArgs.getString("CONVENIO_CAT");
            mView.setFotoConvenio(mArgs.getString("CONVENIO_FOTO"));
            // getString with a default returns "" when the key is missing, so a missing photo and
            // an empty photo both trigger a Firebase lookup.
            if (mArgs.getString("CONVENIO_FOTO", "").equals("")) {
                firebaseManager.getConvenioFoto(new OnFirebaseValue<String>() {
                    @Override
                    public void onResponse(String value) {
                        if (value != null && !value.equals("")) {
                            imgConvenio = value;
                            mView.setFotoConvenio(value);
                        }
                    }
                }, convenioID, false);
            }
        }
        mUserRemoteID = mArgs.getString("USER_REMOTE_ID");
        isFamiliar = mArgs.getBoolean("IS_FAMILIAR", false);
        if (isFamiliar) {
            familyID = mArgs.getString("FAMILIAR_ID");
        }
        // USER_ROLE is an ordinal of Roles. A missing key gives 0, the first constant, and an
        // out-of-range value throws ArrayIndexOutOfBoundsException.
        rol = Roles.values()[mArgs.getInt("USER_ROLE")];

        // The patient sees the doctor's name with a prefix and has no health-data button. Every
        // other role sees the plain name and the button.
        if (rol == Roles.Usuario) {
            mView.setVisibilityBtnHealthData(View.GONE);
            isCalling = true;
            mView.setNombre(String.format("Dr(a) %s", mArgs.getString("REMOTE_USERNAME", "")));
        } else {
            isCallingDoctor = true;
            mView.setVisibilityBtnHealthData(View.VISIBLE);
            mView.setNombre(mArgs.getString("REMOTE_USERNAME", ""));
        }
        if (mArgs.containsKey("ID_QUEUE"))
            idQueue = mArgs.getString("ID_QUEUE");
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // The wake lock is only created here. It is acquired in onResume for ten seconds and
        // released in onPause.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "medapp:callwakelock");

        mView.initChat(mArgs);

        // Starts the Firebase listeners. tokenComplete calls this again whenever the token
        // changes.
        getFirebaseReferences();

    }

    /**
     * On the first token, or on one that differs from the stored token, the chat token is
     * refreshed and the Firebase references are set up again. VolleyManager receives the call data
     * and token on every callback, with the agreement fields added only for agreement calls.
     */
    private OnTokenComplete tokenComplete = new OnTokenComplete() {
        @Override
        public void onComplete(String token, String uid) {
            if (mToken == null || !mToken.equals(token)) {
                mView.setChatToken(token);
                getFirebaseReferences();
            }
            mToken = token;
            if (isConvenio) {
                volleyManager.setData(videoLlamadaID, convenioID, convenioCAT, mUserID);
            } else {
                volleyManager.setData(videoLlamadaID);
            }
            volleyManager.setToken(mToken);
        }
    };

    /**
     * Uses fixed limits of 20000 bit/s and 5% loss to choose between two toast messages, and shows
     * nothing when there is no session.
     */
    private void checkAudioQuality() {
        if (mSession != null) {
            Log.i(TAG, "Check audio quality stats data");
            if (mAudioBw < 20000 || mAudioPLRatio > .05) {
                mView.mostrarMensajeToast("You can't connect successfully");
            } else {
                mView.mostrarMensajeToast("Your bandwidth is too low for video");
            }
        }
    }

    /**
     * The first sample only seeds the timestamp and byte counter, which gives a zero interval, so
     * nothing is computed yet. Timestamps are in milliseconds and converted to seconds.
     */
    private void checkAudioStats(SubscriberKit.SubscriberAudioStats audioStats) {
        if (mPrevAudioTimestamp == 0) {
            mPrevAudioTimestamp = audioStats.timeStamp / 1000.0;
            mPrevAudioBytes = audioStats.audioBytesReceived;
        }

        double timeIntervalSeconds = (audioStats.timeStamp
                / 1000.0) - mPrevAudioTimestamp;

        // Example: seeded at 10.0 s with 0 bytes, then a sample at 12.5 s with 10000 bytes gives
        // an interval of 2.5 ≥ 2 and a bandwidth of 8*10000/2.5 = 32000 bit/s.
        if ((timeIntervalSeconds) >= TIME_WINDOW) {
            // Loss is computed only from the second completed window on, once a previous received
            // count exists. For example, 5 lost and 95 received gives 5/100 = 0.05. A zero total
            // keeps the old ratio.
            if (mPrevAudioPacketsRcvd != 0) {
                long packetsLostDelta = audioStats.audioPacketsLost - mPrevAudioPacketsLost;
                long packetsRcvdDelta = audioStats.audioPacketsReceived - mPrevAudioPacketsRcvd;
                long packetsTotalDelta = packetsLostDelta + packetsRcvdDelta;
                if (packetsTotalDelta > 0) {
                    mAudioPLRatio = (double) packetsLostDelta
                            / packetsTotalDelta;
                }
            }
            mPrevAudioPacketsLost = audioStats.audioPacketsLost;
            mPrevAudioPacketsRcvd = audioStats.audioPacketsReceived;

            //Calculate the audio bandwidth
            mAudioBw = (long) (8 * (audioStats.audioBytesReceived - mPrevAudioBytes) / timeIntervalSeconds);

            mPrevAudioTimestamp = audioStats.timeStamp / 1000.0;
            mPrevAudioBytes = audioStats.audioBytesReceived;

        }

    }

    /**
     * Starts the charge phase once, when both the local and the remote status are 1.
     */
    private void checkNetworksStatus() {
        if (networkStatus == 1 && networkStatusRemote == 1) {
            if (!realizarCobro) {
                realizarCobro = true;
                iniciarLlamadaCobro();
            }
        }
    }

    /**
     * Below the video bandwidth limit, or above either loss limit, it reports status 0 and stops
     * video stats. A caller still in the test phase with some video flowing gets a bandwidth error
     * and a hang-up. Otherwise it reports status 1 and clears the error flags.
     */
    private void checkVideoQuality() {
        if (mSession != null) {
            if (mVideoBw < VIDEOBW || mVideoPLRatio > VIDEOPLRATIO || mAudioPLRatio >= AUDIOPLRATIO) {
                Log.e(TAG, "checkVideoQuality: LOW INTERNET");
                Log.e(TAG, "checkVideoQuality: mVBW:" + mVideoBw + " mVPL:" + mVideoPLRatio + " mABW:" + mAudioBw + " mAPL:" + mAudioPLRatio);
                setNetworkStatus(0);
                mSubscriber.setVideoStatsListener(null);
                audioOnly = true;
                if (mVideoBw > 0) {
                    if (!realizarCobro) {
                        errorBandwith = true;
                        cmt.stop();
                        errorInBackground = true;
                        colgoEnPrueba = false;
                        mView.mostrarMensajeError(mContext.getString(R.string.mdl_videoCall_errorBandwidth), "Error");
                        colgar();
                    }
                } else {
                    errorBandwith = false;
                }
                if (!errorBandwith && !hayError) {
                    isDisconected = true;
                }
            } else {
                errorBandwith = false;
                isDisconected = false;
                setNetworkStatus(1);
                Log.e(TAG, "checkVideoQuality: GOOD! INTERNET");
                Log.e(TAG, "checkVideoQuality: mVBW:" + mVideoBw + " mVPL:" + mVideoPLRatio + " mABW:" + mAudioBw + " mAPL:" + mAudioPLRatio);
            }

        }
    }

    /**
     * Same windowed method as checkVideoStats' audio counterpart, applied to the video counters.
     * The first sample seeds the counters, and the values are recomputed only after TIME_WINDOW
     * seconds have gone by.
     */
    private void checkVideoStats(SubscriberKit.SubscriberVideoStats videoStats) {
        if (mPrevVideoTimestamp == 0) {
            mPrevVideoTimestamp = videoStats.timeStamp / 1000.0;
            mPrevVideoBytes = videoStats.videoBytesReceived;
        }

        double timeIntervalSeconds = (videoStats.timeStamp
                / 1000.0) - mPrevVideoTimestamp;

        if ((timeIntervalSeconds) >= TIME_WINDOW) {
            if (mPrevVideoPacketsRcvd != 0) {
                long packetsLostDelta = videoStats.videoPacketsLost
                        - mPrevVideoPacketsLost;
                long packetsRcvdDelta = videoStats.videoPacketsReceived
                        - mPrevVideoPacketsRcvd;
                long packetsTotalDelta = packetsLostDelta + packetsRcvdDelta;
                if (packetsTotalDelta > 0) {
                    mVideoPLRatio = (double) packetsLostDelta
                            / packetsTotalDelta;
                }
            }
            mPrevVideoPacketsLost = videoStats.videoPacketsLost;
            mPrevVideoPacketsRcvd = videoStats.videoPacketsReceived;

            //Calculate the Video bandwidth
            mVideoBw = (long) (8 * (videoStats.videoBytesReceived - mPrevVideoBytes) / timeIntervalSeconds);

            mPrevVideoTimestamp = videoStats.timeStamp / 1000.0;
            mPrevVideoBytes = videoStats.videoBytesReceived;

        }


    }

    /**
     * Subscribes to the call record, to the agreement's show-balance flag for agreement calls, and
     * to the Firebase connection state.
     */
    private void getFirebaseReferences() {
        firebaseManager.getVideoCall(new OnFirebaseValue<VideoCall>() {
            @Override
            public void onResponse(VideoCall value) {
                if (value != null && value.getEstado() == BasePojo.States.Succesful) {
                    // The first record only seeds videoCall, so only later changes in status
                    // trigger statusCallChanged().
                    if (videoCall != null) {
                        if (!videoCall.getStatusCall().equals(value.getStatusCall())) {
                            statusCallChanged(value.getStatusCall());
                        }
                    }

                    if (value.getSessionId() != null && !value.getSessionId().equals("") && !flagPermission) {
                        SESSION_ID = value.getSessionId();
                    }
                    if (value.getToken() != null && !value.getToken().equals("") && !flagPermission) {
                        TOKEN = value.getToken();
                    }
                    videoCall = value;
                    // Each update asks for permissions again until they are granted and the
                    // session has started.
                    if (!flagPermission)
                        tryInitVideoCall();
                    // The remote network status is read from the other party's field: the doctor's
                    // for a patient, the patient's otherwise.
                    if (rol == Roles.Usuario) {
                        networkStatusRemote = value.getNetworkStatusDoctor();
                    } else {
                        networkStatusRemote = value.getNetworkStatusPatient();
                    }

                    checkNetworksStatus();
                }
            }
        });
        if (isConvenio) {
            firebaseManager.getConvenioShowBalance(new OnFirebaseValue<Boolean>() {
                @Override
                public void onResponse(Boolean value) {
                    showBalance = value;
                }
            }, convenioID, convenioCAT);
        }
        firebaseManager.testConnection(new OnFirebaseValue<Boolean>() {
            @Override
            public void onResponse(Boolean value) {
                firebaseConnected = value;
            }
        });
    }

    /**
     * The first and url fields live inside the anonymous task, so they keep their values across
     * runs.
     */
    private TimerTask timerTask = new TimerTask() {
        boolean first = true;
        String url = "";

        @Override
        public void run() {
            mTicks++;
            if (isCalling) {
                // A caller in the charge phase builds the charge URL on the first run. At tick 58
                // with colgarOnNext set it hangs up. At tick 60 it resets the count to 0, so the
                // cycle repeats every 60 runs.
                if (realizarCobro) {
                    if (first) {
                        url = String.format("%s/videoCall/charge", mContext.getString(R.string.servicesHost));
                    }


                    if (colgarOnNext && mTicks == 58) {
                        cmt.stop();
                        errorInBackground = true;
                        colgoEnPrueba = false;
                        mView.mostrarMensajeError(mContext.getString(R.string.mdl_videoCall_finishedCallInsufficientMoney), mContext.getString(R.string.mdl_videoCall_callFinish));
                        colgar();
                        return;
                    } else if (mTicks == 60 || first) {
                        if (!first) {
                            mTicks = 0;
                        }
                        first = false;
                        if (llamadaColgada) {
                            return;
                        }
                    }
                }
            } else {
                // A non-caller fetches the agreement balance once, on the first run.
                if (first) {
                    first = false;
                    if (isConvenio) {
                        getConvenioPatientBalance();
                    }
                }
            }


        }
    };

    /**
     * Marks the call as connected for a specialist and hides the overlays so that the video shows.
     */
    private void iniciarLlamadaCobro() {
        if (rol == Roles.Especialista) {
            conectoVideoLlamada = true;
        }

        mView.animateViewsOut();
        mView.animateChatOut();

    }

    /**
     * Marks the call as hung up before the request so that concurrent paths stop. With end set it
     * posts the end request and closes the view whether the request succeeds or fails. Without it
     * the view closes at once.
     */
    private void postColgar(Boolean end) {
        llamadaColgada = true;
        enLlamada = false;
        if (end) {
            String url = String.format("%s/videoCall/end", mContext.getString(R.string.servicesHost));
            volleyManager.basicRequest(new OnVolleyResponse() {
                @Override
                public void onResponse(JSONObject object) {
                    Log.d(TAG, "onResponse: postColgar: " + object);
                    mView.finishView();
                }

                @Override
                public void onError(VolleyError error) {
                    Log.e(TAG, "onErrorResponse: ERROR RECHAZADA", error.getCause());
                    mView.finishView();
                }
            }, url);
        } else {
            mView.finishView();
        }
        // A call ended while the app was in the background reopens the activity, but only when
        // errorInBackground is set.
        if (inBackgroud) {
            maximizar(errorInBackground);
        }
    }

    /**
     * Stores the status, mirrors it to Firebase and re-evaluates whether charging can start.
     */
    private void setNetworkStatus(int estatus) {
        networkStatus = estatus;
        firebaseManager.setNetworkStatus(estatus);
        checkNetworksStatus();
    }


    private void statusCallChanged(Integer value) {
        // value is an ordinal of VideoCall.StatusCall, so values outside the enum throw
        // ArrayIndexOutOfBoundsException.
        VideoCall.StatusCall statusCall = VideoCall.StatusCall.values()[value];
        switch (statusCall) {

            case Rechazada:
            case Error:
                mView.finishView();
                break;
            // A remote hang-up closes the view only if the call was not already hung up here,
            // because postColgar closes it in that case.
            case Colgada:
                if (!llamadaColgada)
                    mView.finishView();
                break;
            default:
                break;
        }

    }


    /**
     * Subscribes only when no subscriber exists yet, so later streams are ignored.
     */
    private void subscribeToStream(Stream stream) {
        if (mSubscriber == null) {
            mSubscriber = new Subscriber.Builder(mViewActivity, stream).build();
            mSubscriber.setSubscriberListener(mViewActivity);
            mSession.subscribe(mSubscriber);
        }
    }


    private void tryInitVideoCall() {
        if (!TOKEN.equals("") && !SESSION_ID.equals("")) {
            mView.requestPermissions();
        }
    }

    /**
     * Only drops the reference when the subscriber's stream matches. It does not unsubscribe from
     * the session.
     */
    private void unsubscribeFromStream(Stream stream) {
        if (mSubscriber != null && mSubscriber.getStream().equals(stream)) {
            mSubscriber = null;
        }

    }


    /**
     * Only asks the user to confirm. The actual hang-up happens through colgar() or colgarFirst().
     */
    @Override
    public void clickColgar() {
        mView.showMessageHangUp();
    }


    /**
     * Reopens CallVW with the same extras when the flag is true, and does nothing otherwise.
     */
    public void maximizar(boolean maximizar) {
        if (maximizar) {
            Intent intent = new Intent(mContext, CallVW.class);
            intent.putExtras(mArgs);

            mView.startActivityIonic(intent);

        }
    }
    @Override
    public void colgarFirst() {
        colgar();
    }

    @Override
    public void colgar() {

        // The loading state and the disabled button are applied before the guard, so repeated taps
        // still show feedback while the hang-up work runs only once.
        mView.showLoading();
        mView.disableHangUpButton();
        if (llamadaColgada) {
            return;
        }
        llamadaColgada = true;
        enLlamada = false;
        // A caller hanging up during the test phase has both network statuses forced to 1.
        if (colgoEnPrueba) {

            if (isCalling) {
                networkStatus = 1;
                networkStatusRemote = 1;
            }
        }

        timerTask.cancel();
        postColgar(true);

    }

    @Override
    public void finishAndGetData() {
        // A call marked as disconnected is reported through endCall(true) before teardown. The
        // response is only logged.
        if (isDisconected) {
            volleyManager.endCall(true , new OnVolleyResponse() {

                @Override
                public void onResponse(JSONObject object) {
                    Log.d(TAG, "onResponse: postColgar: " + object);
                }

                @Override
                public void onError(VolleyError error1) {


                }
            });
        }
        timerTask.cancel();
        if (cmt != null)
            cmt.stop();
        enLlamada = false;
        if (firebaseManager != null)
            firebaseManager.finish();
        // The subscriber and publisher are removed before the session disconnects. Each step is
        // null-checked because teardown can run before any of them exist.
        if (mSubscriber != null) {
            mSession.unsubscribe(mSubscriber);
        }
        if (mPublisher != null) {
            mSession.unpublish(mPublisher);
        }
        if (mSession != null)
            mSession.disconnect();
        // Clears pending timeouts so that none fires after teardown.
        if (firstConectionHandler != null) {
            firstConectionHandler.removeCallbacksAndMessages(null);
        }
        if (offlineHandler != null) {
            offlineHandler.removeCallbacksAndMessages(null);
        }
        if (networkStatusHandler != null) {
            networkStatusHandler.removeCallbacksAndMessages(null);
        }
        // On platforms newer than Android P, an active telecom connection is told that the call
        // ended.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && CallConnectionService.connection != null) {
            CallConnectionService.connection.onDisconnect();
        }
        // Without extras there is nothing to report, so the JSON step is skipped.
        if (mArgs == null) {
            return;
        }
        JSONObject videoCallJSON = new JSONObject();
        try {
            videoCallJSON.put("idVideoCall", videoLlamadaID);
            // The local and remote Firebase IDs are mapped to doctor and patient according to the
            // role.
            if (rol == Roles.Usuario) {
                videoCallJSON.put("idDoctor", mUserRemoteID);
                videoCallJSON.put("idPatient", mUserID);
            } else {
                videoCallJSON.put("idDoctor", mUserID);
                videoCallJSON.put("idPatient", mUserRemoteID);
            }
            // Epoch seconds of the first stats sample, or 0 if no stats ever arrived.
            videoCallJSON.put("dateVideoCall", mStartTestTime);
            videoCallJSON.put("typeService", 1);
            if (!idQueue.equals("")) {
                videoCallJSON.put("idQueue", idQueue);
            }
            if (isConvenio) {
                videoCallJSON.put("idAgreement", convenioID);
                videoCallJSON.put("idCategory", convenioCAT);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With a live MiDoctor instance the report goes out at once. Otherwise it is kept in the
        // static endCallJSON field.
        if (MiDoctor.getInstance() != null) {
            MiDoctor.getInstance().endCall(videoCallJSON);
        } else {
            MiDoctor.endCallJSON = videoCallJSON;
        }
    }

    @Override
    public void healthData() {
        HealthDataVW dfr = new HealthDataVW();
        dfr.setArguments(mArgs);
        mView.goToHealthData(dfr);
    }

    /**
     * Turning video off is refused while the mic is off. microfono() mirrors this rule, so audio
     * and video are never both off. The publisher only exists after onConnected, so this needs a
     * connected session.
     */
    @Override
    public void camara() {
        if (!mPublisher.getPublishAudio()) {
            mView.showMessageActiveMicCam();
            return;
        }
        if (mPublisher.getPublishVideo()) {
            mPublisher.setPublishVideo(false);
        } else {
            mPublisher.setPublishVideo(true);
        }
        mView.changeBtnCameraState();
    }

    @Override
    public void microfono() {
        if (!mPublisher.getPublishVideo()) {
            mView.showMessageActiveMicCam();
            return;
        }

        if (mPublisher.getPublishAudio()) {
            mPublisher.setPublishAudio(false);
            mView.setChatStatusMic(false);
        } else {
            mPublisher.setPublishAudio(true);
            mView.setChatStatusMic(true);
        }
        mView.changeBtnMicState();
    }

    @Override
    public void rolCam() {
        if (mPublisher.getPublishVideo()) {
            mPublisher.cycleCamera();
        }
    }

    /**
     * A publisher is created and published only after the session connects. Its view is attached
     * later, in onStreamReceived.
     */
    @Override
    public void onConnected(Session session) {
        Log.i(TAG, "onConnected: CONNECTED");
        mPublisher = new Publisher.Builder(mViewActivity).build();
        mPublisher.setPublisherListener(mViewActivity);
        mPublisher.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                BaseVideoRenderer.STYLE_VIDEO_FILL);
        mSession.publish(mPublisher);
        conectoVideoLlamada = true;
    }

    @Override
    public void onConnected(SubscriberKit subscriberKit) {
        Log.i(TAG, "onConnected: Connected!!!");
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        enLlamada = false;
        if (mSubscriber != null) {
            mSession.unsubscribe(mSubscriber);
            mSession.unpublish(mPublisher);
            mSession.disconnect();
        }
    }

    @Override
    public void finish() {

    }


    @Override
    public void onBackPressed() {

    }

    /**
     * Releases the wake lock only if it is held, to avoid the platform error on releasing a lock
     * that is not held.
     */
    @Override
    public void onPause() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

        }

    }

    @Override
    public void onStart() {
        inBackgroud = false;
    }

    /**
     * inBackgroud decides in postColgar whether the activity must be reopened. The session is
     * paused while the screen is hidden.
     */
    @Override
    public void onStop() {
        inBackgroud = true;
        if (mSession != null) {
            mSession.onPause();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        if (EasyPermissions.somePermissionPermanentlyDenied(mViewActivity, perms)) {
            new AppSettingsDialog
                    .Builder(mViewActivity)
                    .setTitle(mContext.getString(R.string.title_settings_dialog))
                    .setRationale(mContext.getString(R.string.rationale_ask_again))
                    .setPositiveButton("ACEPTAR")
                    .setNegativeButton("CANCELAR")
                    .setRequestCode(RC_SETTINGS_SCREEN_PERM)
                    .build()
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, mViewActivity);
    }

    /**
     * Acquires the wake lock with a ten-second timeout, so the lock expires on its own, and
     * resumes a paused session.
     */
    @Override
    public void onResume() {
        Log.e(TAG, "onResume: ");
        inBackgroud = false;

        if (wakeLock != null) {
            if (!(wakeLock.isHeld())) {
                wakeLock.acquire(10000);
                Log.i("WAKELOCK", "OnResume Marco");
            }
        }

        if (mSession != null) {
            mSession.onResume();
            Log.i("SESSION2", "OnResume mSession");
        }

    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
    }

    /**
     * When the local published stream ends, the call screen closes.
     */
    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {

        if (mSubscriber == null) {
            unsubscribeFromStream(stream);
        }
        mView.finishView();

    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        if (mSubscriber != null) {
            if (!llamadaColgada && enLlamada) {
                cmt.stop();
                colgar();
            }
        }
    }

    /**
     * Only the first stream is subscribed and wired up. Later streams only update mstream and the
     * session flag.
     */
    @Override
    public void onStreamReceived(Session session, Stream stream) {
        mstream = stream;
        mView.setFlagSession(true);
        if (mSubscriber == null) {
            mSubscriber = new Subscriber.Builder(mViewActivity, stream).build();
            mSubscriber.setSubscriberListener(mViewActivity);
            mSession.subscribe(mSubscriber);

            mSubscriber.setAudioStatsListener(new SubscriberKit.AudioStatsListener() {
                @Override
                public void onAudioStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberAudioStats subscriberAudioStats) {
                    // Whichever listener fires first fixes mStartTestTime for both.
                    if (mStartTestTime == 0) {
                        mStartTestTime = System.currentTimeMillis() / 1000L;
                    }
                    checkAudioStats(subscriberAudioStats);
                }
            });
            mSubscriber.setVideoStatsListener(new SubscriberKit.VideoStatsListener() {
                @Override
                public void onVideoStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberVideoStats subscriberVideoStats) {
                    if (mStartTestTime == 0) {
                        mStartTestTime = System.currentTimeMillis() / 1000L;
                    }

                    checkVideoStats(subscriberVideoStats);
                    if (!realizarCobro) {
                        // Seconds are whole numbers, so the test passes once 7 seconds have gone
                        // by. For example, a start at 100 passes at 107 but not at 106. The phase
                        // is switched directly here, without iniciarLlamadaCobro().
                        if ((System.currentTimeMillis() / 1000L) - mStartTestTime > TIME_VIDEO_TEST + 0.5f) {
                            if (!audioOnly) {
                                networkStatus = 1;
                                networkStatusRemote = 1;
                                realizarCobro = true;
                                colgoEnPrueba = false;
                            }
                        }
                    } else {
                        // The bandwidth values are only updated once per window, so a zero pair
                        // means a whole window with no media. The grace timer is armed once per
                        // outage.
                        if (mVideoBw == 0 && mAudioBw == 0) {
                            Log.e(TAG, "checkVideoQuality: mVBW:" + mVideoBw + " mVPL:" + mVideoPLRatio + " mABW:" + mAudioBw + " mAPL:" + mAudioPLRatio);
                            if (!hayError && !recuperandoRed) {
                                isDisconected = true;
                                recuperandoRed = true;
                                // Give the network a grace period to recover before ending the call
                                offlineHandler = new Handler();
                                offlineHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If no media came back during the delay, the error is
                                        // shown and the view is closed directly. A recovered link
                                        // only clears recuperandoRed.
                                        if (!llamadaColgada && enLlamada) {
                                            if (isDisconected) {
                                                colgoEnPrueba = false;
                                                cmt.stop();
                                                errorInBackground = true;
                                                mView.mostrarMensajeError(mContext.getString(R.string.mdl_videoCall_errorConnection), mContext.getString(R.string.mdl_vdeoCall_error));
                                                mView.finishView();
                                            } else {
                                                recuperandoRed = false;
                                            }
                                        } else {
                                            Log.e(TAG, "RETURNED FROM PRUEBA CONEXION HANDLER");
                                        }
                                    }
                                }, mContext.getResources().getInteger(R.integer.mdl_recoveringNetworkTime));
                            }
                        } else {
                            // Any media flowing cancels the outage state, so a pending grace
                            // handler will take the recovered path.
                            recuperandoRed = false;
                            isDisconected = false;
                        }
                    }

                }
            });
            mSubscriber.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                    BaseVideoRenderer.STYLE_VIDEO_FILL);
            // The publisher view is attached together with the subscriber's. The publisher sits on
            // top as a media overlay above the remote video.
            mView.onStreamReceived(mSubscriber.getView());
            mView.onConnected(mPublisher.getView());
            ((GLSurfaceView) mSubscriber.getView()).setZOrderOnTop(false);
            ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(true);
            ((GLSurfaceView) mPublisher.getView()).setZOrderMediaOverlay(true);
            // An animation failure is only logged, so the rest of the setup still runs.
            try {
                mView.animateViewsIn();
            } catch (Exception e) {
                Log.e(TAG, "onStreamReceived: Error on animate views out", e.fillInStackTrace());
            }
            // Clearing hayError here is what stops the first-connection timeout from hanging up.
            networkStatusHandler = new Handler();
            iniciarPruebaConometro();
            hayError = false;

        }
    }

    /**
     * On success the minute count goes up. A reported balance of 0 sets a hang-up at the next tick
     * 58, and a balance of 1 to 5 shows a remaining-minutes toast. A missing balance stays -1 and
     * is ignored. A failed charge hangs up with an error.
     */
    private void cobrarMinuto(String url, int min) {
        volleyManager.chargeRequest(new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject object) {
                conectoVideoLlamada = true;
                minutos++;
                Integer balance = -1;
                try {
                    if (object.has("newBalance"))
                        balance = object.getInt("newBalance");
                } catch (JSONException e) {
                    Log.e(TAG, "onResponse: ERROR GETTING BALANCE", e.getCause());
                }
                if (balance != -1) {
                    if (balance == 0) {
                        colgarOnNext = true;
                    } else if (balance <= 5) {
                        mView.mostrarMensajeToast(mContext.getString(R.string.mdl_videoCall_remainingMinutes, balance));
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                cmt.stop();
                errorInBackground = true;
                mView.mostrarMensajeError(mContext.getString(R.string.mdl_videoCall_errorWhenCollecting), "Error");
                colgoEnPrueba = false;
                colgar();
            }
        }, url, min);
    }

    /**
     * The URL is built as host/balancePath/remoteUser/agreement/category, in that order.
     */
    private void getConvenioPatientBalance() {
        String url = String.format("%s/%s/%s/%s/%s", mContext.getString(R.string.servicesHost), mContext.getString(R.string.mdl_userBalance), mUserRemoteID, convenioID, convenioCAT);
        volleyManager.requestGet(new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject object) {
                if (object != null) {
                    Integer balance = 0;
                    try {
                        if (object.has("typeDisplay")) {
                            // Integer division gives whole calls. For example, mixed 0 plus
                            // videoCall 25000 divided by a videoCallCost of 5000 gives 5. Any
                            // other display type reads the value from field m.
                            if (object.getInt("typeDisplay") == 1) {//Mostrar saldo.
                                Integer mixed = object.has("mixed") ? object.getInt("mixed") : 0;
                                balance = (mixed + object.getInt("videoCall"));
                                balance = balance / object.getInt("videoCallCost");
                            } else {
                                balance = object.getInt("m");
                            }
                            // Only a positive balance is shown. Request errors are ignored.
                            if (balance > 0) {
                                mView.mostrarMensajeToast(mContext.getString(R.string.mdl_videoCall_showBalanceConvenio, balance));
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "onResponse: Error on JSON balance", e.getCause());
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        }, url);
    }

    @Override
    public void requestPermissions() {
        String[] perms = {Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // With all three permissions granted, the credentials are frozen and a session is built
        // with texture views turned off. The later GLSurfaceView casts rely on this.
        if (EasyPermissions.hasPermissions(mViewActivity, perms)) {
            flagPermission = true;
            Log.d(null, "credentials = " + SESSION_ID);
            mView.inicializarVistasVideo();
            mSession = new Session.Builder(mViewActivity, API_KEY, SESSION_ID)
                    .sessionOptions(new Session.SessionOptions() {
                        @Override
                        public boolean useTextureViews() {
                            return false;
                        }
                    }).build();
            mSession.setSessionListener(mViewActivity);
            mSession.connect(TOKEN);
            firstConectionHandler = new Handler();
            // After the configured delay, a call that is still live with no remote stream
            // subscribed ends with a user-disconnected error.
            firstConectionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!llamadaColgada && enLlamada) {
                        if (hayError) {
                            errorInBackground = true;
                            colgoEnPrueba = false;
                            mView.mostrarMensajeError(mContext.getString(R.string.mdl_videoCall_userDisconnected), mContext.getString(R.string.mdl_vdeoCall_error));
                            colgar();
                        }
                    } else {
                        Log.e(TAG, "RETURNED FROM PRUEBA 12 SEG HANDLER");
                    }
                }
            }, mContext.getResources().getInteger(R.integer.mdl_testingViedeoBW));
        } else {
            // Asks for permissions through EasyPermissions. The result comes back through
            // onRequestPermissionsResult, and mView must be an Activity for this cast to hold.
            EasyPermissions.requestPermissions(
                    (Activity) mView,
                    mContext.getString(R.string.mdl_videoCall_getPermissions),
                    RC_VIDEO_APP_PERM,
                    perms);
        }
    }

    @Override
    public void setArgs(Bundle args) {
        mArgs = args;
    }
}
