/*
 * Builds the Firebase Realtime Database paths for one video call from a launch Bundle, then reads,
 * writes and listens on them, reporting each result through an OnFirebaseValue callback. The
 * constructor reads the IDs and role, and constructStrings derives a local and a remote call path.
 * getVideoCall, checkBilling and setNetworkStatus work on those paths, while the convenio,
 * especialista and splash methods build their own paths. getVideoCall, getSplashInPatient and
 * testConnection attach persistent listeners and keep each reference/listener pair in fields so
 * that finish can detach them. Single reads detach themselves after one answer.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.managers;

import android.content.Context;
import android.os.Bundle;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.models.pojo.BasePojo;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.models.pojo.Especialista;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.models.pojo.VideoCall;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.Roles;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

public class FirebaseManager {

    //region Propiedades.
    private FirebaseDatabase database;

    private String userID;
    /**
     * Read from the Bundle once; together with userID, remoteUserID and convenioID it forms the
     * last segments of every call path.
     */
    private String videoCallID;

    /**
     * Path of this call under the local user's role node; videoCallRemoteURL is the same call
     * under the other party's role node. Both are set only by constructStrings.
     */
    private String videoCallURL;
    private String videoCallRemoteURL;

    /**
     * Kept with its reference so finish can remove exactly this listener.
     */
    private ValueEventListener videoCallEventListener;
    private DatabaseReference videoCallRef;

    private ValueEventListener connectedListener;
    private DatabaseReference connectedRef;

    /**
     * True only when CONVENIO_ID is neither empty nor the text "null"; it switches the paths to
     * the business root and adds the convenioID segment.
     */
    private Boolean isConvenio = false;
    private String convenioID;
    private Boolean isFamily = false;
    private String familyId;

    private String remoteUserID;

    private Context mContext;
    /**
     * Decides which role name is local and which is remote in constructStrings, and which side's
     * node checkBilling and setNetworkStatus write to.
     */
    private Roles userRol;

    private ValueEventListener splashInPatientEvent;
    private DatabaseReference splashInPatientRef;

    private static String TAG = FirebaseManager.class.getSimpleName();
    //endregion

    //region Constructores.
    public FirebaseManager(Bundle state, Context context) {
        mContext = context;
        // The default keeps convenioID non-null when the key is missing, so the equals checks
        // below cannot throw. The literal "null" check covers a null passed in as text.
        convenioID = state.getString("CONVENIO_ID", "");
        if (!convenioID.equals("null") && !convenioID.equals("")) {
            isConvenio = true;
        }
        isFamily = state.getBoolean("IS_FAMILIAR", false);
        if (isFamily) {
            familyId = state.getString("FAMILIAR_ID", "");
        }
        userID = state.getString("FIREBASE_USERID");
        remoteUserID = state.getString("USER_REMOTE_ID");
        // USER_ROLE holds an ordinal into Roles.values(). A missing key reads as 0, the first
        // constant, and an out-of-range number throws ArrayIndexOutOfBoundsException.
        userRol = Roles.values()[state.getInt("USER_ROLE")];
        videoCallID = state.getString("VIDEOLLAMADA_ID");
        // Must run after every ID and the role are read, because it concatenates them into the two
        // call paths.
        constructStrings();
        // Start firebase.
        database = FirebaseDatabase.getInstance();
    }
    //endregion

    //region API de clase.
    public void getVideoCall(final OnFirebaseValue<VideoCall> callBack) {
        // Stays attached until finish. Each change sends a VideoCall marked Succesful, a missing
        // node or a null mapping sends nothing, and a cancellation sends an empty VideoCall marked
        // Error.
        videoCallRef = database.getReference(videoCallURL);
        videoCallEventListener = new ValueEventListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    VideoCall model = dataSnapshot.getValue(VideoCall.class);
                    if (model != null) {
                        model.setEstado(BasePojo.States.Succesful);
                        callBack.onResponse(model);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                VideoCall videoCall = new VideoCall();
                videoCall.setEstado(BasePojo.States.Error);
                callBack.onResponse(videoCall);
            }
        };

        videoCallRef.addValueEventListener(videoCallEventListener);
    }

    public void checkBilling(final OnFirebaseValue<Boolean> callBack) {
        // A Usuario writes under its own path; any other role writes under the remote path, whose
        // role segment is then the Usuario name. In both cases the flag lands under the
        // Usuario-role branch.
        String url = userRol == Roles.Usuario ? videoCallURL : videoCallRemoteURL;
        //region Chequeo de facturación.
        DatabaseReference citaChequeoRef = database.getReference(String.format("%s/%s", url, mContext.getString(R.string.mdl_firebaseVideoCallCheckBilling)));
        // Writes 1 and answers only after the server acknowledges: true on success, false when the
        // write fails.
        citaChequeoRef.setValue(1, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference databaseReference) {

                if (error != null) {
                    callBack.onResponse(false);
                } else {
                    callBack.onResponse(true);
                }
            }
        });
        //endregion
    }

    public void getConvenioFoto(final OnFirebaseValue<String> callback, String convenioId, boolean needSmallFoto) {
        // Picks the logo child or, for the small picture, logo_sf. For example, convenioId "7"
        // with needSmallFoto reads "<convenio data>/7/logo_sf". A missing node sends no callback.
        String url = String.format("%s/%s/logo", mContext.getString(R.string.mdl_firebaseConvenioData), convenioId);
        if (needSmallFoto) {
            url = String.format("%s/%s/logo_sf", mContext.getString(R.string.mdl_firebaseConvenioData), convenioId);
        }
        DatabaseReference refConvenio = database.getReference(url);
        refConvenio.addListenerForSingleValueEvent(new ValueEventListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    String foto = dataSnapshot.getValue(String.class);
                    callback.onResponse(foto);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onResponse("");
            }
        });
    }

    public void getConvenioShowBalance(final OnFirebaseValue<Boolean> callback, String convenioId, String categoryId) {
        String url = String.format("%s/%s/categories/%s/showPatientBalance", mContext.getString(R.string.mdl_firebaseConvenioData), convenioId, categoryId);

        DatabaseReference refConvenio = database.getReference(url);
        refConvenio.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {

                    try{
                        // Only a stored 1 gives true, and any other number gives false. A value
                        // that maps to a null Integer throws on unboxing, and the catch turns that
                        // into false.
                        boolean showBalance = dataSnapshot.getValue(Integer.class) == 1;
                        callback.onResponse(showBalance);
                    }catch (NullPointerException e){
                        callback.onResponse(false);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onResponse(false);
            }
        });
    }

    public void getEspecialista(final OnFirebaseValue<Especialista> callback, String especialistaId) {
        // Single read; the success and error handling match getVideoCall, so a missing
        // especialista sends no callback.
        String url = String.format("%s/%s", mContext.getString(R.string.mdl_firebaseEspecialistaData), especialistaId);
        DatabaseReference refEspecialista = database.getReference(url);
        refEspecialista.addListenerForSingleValueEvent(new ValueEventListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Especialista model = dataSnapshot.getValue(Especialista.class);
                    if (model != null) {
                        model.setEstado(BasePojo.States.Succesful);
                        callback.onResponse(model);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Especialista modelError = new Especialista();
                modelError.setEstado(BasePojo.States.Error);
                callback.onResponse(modelError);
            }
        });
    }

    public void setNetworkStatus(int status) {
        // The child name follows the local role, so each party only overwrites its own status
        // field.
        String childVideoCall = userRol == Roles.Especialista ? mContext.getString(R.string.mdl_firebaseNetworkStatusEspecialista) : mContext.getString(R.string.mdl_firebaseNetworkStatusUsuario);

        // The same status goes under both the local and the remote call path so that either
        // party's node shows it. Both writes are fire-and-forget.
        database.getReference().child(String.format("%s/%s", videoCallURL, childVideoCall)).setValue(status);
        database.getReference().child(String.format("%s/%s", videoCallRemoteURL, childVideoCall)).setValue(status);
    }

    public void getSplashInPatient(final OnFirebaseValue<Integer> callback) {

        // Watches the doctor-side flag keyed by remoteUserID. Every change sends the stored
        // Integer, or null once the node is absent; a cancellation sends nothing.
        String url = String.format("videoCallBusinessAgreements/%s/%s/%s/%s/splashInPatient", "doctor", remoteUserID, convenioID, videoCallID);

        splashInPatientRef = database.getReference().child(url);
        splashInPatientEvent = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {
                    callback.onResponse(dataSnapshot.getValue(Integer.class));

                } else {
                    callback.onResponse(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        splashInPatientRef.addValueEventListener(splashInPatientEvent);
    }

    public void setSplashPatient(final OnFirebaseValue<Boolean> callback) {
        // The doctor path is keyed by remoteUserID and the patient path by userID, and both share
        // convenioID and videoCallID.
        String doctorUrl = String.format("videoCallBusinessAgreements/%s/%s/%s/%s/splashInPatient", "doctor", remoteUserID, convenioID, videoCallID);
        String patientUrl = String.format("videoCallBusinessAgreements/%s/%s/%s/%s/splashInPatient", "patient", userID, convenioID, videoCallID);
        DatabaseReference refDoctor = database.getReference().child(doctorUrl);

        // Only the doctor flag goes through the transaction, and only its outcome reaches the
        // callback. The patient flag is written unconditionally without waiting for it.
        transactionSplash(refDoctor, callback);
        database.getReference().child(patientUrl).setValue(1);
    }

    private void transactionSplash(DatabaseReference rootRef, final OnFirebaseValue<Boolean> callback) {
        rootRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {

                // doTransaction may run more than once, first against the locally cached value and
                // then again on retry, so only onComplete answers the callback.
                Integer value = mutableData.getValue(Integer.class);
                // An existing 1 aborts, so the callback gets false. A null or any other value is
                // set to 1 and committed, so only the first setter gets true.
                if (value != null) {
                    if (value == 1) {
                        return Transaction.abort();
                    }
                }
                mutableData.setValue(1);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                // b is the committed flag. It is false on abort and also when the transaction
                // fails with an error.
                callback.onResponse(b);
            }
        });
    }

    //region Cleanup.
    public void finish() {
        // Each pair is non-null only if its start method ran, so finish can be called whether or
        // not a given listener was attached.
        if (videoCallRef != null) {
            videoCallRef.removeEventListener(videoCallEventListener);
        }
        if (connectedRef != null) {
            connectedRef.removeEventListener(connectedListener);
        }
        if (splashInPatientRef != null) {
            splashInPatientRef.removeEventListener(splashInPatientEvent);
        }
    }

    public void testConnection(final OnFirebaseValue<Boolean> callBack) {
        // .info/connected is the client's own connection state rather than stored data, and the
        // listener fires again on every connect and disconnect.
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boolean connected = dataSnapshot.getValue(Boolean.class);
                callBack.onResponse(connected);
                if (connected) {
                    System.out.println("connection connected");
                } else {
                    System.out.println("connection not connected");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("connection Listener was cancelled");
            }
        };
        connectedRef.addValueEventListener(connectedListener);
    }

    //endregion

    //endregion

    //region Metodos de clase.
    private void constructStrings() {
        // Usuario gives local = Usuario name and remote = Especialista name; every other role gets
        // the reverse.
        String rolUser = mContext.getString(userRol == Roles.Usuario ? R.string.mdl_nameRolUsuario : R.string.mdl_nameRolEspecialista);
        String rolRemote = mContext.getString(userRol == Roles.Usuario ? R.string.mdl_nameRolEspecialista : R.string.mdl_nameRolUsuario);
        String userID_ = userID;
        if (userRol == Roles.Usuario && isFamily) {
        }
        // The business root is used only for convenio calls.
        String refVideoCall = isConvenio ? mContext.getString(R.string.mdl_firebaseVideoCallBusiness) : mContext.getString(R.string.mdl_firebaseVideoCall);
        if (isConvenio) {
            // For example, convenio "C1" and call "V9" give "<business root>/<local
            // role>/<userID>/C1/V9". The remote path swaps in the remote role and remoteUserID,
            // and the non-convenio paths below drop the convenio segment.
            videoCallURL = String.format("%s/%s/%s/%s/%s", refVideoCall, rolUser, userID_, convenioID, videoCallID);
            videoCallRemoteURL = String.format("%s/%s/%s/%s/%s", refVideoCall, rolRemote, remoteUserID, convenioID, videoCallID);
        } else {
            videoCallURL = String.format("%s/%s/%s/%s", refVideoCall, rolUser, userID_, videoCallID);
            videoCallRemoteURL = String.format("%s/%s/%s/%s", refVideoCall, rolRemote, remoteUserID, videoCallID);
        }
    }
    //endregion
}
