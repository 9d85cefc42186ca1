/*
 * Drives the incoming video-call screen. start reads the call's Bundle, starts ringing, refreshes
 * the Firebase token, fills the view and listens to the call record, with a 45-second timer that
 * hangs up on its own. Answering or hanging up waits for a token; answering then writes the
 * patient splash in Firebase, and hanging up posts a noAnswer request. Status changes read from
 * Firebase decide the outcome: Contestada opens the call screen, while Error, Rechazada and
 * Sin_Respuesta stop the ringing, report the end once through MiDoctor and close the view. start
 * must run before the other methods, because it creates the ringer, the handler and the managers
 * they use.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.incomingcall;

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
import co.com.quasato.midoctorlibrary.classes.chat.model.Roles;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.call.CallPT;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.call.CallVW;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.managers.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.managers.VolleyManager;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.models.pojo.BasePojo;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.models.pojo.VideoCall;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.CallConnectionService;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.FirebaseAuthHelper;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.OnTokenComplete;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.Ringer;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomingCallPT implements IncomingCallCT.Presenter {


    private String TAG = IncomingCallPT.class.getSimpleName();
    private Handler vibrateSoundHandler;
    private Runnable vibrateSoundRunn;
    private IncomingCallCT.View mView;
    private Bundle mArgs;
    private Context mContext;
    /**
     * Static, so it is shared by all instances and can be read through getCallActive; start sets
     * it to true and finishView sets it to false.
     */
    private static Boolean callActive = false;
    private String mUserID;
    private String mUserRemoteID;
    private Ringer ringer;
    private FirebaseManager firebaseManager;

    private String convenioID;
    private String convenioCAT;
    private String familiarID;
    private String urlImagen;
    private String videoLlamadaID;
    private VideoCall videoCall;
    /**
     * status and code hold the noAnswer reply's status and, when the reply has one, its code;
     * until a reply arrives they keep their initial texts.
     */
    private String status ="state";
    private String code = "code";

    private String mToken;
    private Boolean isFamiliar = false;
    private Boolean isConvenio = false;
    /**
     * Set when the user answers or hangs up before a token exists, so that tokenComplete can
     * finish that action once the token arrives.
     */
    private Boolean isWaitingToken = false;
    private Boolean haContestado = false;
    private Boolean haColgado = false;
    /**
     * A Contestada status opens the call screen only when this is true. It is set when the screen
     * comes from a notification or when the splash write succeeds; otherwise Contestada just
     * closes the view.
     */
    private boolean conectarLlamada = false;
    private OnTokenComplete tokenComplete;
    private VolleyManager volleyManager;
    /**
     * Once the user starts connecting, a splash value of 1 no longer closes the screen.
     */
    private boolean clickConectar = false;

    /**
     * Guards sendJSONIonic so the end-of-call data is sent at most once for each presenter.
     */
    private boolean sendedJsonIonic = false;
    private Roles userRol;
    private String channelID = "ChannelMiDoctor";
    private FirebaseAuthHelper firebaseAuthHelper;
    boolean fromNotification;



    public IncomingCallPT(IncomingCallCT.View view, Bundle args, Context context) {
        Log.e(TAG, "IncomingCallPT: -----------------------------------");
        mView = view;
        mArgs = args;
        mContext = context;

        // FirebaseAuthHelper calls this with each token. A token that differs from an earlier one
        // subscribes to the call record again. Every token goes to VolleyManager along with the
        // call data, and any answer or hang-up that was waiting for it is then carried out.
        tokenComplete = new OnTokenComplete() {
            @Override
            public void onComplete(String token, String userID) {
                Log.i(TAG, "onComplete: "+ videoLlamadaID + " token "+token + " userID "+ userID);
                // The first token, while mToken is still null, does not subscribe here, because
                // start subscribes on its own.
                if(mToken!=null && !mToken.equals(token)){
                    getFirebaseVideoCall();
                }
                mToken = token;

                if(isConvenio){
                    volleyManager.setData(videoLlamadaID, convenioID, convenioCAT, mUserID);
                }else{
                    volleyManager.setData(videoLlamadaID);
                }

                volleyManager.setToken(mToken);

                // Only one pending action runs, and answering wins if both flags are set.
                if(isWaitingToken){
                    if(haContestado){
                        conectarLlamada();
                    }else if(haColgado){
                        conectarColgar(false);
                    }
                }

            }
        };

    }

    public static Boolean getCallActive() {
        return callActive;
    }

    public static void setCallActive(boolean callActive) {
        IncomingCallPT.callActive = callActive;
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void onActivityResult(Intent data) {
        // The call screen gives no data; the results after the call need the call's ids, as
        // CallingPT hands them on.
        Intent result = data == null ? new Intent() : data;
        result.putExtra("idVideoCall", videoLlamadaID);
        // The ids are chosen by role: for a USUARIO the remote side is the doctor, and for any
        // other role the local user is the doctor.
        result.putExtra("idDoctor", userRol == Roles.USUARIO ? mUserRemoteID : mUserID);
        result.putExtra("idPatient", userRol == Roles.USUARIO ? mUserID : mUserRemoteID);
        result.putExtra("userRemoteName", mArgs.getString("REMOTE_USERNAME"));
        result.putExtra("isConvenio", isConvenio);
        if (isConvenio) {
            result.putExtra("idAgreement", convenioID);
            result.putExtra("idCategory", convenioCAT);
        }
        mView.sendResult(result);

        // The result goes to the view before the screen closes, and finishView also clears
        // callActive.
        finishView();
    }

    @Override
    public void start() {
        callActive = true;
        ringer = Ringer.getInstance(mContext);
        ringer.ring();
        fromNotification = mArgs.getBoolean("fromNotification", false);
        videoLlamadaID = mArgs.getString("VIDEOLLAMADA_ID");

        volleyManager = VolleyManager.getInstance(mContext);
        firebaseAuthHelper = new FirebaseAuthHelper(mContext,tokenComplete);
        mUserID = mArgs.getString("FIREBASE_USERID");
            // The token arrives later through tokenComplete; contestar and colgar wait for it
            // whenever mToken is still null.
            firebaseAuthHelper.refreshToken();


            firebaseManager = new FirebaseManager(mArgs, mContext);

            isConvenio = mArgs.getBoolean("IS_CONVENIO",false);

            userRol = MiDoctor.getInstance().getUserRol();

            if(isConvenio){
                convenioID = mArgs.getString("CONVENIO_ID");
                convenioCAT = mArgs.getString("CONVENIO_CAT");
                mView.setFotoConvenio(mArgs.getString("CONVENIO_FOTO_SF"));
                // The photo from the Bundle is shown first. Only when that photo is missing or
                // empty is it fetched from Firebase, and a null or empty answer leaves the view
                // unchanged.
                if(mArgs.getString("CONVENIO_FOTO_SF","").equals("")){
                    firebaseManager.getConvenioFoto(new OnFirebaseValue<String>() {
                        @Override
                        public void onResponse(String data) {
                            if(data!=null &&!data.equals("")){
                                mView.setFotoConvenio(data);
                            }
                        }
                    },convenioID,true);
                }

            }
            mUserRemoteID = mArgs.getString("USER_REMOTE_ID");
            isFamiliar = mArgs.getBoolean("IS_FAMILIAR", false);
            // Photos of the patient or family member are set only for the USUARIO role.
            if(userRol==Roles.USUARIO){
                if(isFamiliar){
                    familiarID = mArgs.getString("FAMILIAR_ID");
                    mView.setFotoUser(mArgs.getString("FAMILIAR_FOTO"));

                }else{
                    mView.setFotoUser(mArgs.getString("FOTO"));
                }
            }
            String name = mArgs.getString("REMOTE_USERNAME");
            // REMOTE_USERNAME must be present. split with limit 2 keeps the first word for
            // display, so "Ana Maria Perez" is shown as "Dr(a) Ana".
            String nombreCorto[] = name.split(" ",2);

            mView.setUserName(String.format("Dr(a) %s",nombreCorto[0]));
            try{
                mArgs.putString("REMOTE_USERNAME",name);
            }catch (Exception e){
                Log.e(TAG, "start: NO NAME");
            }

            // Hang up automatically if the call is not answered in time
            vibrateSoundHandler = new Handler();
            vibrateSoundRunn = new Runnable() {
                @Override
                public void run() {
                    ringer.stop();
                    // Passing true marks the end as a timeout, so sendJSONIonic adds
                    // callEndByPatient 4.
                    conectarColgar(true);

                    finishView();
                }
            };
            // This is 45 seconds. stopRingging removes the runnable, so answering, hanging up or
            // an ending status seen before then cancels the automatic hang-up.
            vibrateSoundHandler.postDelayed(vibrateSoundRunn,45000);
            getFirebaseVideoCall();

            // When the screen comes from a notification, the answer is taken as already given: the
            // answer control is hidden and Contestada opens the call directly. Otherwise the
            // splash value is watched instead.
            if(fromNotification){
                conectarLlamada=true;
                mView.setMensajeEstado(mContext.getString(R.string.mdl_videocall_wait_please));
                mView.hideAnswer();

            }else{
                getSplashInPatient();
            }

    }

    /**
     * Closes the screen when the splash value reads 1 and the user has not started connecting;
     * null and any other value are ignored.
     */
    private void getSplashInPatient() {
        firebaseManager.getSplashInPatient(new OnFirebaseValue<Integer>() {
            @Override
            public void onResponse(Integer data) {
                if(data!=null){
                    if(data==1){
                        if(!clickConectar) {
                            stopRingging();
                            finishView();
                        }
                    }
                }
            }
        });
    }

    /**
     * Keeps the last good record in videoCall. statusCallChanged runs for the first record and
     * afterwards only when statusCall differs from the previous one, so repeated updates with the
     * same status are not handled twice. Null records and records whose state is not Succesful are
     * only logged.
     */
    private void getFirebaseVideoCall() {
        firebaseManager.getVideoCall(new OnFirebaseValue<VideoCall>() {
            @Override
            public void onResponse(VideoCall data) {
                if (data!=null && data.getEstado()== BasePojo.States.Succesful) {
                    if(videoCall==null){
                        videoCall = data;
                        statusCallChanged(videoCall.getStatusCall());

                    }else{
                        if(!videoCall.getStatusCall().equals(data.getStatusCall())){
                            statusCallChanged(data.getStatusCall());
                        }
                        videoCall = data;
                    }
                } else {
                    Log.e(TAG, "onResponse: ERROR ON FIREBASE");
                }
            }
        });
    }

    /**
     * statusCall is an ordinal of VideoCall.StatusCall and must be between 0 and 5; for example, 3
     * becomes Rechazada. Timbrando has no case, so it takes no action.
     */
    private void statusCallChanged(Integer statusCall) {
        VideoCall.StatusCall estado = VideoCall.StatusCall.values()[statusCall];

        switch (estado) {
            case Contestada:
                llamadaContestada();
                break;
            case Error:
                stopRingging();
                sendJSONIonic(false);
                finishView();
                break;
            // A rejected call closes the screen here only when it was not hung up locally.
            case Rechazada:
                if(!haColgado) {
                    stopRingging();
                    sendJSONIonic(false);
                    finishView();
                }
                break;
            case Sin_Respuesta:
                stopRingging();
                sendJSONIonic(false);
                finishView();
                // Only Sin_Respuesta also posts a missed-call notification.
                createNotification();

                break;
        }
    }

    /**
     * Ringing stops in every case. The call screen opens only if connecting was accepted;
     * otherwise the view closes.
     */
    private void llamadaContestada() {
        stopRingging();
        if (conectarLlamada) {
                if(mArgs==null){
                    mView.showMensaje(mContext.getString(R.string.mdl_videoCall_errorAnswer),"Error");
                    return;
                }
            CallPT.setEnLlamada(true);
            // On Android versions above 9 (API 28), the telecom connection held by
            // CallConnectionService is also told that the call was answered.
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
                if(CallConnectionService.connection!=null){
                    CallConnectionService.connection.onAnswer();
                }

            }
                // The Firebase listeners are released before the hand-over. CallVW receives the
                // whole Bundle plus the current token, and it is started for result with request
                // code 1 from the view, which must be an Activity, so its result comes back
                // through onActivityResult.
                firebaseManager.finish();
                Intent i = new Intent(mContext, CallVW.class);

                i.putExtras(mArgs);
                i.putExtra("FIREBASE_TOKEN",mToken);

                ((Activity)mView).startActivityForResult(i,1);

            } else {
                finishView();
            }
    }

    @Override
    public void contestar() {
        haContestado = true;
        mView.deshabilitarBoton(IncomingCallVW.Botones.CONTESTAR);
        mView.setMensajeEstado(mContext.getString(R.string.mdl_videoCall_connectingCall));
        stopRingging();
        // Without a token the answer is deferred: isWaitingToken makes tokenComplete call
        // conectarLlamada, and a new token request starts only if none is already running.
        if(mToken==null){
            if(firebaseAuthHelper.isGettingToken())
            {
                isWaitingToken =true;
            }else{
                isWaitingToken =true;
                firebaseAuthHelper.getToken();
            }
        }else{
            conectarLlamada();
        }
    }

    /**
     * Marks the user as connecting, then writes the patient splash in Firebase. If the write
     * reports true, a later Contestada opens the call. If it reports false, the telecom connection
     * is rejected and the view closes. hideAnswer runs right away, without waiting for Firebase.
     */
    private void conectarLlamada() {

        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
            // On Android versions above 9, the service's static flag mirrors clickConectar.
            CallConnectionService.clickConectar=true;
        }

        clickConectar=true;





        firebaseManager.setSplashPatient(new OnFirebaseValue<Boolean>() {
            @Override
            public void onResponse(Boolean data) {
                if(data){
                    conectarLlamada=true;

                    if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
                        if(CallConnectionService.connection!=null){
                            CallConnectionService.connection.onAnswer();
                        }
                    }
                    mView.setMensajeEstado(mContext.getString(R.string.mdl_videocall_wait_please));
                }else{
                    if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
                        if(CallConnectionService.connection!=null){
                            CallConnectionService.connection.onReject();
                        }
                    }

                    stopRingging();
                    finishView();
                }
            }
        });

        mView.hideAnswer();


    }

    @Override
    public void colgar() {
        // haColgado also keeps a later Rechazada from closing the view again, and it makes
        // sendJSONIonic report callEndByPatient 2.
        haColgado = true;
        mView.deshabilitarBoton(IncomingCallVW.Botones.COLGAR);
        mView.setMensajeEstado(mContext.getString(R.string.mdl_videoCall_hangingCall));
        stopRingging();
        // The same token wait as in contestar applies, with tokenComplete then calling
        // conectarColgar(false).
        if(mToken==null){
            if(firebaseAuthHelper.isGettingToken())
            {
                isWaitingToken =true;
            }else{
                isWaitingToken =true;
                firebaseAuthHelper.getToken();
            }
        }else{
            conectarColgar(false);
        }
    }

    @Override
    public void clickColgar() {
        mView.showMessageEndCall();
    }

    /**
     * Posts to servicesHost/videoCall/noAnswer through VolleyManager, which already holds the call
     * data and token from tokenComplete. A host value H gives H/videoCall/noAnswer. Both success
     * and error close the view.
     */
    private void conectarColgar(boolean callEndByService) {
        String url = String.format("%s/%s/%s",mContext.getString(R.string.servicesHost),"videoCall","noAnswer");

        volleyManager.basicRequest(new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    status = response.getString("status");
                    if(response.has("code")){
                        code = response.getString("code");
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "onResponse: ",e.fillInStackTrace() );
                }

                finishView();
            }

            @Override
            public void onError(VolleyError error) {
                Log.e(TAG, "onError: Colgar ",error.fillInStackTrace() );
                finishView();
            }
        },url);
        // The end data is sent right away, without waiting for the HTTP reply.
        sendJSONIonic(callEndByService);

        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
            if(CallConnectionService.connection!=null){
                CallConnectionService.connection.onReject();
            }
        }


    }

    /**
     * Builds the end-of-call JSON once. It holds the call id, the doctor and patient ids by role,
     * typeService 1, and the agreement and category when isConvenio is set. It adds
     * callEndByPatient 4 for a timeout, 2 for a local hang-up, and leaves it out otherwise.
     */
    private void sendJSONIonic(boolean callEndByService) {

        if(!sendedJsonIonic){
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
                if(CallConnectionService.connection!=null){
                    CallConnectionService.connection.onReject();
                }
            }

            try{
                JSONObject data = new JSONObject();
                data.put("idVideoCall",videoLlamadaID);
                if(userRol==Roles.USUARIO){
                    data.put("idDoctor", mUserRemoteID);
                    data.put("idPatient",mUserID);
                }else{
                    data.put("idDoctor",mUserID);
                    data.put("idPatient",mUserRemoteID);
                }
                data.put("typeService",1);

                if(isConvenio){
                    data.put("idAgreement",convenioID);
                    data.put("idCategory",convenioCAT);
                }


                if(callEndByService){
                    data.put("callEndByPatient",4);
                }else if(haColgado){
                    data.put("callEndByPatient",2);
                }

                // Without a MiDoctor instance, the data is left in MiDoctor.endCallJSON instead of
                // being sent now.
                if(MiDoctor.getInstance()!=null){

                    MiDoctor.getInstance().endCall(data);
                }else{
                    MiDoctor.endCallJSON = data;
                }

            }catch (Exception e){}

            // The flag is set even when building the JSON threw, so no second attempt is made.
            sendedJsonIonic=true;

        }




    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "MiDoctorChannel";
            String description = "MiDoctor Channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Uses the same channelID as the builder in createNotification. Creating a channel
            // that already exists with the same settings changes nothing.
            NotificationChannel channel = new NotificationChannel(channelID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void createNotification(){
        createNotificationChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,channelID)
                .setSmallIcon(R.mipmap.noti_icon)
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(mContext.getString(R.string.mdl_videoCall_callLost))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        // With the fixed id 3245, a later missed call replaces the earlier notification instead of
        // adding a second one.
        notificationManager.notify(3245,builder.build());
    }


    private void checkError() {
    }

    /**
     * Cancels the 45-second timeout as well as the ringer; both exist only after start has run.
     */
    private void stopRingging() {
        cancelCallbacks();
        ringer.stop();
    }

    private void cancelCallbacks() {
        vibrateSoundHandler.removeCallbacks(vibrateSoundRunn);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {


    }

    /**
     * Releases the Firebase listeners; finishView does not do this.
     */
    @Override
    public void finish() {
        firebaseManager.finish();
    }


    @Override
    public void onCreate() {

    }

    /**
     * Clears the shared callActive flag before closing the view. More than one path can reach this
     * for the same call, for example a noAnswer reply arriving after the timeout.
     */
    private void finishView(){
        callActive = false;
        mView.finishView();
    }

    @Override
    public void setArgs(Bundle args) {
        // Only the Bundle is replaced; the values that start already copied into fields are not
        // read again.
        mArgs = args;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onDestroy() {
    }
}
