/*
 * Connects a video-call chat to Firebase Realtime Database. The constructor reads the user, remote
 * user, role, call and agreement ids from a Bundle and builds the message paths from them. getChat
 * attaches a child listener to this user's message path, turns each snapshot into a ChatInfo
 * marked Succesful and passes it to the callback. getKeyShared reads the call's shared key once,
 * decrypts it with the device's personal key and loads it into a CipherCall. finish removes the
 * listener that getChat stored, so it only has an effect after getChat has run.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.chatplg.data.managers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.security.Crypto;
import co.com.quasato.midoctorlibrary.classes.security.CryptoException;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.data.CipherCall;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.data.models.BasePojo;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.data.models.ChatInfo;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.util.OnFirebaseChild;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.util.Roles;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseManager {
    private static String TAG = FirebaseManager.class.getSimpleName();
    private Context mContext;
    private FirebaseDatabase database;
    private DatabaseReference chatRef;
    private ChildEventListener chatEventListener;
    private DatabaseReference chatTargetRef;
    private Boolean isConvenio = false;
    private String convenioID;
    private String userID;
    private String remoteUserID;
    private Roles userRol;
    private String videoCallID;
    private String firebaseChatURL;
    private String firebaseChatRemoteURL;

    public FirebaseManager(Bundle mArgs, Context context) {
        mContext = context;
        // A missing value defaults to "", and the literal "null" counts as absent too. Only a real
        // id switches to the business path.
        convenioID = mArgs.getString("CONVENIO_ID", "");
        if (!convenioID.equals("null") && !convenioID.equals("")) {
            isConvenio = true;
        }
        userID = mArgs.getString("FIREBASE_USERID");
        mArgs.getBoolean("IS_FAMILIAR");
        remoteUserID = mArgs.getString("USER_REMOTE_ID");
        // USER_ROLE is used as an ordinal into Roles.values(). A missing key gives 0, so the first
        // constant. A number past the last constant throws ArrayIndexOutOfBoundsException.
        userRol = Roles.values()[mArgs.getInt("USER_ROLE")];
        videoCallID = mArgs.getString("VIDEOLLAMADA_ID");
        // Must run after the ids, role and isConvenio are set above, since the paths are built
        // from them.
        constructStrings();
        database = FirebaseDatabase.getInstance();
    }

    private void constructStrings() {
        // The role names are swapped for the remote path, so each side's path mirrors the other's.
        String thisRol = mContext.getString(userRol == Roles.Usuario ? R.string.mdl_nameRolUsuario
                : R.string.mdl_nameRolEspecialista);
        String remoteRol = mContext.getString(userRol == Roles.Usuario ? R.string.mdl_nameRolEspecialista
                : R.string.mdl_nameRolUsuario);
        String urlPathFirebase = isConvenio ? mContext.getString(R.string.firebaseChatVideoCallBusiness) : mContext.getString(R.string.firebaseChatVideoCall);
        if (isConvenio) {
            firebaseChatURL = String.format("%s/%s/%s/%s/%s/messages/%s", urlPathFirebase, thisRol, userID, convenioID, remoteUserID, videoCallID);
            firebaseChatRemoteURL = String.format("%s/%s/%s/%s/%s/messages/%s", urlPathFirebase, remoteRol, remoteUserID, convenioID, userID, videoCallID);
        } else {
            // Example with no agreement: user "u1", remote "d2", call "v9" gives
            // base/thisRol/u1/d2/messages/v9. With an agreement, convenioID goes in right after
            // the first user id.
            firebaseChatURL = String.format("%s/%s/%s/%s/messages/%s", urlPathFirebase, thisRol, userID, remoteUserID, videoCallID);
            firebaseChatRemoteURL = String.format("%s/%s/%s/%s/messages/%s", urlPathFirebase, remoteRol, remoteUserID, userID, videoCallID);
        }
        Log.i(TAG, "constructStrings: " + firebaseChatURL);
    }

    public void getChat(OnFirebaseChild<ChatInfo> callBack) {
        Log.e(TAG, "getChat: -------______---------- " + firebaseChatURL);
        // Listens only to this user's own message path.
        chatRef = database.getReference(firebaseChatURL);

        chatEventListener = new ChildEventListener() {
            //Para consultar mensajes
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {

                // Snapshots that are missing or do not map to ChatInfo are skipped without any
                // callback.
                if (dataSnapshot.exists()) {
                    ChatInfo chatMessage = dataSnapshot.getValue(ChatInfo.class);
                    if (chatMessage != null) {
                        // The snapshot key is copied so callers can match later changes and
                        // removals to messages they already hold.
                        chatMessage.setKey(dataSnapshot.getKey());
                        chatMessage.setEstado(BasePojo.States.Succesful);
                        callBack.onChildAdded(chatMessage);
                    }
                }
            }

            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                if (dataSnapshot.exists()) {
                    ChatInfo chatMessage = dataSnapshot.getValue(ChatInfo.class);
                    if (chatMessage != null) {
                        chatMessage.setKey(dataSnapshot.getKey());
                        chatMessage.setEstado(BasePojo.States.Succesful);
                        callBack.onChildChanged(chatMessage);
                    }
                }
            }

            public void onChildRemoved(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    ChatInfo chatMessage = dataSnapshot.getValue(ChatInfo.class);
                    if (chatMessage != null) {
                        chatMessage.setKey(dataSnapshot.getKey());
                        chatMessage.setEstado(BasePojo.States.Succesful);
                        callBack.onChildRemoved(chatMessage);
                    }
                }
            }

            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
                if (dataSnapshot.exists()) {
                    ChatInfo chatMessage = dataSnapshot.getValue(ChatInfo.class);
                    if (chatMessage != null) {
                        chatMessage.setEstado(BasePojo.States.Succesful);
                        callBack.onChildMoved(chatMessage);
                    }
                }

            }

            public void onCancelled(DatabaseError databaseError) {
                // On cancel, the callback gets an empty ChatInfo marked Error through onError,
                // with no key set.
                ChatInfo chatMessage = new ChatInfo();
                chatMessage.setEstado(BasePojo.States.Error);
                callBack.onError(chatMessage);
            }
        };

        chatRef.addChildEventListener(chatEventListener);
    }

    public void getKeyShared(co.com.quasato.midoctorlibrary.classes.chat.model.Roles rol, String id_user, String id_chat,
                             String id_convenio, final CipherCall cipherCall,
                             final OnFirebaseValue callBack) {
        // Uses the Roles enum from the chat model package, not the one used for userRol. USUARIO
        // maps to "patient" and every other role to "doctor".
        final String rolName = ((rol == co.com.quasato.midoctorlibrary.classes.chat.model.Roles.USUARIO ? "patient" : "doctor"));

        String firebaseKeyURL = String.format("chatsVideoCall/%s/%s/%s/key", rolName, id_user, id_chat);

        // id_convenio must not be null. An empty string keeps the plain path, and any other value
        // switches to chatsVideoCallBA with the agreement id before the chat id.
        if (!id_convenio.equals("")) {
            firebaseKeyURL = String.format("chatsVideoCallBA/%s/%s/%s/%s/key", rolName, id_user, id_convenio, id_chat);
        }
        Log.d(TAG, "getKeyShared: " + firebaseKeyURL);
        // Reads the value only once; later changes to the key are not seen.
        database.getReference(firebaseKeyURL).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "onDataChange: Key: " + dataSnapshot);
                String data = dataSnapshot.getValue(String.class);
                String decryptedData;
                try {
                    // The stored value is decrypted with the personal key found through the
                    // package name. A CryptoException reports false and leaves cipherCall
                    // unchanged.
                    decryptedData = Crypto.decryptAsymmetric(data, Crypto.getPersonalKey(mContext.getPackageName()));
                } catch (CryptoException ex) {
                    callBack.onResponse(false);
                    return;
                }
                JSONObject dataDecoded;
                try {
                    // The decrypted text must be JSON with string fields "key" and "iv". If either
                    // is missing, a JSONException reports false. Only a full parse loads the key
                    // and reports true.
                    dataDecoded = new JSONObject(decryptedData);
                    cipherCall.setKey(dataDecoded.getString("key"), dataDecoded.getString("iv"));
                    callBack.onResponse(true);
                } catch (JSONException e) {
                    callBack.onResponse(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: " + databaseError);
                callBack.onResponse(false);
            }
        });
    }

    public void finish() {
        try {
            // If getChat never ran, chatRef is null and the resulting exception is swallowed, so
            // calling finish early does nothing.
            chatRef.removeEventListener(chatEventListener);
        } catch (Exception e) {
        }
    }

}
