/*
 * Handles incoming video calls reported through Android's telecom framework.
 * onCreateIncomingConnection builds a CallConnection from the request extras and stores it in the
 * static connection field so other components can reject it. When the system asks for the
 * incoming-call UI, the connection starts the ringer. It then either hands the extras to a live
 * MiDoctor instance that has ionicActivity set, or posts a high-priority call notification whose
 * actions go to CallResultService. While that notification is showing, two Firebase listeners and
 * a 45-second timer can each reject the call and report the end through sendJSONIonic.
 * sendJSONIonic reads the mArgs and mUserID captured when the connection was created.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.ApiFirebaseManager;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.chat.model.Roles;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.managers.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.models.pojo.BasePojo;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.models.pojo.VideoCall;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.security.SecureRandom;

import org.json.JSONObject;

public class CallConnectionService extends ConnectionService {
    String TAG = "CallConnectionService";
    /**
     * The most recent connection created. It is static so CallResultService can call onReject on
     * it from outside this service.
     */
    public static Connection connection;

    /**
     * Channel used only by createNotification for the lost-call notice. It is separate from the
     * high-importance call channel built in onShowIncomingCallUi.
     */
    private String channelID = "ChannelMiDoctor";
    Context mContext;
    Bundle mArgs;
    String mUserID;
    /**
     * Cleared for each new incoming connection and set to true when the call is answered, either
     * in onAnswer or by CallResultService.answer on API levels above 28. While it is false, a
     * splash value of 1 from Firebase rejects the call.
     */
    public static boolean clickConectar = false;
    /**
     * Guards sendJSONIonic so that only the first role response per service instance builds and
     * delivers the end-of-call JSON, even when several reject paths fire for the same call.
     */
    private boolean sendedJsonIonic = false;


    /**
     * Id of the current call notification, picked at random in onShowIncomingCallUi.
     * CallResultService reads it to cancel the notification when one of its actions is tapped.
     */
    public static int idNotification;

    public static int getIdNotification() {
        return idNotification;
    }

    public static void setIdNotification(int idNotification) {
        CallConnectionService.idNotification = idNotification;
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        // Each new incoming call clears the answered flag, so a true value left from an earlier
        // call cannot stop the splash listener from rejecting this one.
        clickConectar = false;
        // The request extras carry the call data (FIREBASE_USERID, VIDEOLLAMADA_ID, USER_REMOTE_ID
        // and the convenio keys). CallConnection and sendJSONIonic read that data later.
        mArgs = request.getExtras();
        mUserID = mArgs.getString("FIREBASE_USERID");
        CallConnection mConnection = new CallConnection(getApplicationContext(), mArgs);
        mContext = getApplicationContext();
        // On API levels above 28 the connection is marked self-managed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            mConnection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        // Published through the static field before returning, so CallResultService can reach this
        // connection.
        connection = mConnection;

        return mConnection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so on older levels the builder's channel
        // id is simply not backed by a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "MiDoctorChannel";
            String description = "MiDoctor Channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
// or other notification behaviors after this
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts the lost-call notice when Firebase reports the call went unanswered. The fixed id
     * means a newer notice replaces an older one instead of stacking. It relies on mContext, which
     * is set in onCreateIncomingConnection.
     */
    private void createNotification() {
        createNotificationChannel();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channelID)
                .setSmallIcon(R.mipmap.noti_icon)
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(mContext.getString(R.string.mdl_videoCall_callLost))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);

// notificationId is a unique int for each notification that you must define
        notificationManager.notify(3245, builder.build());
    }

    /**
     * Telecom connection for one incoming call. It owns the ringer, the Firebase listeners and the
     * timeout handler. Each end path (answer, reject, disconnect) stops the ringer and finishes
     * the Firebase manager.
     */
    class CallConnection extends Connection {

        Context context;
        Bundle args;
        NotificationManager notificationManager;
        private Ringer ringer;
        FirebaseManager firebaseManager;

        public CallConnection(Context context, Bundle extras) {
            super();
            this.context = context;
            this.args = extras;
            ringer = Ringer.getInstance(context);
        }

        /**
         * Timer that rejects the call after 45 seconds. It is created only on the notification
         * path, which is why cancelCallback checks it for null.
         */
        Handler vibrateSoundHandler;
        Runnable vibrateSoundRunn;

        @Override
        public void onShowIncomingCallUi() {
            // The ringer starts before either UI path, so it sounds both with the in-app screen
            // and with the notification.
            if (ringer != null) {
                ringer.ring();
            }


            // When a MiDoctor instance exists with ionicActivity set, the call screen opens there.
            // In that case none of the notification, Firebase listeners or timeout below are set
            // up.
            if (MiDoctor.getInstance() != null && MiDoctor.getInstance().ionicActivity) {
                MiDoctor.getInstance().launchInCommingCall(args);
            } else {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                String channelId = "co.com.quasato.midoctorlibrary".concat("_call_notification_id");
                String channelName = "co.com.quasato.midoctorlibrary".concat("_call_notification_name");

                //the type of notification being created is Notification.CATEGORY_CALL
                if (notificationManager.getNotificationChannel(channelId) == null) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // Caller name and photo URL stay empty strings when the extras lack them.
                String nombre = "";

                if (args.containsKey("REMOTE_USERNAME")) {
                    nombre = args.getString("REMOTE_USERNAME");
                }
                String foto = "";
                if (args.containsKey("FOTO")) {
                    foto = args.getString("FOTO");
                }

                // Three consecutive request codes keep the three PendingIntents distinct. Intents
                // that differ only in extras would otherwise collapse into one, and
                // FLAG_UPDATE_CURRENT would overwrite their extras. Example: no = 523417 gives
                // 523416 for opening, 523417 for answer and 523418 for reject. no ranges from
                // 100000 to 1000000.
                SecureRandom number = new SecureRandom();
                int no = number.nextInt(900001) + 100000;
                int noIncomingCall = no - 1;
                int noAnswer = no;
                int noReject = no + 1;

                // Tapping the notification body, or its full-screen launch, sends openIncomingCall
                // to CallResultService, which opens the call screen without answering.
                Intent incomingCallIntent = new Intent(context, CallResultService.class).putExtras(args).putExtra("openIncomingCall", true);
                PendingIntent incomingCallPending = PendingIntent.getService(context, noIncomingCall, incomingCallIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent answerIntent = new Intent(context, CallResultService.class).putExtras(args).putExtra("setState", "answer");
                PendingIntent answerPending = PendingIntent.getService(context, noAnswer, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent rejectIntent = new Intent(context, CallResultService.class).putExtras(args).putExtra("setState", "reject");
                PendingIntent rejectPending = PendingIntent.getService(context, noReject, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Default large icon, shown until a remote photo, if any, has loaded.
                Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.mdl_user_icon_not);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

                // Strings come from the outer service's mContext, which was set when this
                // connection was created.
                builder.setContentTitle(CallConnectionService.this.mContext.getString(R.string.mdl_incomingCall_android_10))
                        .setContentText(nombre)
                        .setLargeIcon(image)
                        .setSmallIcon(R.mipmap.noti_icon)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .addAction(R.drawable.mdl_answer, CallConnectionService.this.mContext.getString(R.string.mdl_incomingCall_android_10_answer), answerPending)
                        .addAction(R.drawable.mdl_reject, CallConnectionService.this.mContext.getString(R.string.mdl_incomingCall_android_10_reject), rejectPending)
                        .setContentIntent(incomingCallPending)
                        .setFullScreenIntent(incomingCallPending, true)
                        .setAutoCancel(true)
                        .setOngoing(true);

                // A new random notification id in 10000..100000 is stored statically so
                // CallResultService cancels this exact notification. callNotificationId freezes
                // the value for the callbacks below, even if a later call replaces the static one.
                setIdNotification(number.nextInt(90001) + 10000);
                final int callNotificationId = getIdNotification();
                final NotificationCompat.Builder builderFinal = builder;

                // When the caller photo arrives, the same builder is posted again under the same
                // id, so the notification updates in place. A failed load leaves the default icon.
                Target mTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        builderFinal.setLargeIcon(bitmap);
                        NotificationManager notificationManager = (NotificationManager)
                                getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(callNotificationId, builderFinal.build());
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };

                // The photo is requested only for a non-empty URL.
                if (foto != null && !foto.equals(""))
                    Picasso.get().load(foto).placeholder(R.drawable.mdl_user_icon).into(mTarget);

                // Posted at once with the default icon. The asynchronous Picasso load above may
                // update it later.
                Notification notification = builder.build();
                notificationManager.notify(getIdNotification(), notification);

                // Listens for the other side's splash flag. A value of 1 while clickConectar is
                // still false removes the notification and rejects the call here.
                firebaseManager = new FirebaseManager(args, getApplicationContext());
                firebaseManager.getSplashInPatient(new OnFirebaseValue<Integer>() {
                    @Override
                    public void onResponse(Integer data) {
                        if (data != null && data == 1) {
                            //El otro usuario acepto rapido y ya va pasando el splash y/o conectando
                            if (clickConectar == false) {
                                //Se pinso la llamado rechaza y cierra todo
                                NotificationManager notificationManager = (NotificationManager)
                                        getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(callNotificationId);

                                CallConnection.this.onReject();
                            }
                        }
                    }
                });
                // Watches the videocall record. statusCall is an ordinal index into StatusCall and
                // is read only when the record's estado is Succesful.
                firebaseManager.getVideoCall(new OnFirebaseValue<VideoCall>() {
                    @Override
                    public void onResponse(VideoCall data) {
                        if (data != null) {
                            if (data.getEstado() == BasePojo.States.Succesful) {
                                VideoCall.StatusCall call = VideoCall.StatusCall.values()[data.getStatusCall()];
                                switch (call) {
                                    // Only this case also posts the lost-call notice. Both cases
                                    // report the end with isVencio false.
                                    case Sin_Respuesta:

                                        //se pierde la llamada cerrar y avisar
                                        notificationManager.cancel(callNotificationId);

                                        CallConnection.this.onReject();

                                        sendJSONIonic(false);
                                        createNotification();

                                        break;
                                    case Error:
                                        //se pierde la llamada cerrar
                                        notificationManager.cancel(callNotificationId);

                                        CallConnection.this.onReject();

                                        sendJSONIonic(false);
                                        break;
                                    default:
                                        break;
                                }
                            }

                        }
                    }
                });

                // The Handler binds to the looper of the thread running this callback. After 45000
                // ms with no answer or reject, the runnable clears the notification, rejects the
                // call and reports the end with isVencio true.
                vibrateSoundHandler = new Handler();

                vibrateSoundRunn = new Runnable() {
                    @Override
                    public void run() {

                        NotificationManager notificationManager = (NotificationManager)
                                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(callNotificationId);
                        CallConnection.this.onReject();

                        sendJSONIonic(true);
                    }
                };

                vibrateSoundHandler.postDelayed(vibrateSoundRunn, 45000);
            }
        }

        /**
         * Removes the pending timeout. onAnswer and onReject call it so a finished call is not
         * rejected again once 45 seconds pass.
         */
        public void cancelCallback() {
            if (vibrateSoundHandler != null) {
                vibrateSoundHandler.removeCallbacks(vibrateSoundRunn);
            }
        }

        @Override
        public void onCallAudioStateChanged(CallAudioState state) {
            super.onCallAudioStateChanged(state);
        }

        @Override
        public void onHold() {
            super.onHold();
        }

        @Override
        public void onUnhold() {
            super.onUnhold();
        }

        @Override
        public void onAnswer() {
            super.onAnswer();

            // Setting the flag before anything else stops the splash listener from rejecting an
            // accepted call. cancelCallback then stops the timeout before the connection goes
            // active.
            CallConnectionService.clickConectar = true;
            if (ringer != null) {
                ringer.stop();
            }

            if (firebaseManager != null)
                firebaseManager.finish();


            cancelCallback();
            setActive();
        }

        @Override
        public void onReject() {
            // Reached from the system, the Firebase listeners, the timeout and CallResultService.
            // It ends with the REJECTED cause and destroys the connection.
            super.onReject();

            if (ringer != null) {
                ringer.stop();
            }

            if (firebaseManager != null)
                firebaseManager.finish();

            cancelCallback();
            setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
            destroy();
        }

        @Override
        public void onDisconnect() {
            // Local hang-up: the disconnect cause is LOCAL rather than REJECTED before the
            // connection is destroyed.
            super.onDisconnect();

            if (ringer != null) {
                ringer.stop();
            }

            if (firebaseManager != null)
                firebaseManager.finish();

            setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            destroy();
        }
    }

    /**
     * Starts the launch activity of the package named by mdl_package_main. Nothing happens when
     * that package has no launch intent, and start failures are only logged.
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


    /**
     * Builds the call-ended JSON once the local user's role is known. For Roles.USUARIO the remote
     * id is the doctor and the local user the patient; for any other role the two swap. Example:
     * local u1, remote u2, role USUARIO gives idDoctor u2 and idPatient u1.
     */
    public void sendJSONIonic(boolean isVencio) {
        ApiFirebaseManager apiFirebaseManager = new ApiFirebaseManager(FirebaseDatabase.getInstance(FirebaseApp.getInstance()));
        apiFirebaseManager.getUseRol(mUserID, new co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue<Roles>() {
            @Override
            public void onResponse(Roles data) {
                if (sendedJsonIonic == false) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("idVideoCall", mArgs.getString("VIDEOLLAMADA_ID"));

                        if (data == Roles.USUARIO) {
                            json.put("idDoctor", mArgs.getString("USER_REMOTE_ID"));
                            json.put("idPatient", mUserID);
                        } else {
                            json.put("idDoctor", mUserID);
                            json.put("idPatient", mArgs.getString("USER_REMOTE_ID"));
                        }

                        json.put("typeService", 1);
                        // Agreement id and category are added only when IS_CONVENIO is true.
                        // typeService is always 1 here.
                        if (mArgs.getBoolean("IS_CONVENIO", false)) {
                            json.put("idAgreement", mArgs.getString("CONVENIO_ID"));
                            json.put("idCategory", mArgs.getString("CONVENIO_CAT"));
                        }

                        // Only the timeout runnable passes true, which adds callEndByPatient 4.
                        if (isVencio) {
                            json.put("callEndByPatient", 4);
                        }

                        // The JSON goes to a live MiDoctor instance. With no instance, it is
                        // stored in the static MiDoctor.endCallJSON before the host app is
                        // launched.
                        if (MiDoctor.getInstance() != null)
                            MiDoctor.getInstance().endCall(json);
                        else {
                            MiDoctor.endCallJSON = json;
                            openApp();
                        }

                    } catch (Exception e) {
                    }

                    // The flag is set even when building or delivering the JSON threw, so a failed
                    // attempt is not repeated.
                    sendedJsonIonic = true;
                }
            }
        });
    }
}
