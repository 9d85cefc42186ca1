/*
 * Runs the chat panel of a video call: start reads call, user, family and agreement identifiers
 * from the argument bundle, configures the HTTP manager and the message list, then gets the
 * signed-in user's ID token to request the conversation key. The key response is decrypted with
 * the device's private key, and only after that key is set does the presenter subscribe to chat
 * messages. Incoming text is decrypted on arrival, while image and PDF messages pass through
 * downloadFile, the Download helper and returnDownload before their decrypted location is stored
 * on the list entry. Outgoing text, downscaled JPEG images and PDFs go through the HTTP manager,
 * and start must run first because it creates the managers, adapter and layout manager that the
 * other methods use.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.chatplg.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.chat.model.Roles;
import co.com.quasato.midoctorlibrary.classes.security.Crypto;
import co.com.quasato.midoctorlibrary.classes.security.CryptoException;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.adapter.ChatAdapter;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.data.CipherCall;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.data.managers.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.data.managers.VolleyManager;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.data.models.ChatInfo;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.util.Download;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.util.OnFirebaseChild;

import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one chat session; dataSet is the list shared by the adapter, the arrival
 * callback that appends to it and returnDownload, which updates entries in place.
 */
public class ChatPT implements ChatCT.Presenter{
    public static final String TAG = ChatPT.class.getSimpleName();
    private ChatCT.View mView;
    private Bundle mArgs;
    private Activity mActivity;
    private Context mContext;
    /**
     * Request code used to recognise the file picker's result in onActivityResult.
     */
    private final int PICK_FILE_REQUEST = 95;
    private ChatAdapter chatAdapter;
    private RecyclerView chatRecycler;
    /**
     * The same list instance is given to the adapter, so every change here must be followed by a
     * notify call for the view to show it.
     */
    private List<ChatInfo> dataSet = new ArrayList<>();
    private CipherCall cipherCall;
    private VolleyManager volleyManager;
    private LinearLayoutManager layoutManager;
    /**
     * The agreement and family fields default to empty strings, so the key and upload calls get
     * empty values when the IS_CONVENIO or IS_FAMILIAR flags are false.
     */
    private String videoCallID, userRemoteID, convenioID = "", convenioCAT ="", familyId = "", userId;
    Roles rol;
    /**
     * Created lazily on the first file that has no local copy and reused afterwards; a
     * getLastDownload value other than -1 is read as a download still running.
     */
    private Download download;
    /**
     * When false, file sending is refused and the view is asked to show its microphone message
     * instead.
     */
    private boolean statusMic = true;
    private FirebaseManager firebaseManager;

    /**
     * Only stores references; nothing is usable until start runs. The application context is used
     * for resources, files and the content resolver, and the activity is passed to the adapter and
     * Download.
     */
    public ChatPT(ChatCT.View mView, Bundle args, Activity activity, RecyclerView chatRecycler) {
        this.mView = mView;
        this.mArgs = args;
        this.mContext = activity.getApplicationContext();
        this.mActivity = activity;
        this.chatRecycler = chatRecycler;
    }

    @Override
    public void finish() {
        // The null check covers finish being called when start never ran or never reached the
        // manager's creation.
        if(firebaseManager != null) {
            firebaseManager.finish();
        }
    }

    @Override
    public void start() {
        //CREAR LA LLAVE CIFRADA
        cipherCall = new CipherCall(mContext);
        //OBTENER EL VIDEO CALL ID
        userRemoteID = mArgs.getString("USER_REMOTE_ID");//NECESARIO PARA SABER A QUIEN SE LE ESTA ENVIANDO LA LLAMADA
        videoCallID = mArgs.getString("VIDEOLLAMADA_ID");
        //INICIAR VOLLEY
        volleyManager = VolleyManager.getInstance(mContext, cipherCall);
        //USERID
        userId = mArgs.getString("FIREBASE_USERID");
        //SI ES FAMILIAR
        if(mArgs.getBoolean("IS_FAMILIAR", false)){
            familyId = mArgs.getString("FAMILIAR_ID");
        }
        //USER ROL
        if(MiDoctor.getInstance().getUserRol() != null){
            rol = MiDoctor.getInstance().getUserRol();
        }else{
            rol = Roles.USUARIO;
        }
        //SI ES CONVENIO
        if(mArgs.getBoolean("IS_CONVENIO", false)){
            convenioID = mArgs.getString("CONVENIO_ID");
            convenioCAT = mArgs.getString("CONVENIO_CAT");
            volleyManager.setData(videoCallID, convenioID, convenioCAT);
        }else {
            volleyManager.setData(videoCallID);
        }
        //INICIAR RECYCLER DEL CHAT
        layoutManager = new LinearLayoutManager(mContext);
        // Stacking from the end keeps the list anchored at the bottom, so the newest messages stay
        // visible.
        layoutManager.setStackFromEnd(true);
        chatRecycler.setLayoutManager(layoutManager);
        chatAdapter = new ChatAdapter(dataSet, mActivity, ChatPT.this);
        chatRecycler.setAdapter(chatAdapter);
        // Created here but not subscribed until the conversation key arrives in setCipherKey.
        firebaseManager = new FirebaseManager(mArgs, mContext);
        //OBTENER EL TOKEN DEL USUARIO PARA PEDIR LA LLAVE DE LA CONVERSACION
        final FirebaseAuth auth = MiDoctor.getInstance().getFirebaseAuth();
        FirebaseUser user = auth.getCurrentUser();
        // With no user or an anonymous user, the key is never requested and the chat never loads,
        // with no message shown to the user.
        if (user != null && !user.isAnonymous()) {
            // Passing false lets Firebase return its cached token unless that token has expired.
            user.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(Task<GetTokenResult> task) {
                    // A failed token task is ignored, so the chat stays empty in that case too.
                    if (task.isSuccessful()) {
                        String idToken = task.getResult().getToken();
                        //INICIAR VOLLEY DE NUEVO PARA OBTENER LOS DATOS DEL CIFRADO
                        volleyManager.getKeyConversation(userRemoteID, userId, familyId, rol, convenioID, idToken, new OnVolleyResponse() {
                            @Override
                            public void onResponse(JSONObject encryptResponse) {
                                setCipherKey(encryptResponse);
                            }

                            @Override
                            public void onError(VolleyError error) {
                                Log.e(TAG, "onError: ",error.fillInStackTrace() );
                            }
                        });
                    }
                }
            });
        }
    }//FIN START

    /**
     * The response's "data" field is asymmetrically encrypted JSON holding "key" and "iv"; it is
     * decrypted with the private key looked up by package name. Crypto and JSON failures are only
     * logged, which leaves the chat unloaded.
     */
    private void setCipherKey(JSONObject encryptResponse){
        try {
            PrivateKey pk = Crypto.getPersonalKey(mContext.getPackageName());
            String decrypt = Crypto.decryptAsymmetric(encryptResponse.getString("data"), pk);
            JSONObject data = new JSONObject(decrypt);
            // The key must be set before getChat, because each text message is decrypted with it
            // as soon as it arrives.
            cipherCall.setKey(data.getString("key"), data.getString("iv"));
            //INICIAR FIREBASE PARA OBTENER EL CHAT
            getChat();
        } catch (CryptoException | JSONException ex) {
            Log.e(TAG, "onResponse: ", ex.fillInStackTrace());
        }
    }

    private void getChat(){
        // Only onChildAdded does work; changes, removals, moves and errors are just logged.
        firebaseManager.getChat(new OnFirebaseChild<ChatInfo>() {
            @Override
            public void onChildAdded(ChatInfo dataSnapshot) {
                // Type 1 is text. If decryption fails, a toast is shown but the entry is still
                // added without a decrypted message.
                if(dataSnapshot.getType() == 1) {//SI ES UN TEXTO
                    try {
                        dataSnapshot.setDecryptMessage(cipherCall.decryptMessage(dataSnapshot.getMessage()));
                    } catch (CryptoException decryptException) {
                        Log.e(TAG, "onChildAdded: ",decryptException.fillInStackTrace() );
                        mView.showToast(mContext.getString(R.string.mdl_chat_mainchat_error_getting_message));
                    }
                }
                // Appends at the end and notifies only the new index; with three entries already
                // in the list, the new one goes to index 3 and the list scrolls there.
                mView.animateViewsIn();
                dataSet.add(dataSnapshot);
                chatAdapter.notifyItemInserted(dataSet.size() - 1);
                layoutManager.scrollToPosition(dataSet.size() - 1);
                // Image and PDF entries are added first and filled in later, when the file has
                // been fetched and decrypted.
                if (dataSnapshot.getType() != 1) {
                    downloadFile(dataSnapshot.getMessage(), dataSnapshot.getKey(), dataSnapshot.getType());
                }
            }

            @Override
            public void onChildChanged(ChatInfo dataSnapshot) {
                Log.i(TAG, "onChildChanged: ");
            }

            @Override
            public void onChildRemoved(ChatInfo dataSnapshot) {
                Log.i(TAG, "onChildRemoved: ");
            }

            @Override
            public void onChildMoved(ChatInfo dataSnapshot) {
                Log.i(TAG, "onChildMoved: ");
            }

            @Override
            public void onError(ChatInfo databaseError) {
                Log.i(TAG, "onError: ");
            }
        });
    }

    @Override
    public void setArgs(Bundle args) {
        this.mArgs = args;
    }

    //PARA DESCARGAR ARCHIVOS---------------------------------------------
    public void downloadFile(Map<String, String> fileUrlEncrypt, String key, int type){
        String fileKey = "";
        if (type == 2) {//ES IMAGEN
            fileKey = key + ".jpeg";
        } else if (type == 3) {//ES PDF
            fileKey = key + ".pdf";
        }
        //VERIFICAR QUE NO ESTE DESCARGADO DESENCRIPTADO YA
        File file = new File(mContext.getExternalFilesDir(null), fileKey);
        // A decrypted copy already on disk ends the method here, with no download and no
        // decryption.
        if (file.exists()) {
            //NADA PORQUE NO HAY QUE MOSTRAR PROGRESS, EMPEZAR ENS DISPLAY
            return;
        } else {
            //SACO EL ARCHIVO ORIGINAL PARA VER SI EXISTE (SIGNIFICA QUE SE ESTA DESCARGANDO)
            File file2 = new File(mContext.getExternalFilesDir(null), key);
            if (file2.exists()) {//SI EXISTE SIGNIFICA QUE ESTA DESCARGNADO IGUAL REQUIERE SER DESENCRIPTADO
                //VERIFICO QUE LA TAREA O LA DESCARGA NO ESTE CORRIENDO PARA INICIAR LA DESENCRIPTACION DE NUEVO, x si acaso
                if (download != null && download.getLastDownload() != -1) {
                    //NO SE DEBEN BORRAR COSITAS PERO SI PONER ALGN AVISO
                    Log.e("", "downloadFile: AL PARECER SE ESTA DESCARGANDO AUN");
                } else {
                    //MANDAR FUNCION DE DESENCRIPTACION
                    returnDownload(key, type, fileUrlEncrypt);
                }
            } else {
                //SI NO EXISTE AUN EL ARCHIVO SE INICIA LA TAREA PRO PRIMERA VEZ
                if (download == null) {
                    // The presenter passes itself so that Download can call returnDownload when a
                    // file is ready.
                    download = new Download(mActivity, ChatPT.this);
                }
                // The file is queued and then the download is started, so each new file triggers a
                // start call.
                download.addToDownloads(fileUrlEncrypt, key, type);
                download.startDownload();
            }
        }
    }//TERMINA DOWNLOAD

    @Override
    public void returnDownload(String keyFile, int type, Map<String, String> fileUrlEncrypt) {
        //RETORNO LA UBICACION DE DONDE ESTA DESENCRIPTADO YA EL ARCHIVO
        //LO BUSCO EN LA LISTA PARA LUEGO CAMBIARLE SU VALOR DESENCRIPTADO
        String decryptImage = null;
        if (type == 2) {//ES IMAGEN
            //A LA IMAGEN PRIMERO HAY QUE DESENCRIPTARLA Y DESPUES YA SE SETEA AL ADAPTER
            try {
                decryptImage = cipherCall.decryptImage(fileUrlEncrypt, keyFile);
            } catch (CryptoException decryptException) {
                mView.showToast(mContext.getString(R.string.mdl_chat_error_getting_file));
            }
            // A crypto failure leaves the result null, so after the toast the method returns and
            // the list is not touched.
            if (decryptImage == null) {
                return;
            }

            // Every entry with a matching key is updated, not just the first, so duplicates of the
            // same message all get the result.
            for (ChatInfo chatInfo : dataSet) {
                if (chatInfo.getKey().equals(keyFile)) {
                    chatInfo.setDecryptMessage(decryptImage);
                }
            }//FIN FOR
            // A full refresh is used because the loop does not track the positions it changed.
            chatAdapter.notifyDataSetChanged();
        } else if (type == 3) {//ES PDF
            //AL DOC YA DESCARGADO HAY QUE DESENCRIPTARLO  Y DESPUES YA SE MANDA AL ADAPTER
            try {
                decryptImage = cipherCall.decryptFile(fileUrlEncrypt, keyFile);
            } catch (CryptoException decryptException) {
                mView.showToast(mContext.getString(R.string.mdl_chat_error_getting_file));
            }
            if (decryptImage == null) {
                return;
            }

            // Same matching rule as the image branch, with the PDF decryption result as the value.
            for (ChatInfo chatInfo : dataSet) {
                if (chatInfo.getKey().equals(keyFile)) {
                    chatInfo.setDecryptMessage(decryptImage);
                }
            }//FIN FOR
            chatAdapter.notifyDataSetChanged();
        }
    }//TERMINA EL DOWNLOAD RETURN--------------------------------------------------------------

    //ENVIA EL MENSAJE DEL CHAT
    @Override
    public void btnSendChatClicked(String chatMessage) {
        // Blank input is dropped; for example "   " trims to length 0 and sends nothing.
        if (chatMessage.trim().length() > 0) {
            // The button stays disabled until the success, error or crypto-failure path turns it
            // back on, which prevents double sends while a request is pending.
            mView.setEnabledSendBtn(false);
            try {
                // For family calls the sender id is FIREBASE_USERID; otherwise an empty string is
                // sent.
                String familyUserId = mArgs.getBoolean("IS_FAMILIAR") ? mArgs.getString("FIREBASE_USERID"):"";
                // Type 1 marks text; the input box is cleared only after the server confirms.
                volleyManager.sendMessage(videoCallID, 1, userRemoteID, chatMessage, convenioID, familyUserId, new co.com.quasato.midoctorlibrary.classes.videocall.chatplg.util.OnVolleyResponse() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mView.clearTxtChat();
                        mView.setEnabledSendBtn(true);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Log.e(TAG, "onError: sendMessage: ", error.fillInStackTrace());
                        mView.setEnabledSendBtn(true);
                    }
                });
            } catch (CryptoException cryptoException) {
                // sendMessage can throw CryptoException before any request is sent, so this path
                // has to re-enable the button itself.
                Log.e(TAG, "btnSendChatClicked: " + cryptoException.getError());
                mView.showToast(mContext.getString(R.string.mdl_chat_mainchat_error_sending_message));
                mView.setEnabledSendBtn(true);
            }
        }//FIN SI SE ESCRIBIO ALGO
    }//FIN ENVIAR EL MENSAJE DEL CHAT

    //ENVIAR UN ARCHIVO (PDF O IMG)
    @Override
    public void btnSendFileClicked() {
        // File picking is refused while the microphone status is false.
        if(!statusMic){//SI NO ESTA ACTIVO EL SONIDO
            mView.showMessageActiveMic();
            return;
        }
        // Creating intent.
        String[] mimeTypes = {"application/pdf", "image/*"};
        Intent galeryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galeryIntent.setType("*/*");
        galeryIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        // When no app can handle the intent, nothing happens and the user gets no message.
        if (galeryIntent.resolveActivity(mContext.getPackageManager()) != null) {
            mView.launchActivityForResult(galeryIntent, PICK_FILE_REQUEST);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: Chat--- requestCode " + requestCode + " / resultCode " + resultCode);
        // Only a successful result for this presenter's request code is handled; cancellations and
        // other codes are logged and ignored.
        if (requestCode == PICK_FILE_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri url = data.getData();
                //OBTENER EL MIME TYPE DEL ARCHIVO SELECCIONADO
                String mimiType = mContext.getContentResolver().getType(url);
                if (mimiType == null) {
                    Log.e(TAG, "onActivityResult: MIMITYPE undefined");
                } else {
                    // The top-level type decides; for example "image/png" splits to "image" and
                    // takes the image branch.
                    if (mimiType.split("/")[0].equalsIgnoreCase("image")) {
                        ByteArrayOutputStream bao = new ByteArrayOutputStream();
                        InputStream is = null;

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first pass reads only the dimensions without allocating pixels; a
                        // width or height of 0 means the stream could not be decoded, and the send
                        // is abandoned with a toast.
                        options.inJustDecodeBounds = true;
                        try {
                            is = mContext.getContentResolver().openInputStream(url);
                            BitmapFactory.decodeStream(is, null, options);

                        } catch (FileNotFoundException e) {
                            Log.e(TAG, "Exception while closing file input stream.");
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    Log.e(TAG, "Exception while closing file input stream.");
                                }
                            }
                        }

                        if (options.outWidth == 0 || options.outHeight == 0) {
                            mView.showToast(mContext.getString(R.string.mdl_chat_error_sending_file));

                            return;
                        }
                        int outWidth = options.outWidth;
                        int outHeight = options.outHeight;
                        // The first stream has been consumed, so a new one is opened for the full
                        // decode with the same options object.
                        options.inJustDecodeBounds = false;

                        Bitmap bitmapImg = null;
                        try {
                            is = mContext.getContentResolver().openInputStream(url);
                            bitmapImg = BitmapFactory.decodeStream(is, null, options);
                        } catch (FileNotFoundException e) {
                            Log.e(TAG, "Exception while closing file input stream.");
                            mView.showToast(mContext.getString(R.string.mdl_chat_error_sending_file));
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    mView.showToast(mContext.getString(R.string.mdl_chat_error_sending_file));
                                    Log.e(TAG, "Exception while closing file input stream.");
                                }
                            }
                        }//FIN DEL CLOSE

                        //VALIDAR QUE EL BITMAP NO SEA NULO
                        if (bitmapImg == null) {
                            mView.showToast(mContext.getString(R.string.mdl_chat_error_sending_file));

                            return;
                        }

                        // make size = 50% of original size
                        if (outWidth > 2000) {
                            outWidth = (Integer) (outWidth / 2);
                            outHeight = (Integer) (outHeight / 2);
                        }

                        // Scaling without filtering, then JPEG at quality 50, produces the bytes
                        // to upload whatever the source format was.
                        Bitmap scaled = Bitmap.createScaledBitmap(bitmapImg, outWidth, outHeight, false);
                        scaled.compress(Bitmap.CompressFormat.JPEG, 50, bao);
                        byte[] byteArray = bao.toByteArray();
                        try {
                            //FUNCION DE VOLLEY PARA SUBIR LA IMAGEN
                            volleyManager.sendImg(videoCallID, 2, userRemoteID, byteArray, "image/jpeg", convenioID, userId, new co.com.quasato.midoctorlibrary.classes.videocall.chatplg.util.OnVolleyResponse() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.e(TAG, "onResponse: SEND IMG " + response);
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    Log.e(TAG, "onError: ", error.fillInStackTrace());
                                    mView.showToast(mContext.getString(R.string.mdl_chat_error_sending_file));
                                }
                            });
                        } catch (CryptoException | JSONException ex) {
                            mView.showToast(mContext.getString(R.string.mdl_chat_error_sending_file));
                        }
                    }//SE TERMINA SI ES IMAGEN
                    else if (mimiType.equalsIgnoreCase("application/pdf")) {
                        try {
                            volleyManager.sendFile(videoCallID, 3, userRemoteID, url, mimiType, convenioID, userId, new co.com.quasato.midoctorlibrary.classes.videocall.chatplg.util.OnVolleyResponse() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.e(TAG, "onResponse: SEND FILE " + response);

                                }

                                @Override
                                public void onError(VolleyError error) {
                                    Log.e(TAG, "onError: ", error.fillInStackTrace());
                                    mView.showToast(mContext.getString(R.string.mdl_chat_error_sending_file));
                                }
                            });
                        } catch (CryptoException | JSONException ex) {
                            mView.showToast(mContext.getString(R.string.mdl_chat_error_sending_file));
                        }
                    }//SE TERMINA SI ES PDF
                }//TERMINA EL ELSE DE SI EL MIME TYPE ES NULL
            }
        }
    }

    @Override
    public Boolean onKeyboardAction(String text, int actionId, KeyEvent event) {
        Boolean r = false;
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                String chatMessage = text;
                // Blank text on key-up returns false without sending.
                if (chatMessage.trim().equals("")) {
                    return r;
                }

                btnSendChatClicked(chatMessage);
            } else {
                r = true;
            }
        }
        return r;
    }

    @Override
    public void onBtnControlChat() {
        // Delegates to the view's animation for showing or hiding the chat controls.
        mView.animateViews();
    }

    @Override
    public void onDestroyView(Context context) {
        // Download exists only if at least one file was fetched.
        if(download != null) {
            download.onDestroy(context);
        }
        try {
            // Exceptions from the cache cleanup are printed and do not stop the view from being
            // destroyed.
            trimCache();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void setStatusMic(boolean statusMic) {
        this.statusMic = statusMic;
    }

    @Override
    public void setToken(String token) {
        // Requires start to have run, since the HTTP manager is obtained there.
        volleyManager.setToken(token);
    }

    //BORRAR LA MEMORIA CACHE DE UN DIRECTORIO
    private void trimCache() {
        try {
            // Only the "tmpCall" subfolder of the app's external files directory is removed;
            // decrypted and raw chat files at the top level are left alone.
            File dir = new File(mContext.getExternalFilesDir(null), "tmpCall");
            if (dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            //TODO: HANDLE EXCEPTION
        }
    }

    //FUNCION RECURSIVA PARA BORRAR LOS ARCHIVOS Y EL DIRECIOTROH
    private void deleteDir(File dir) {
        // Deletes depth-first, children before their parent, because a directory can only be
        // deleted once it is empty.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                deleteDir(new File(dir, children[i]));
            }
        }

        // THE DIR WILL BE EMPTY SO DELETE IT
        if (dir != null) {
            // The result of delete is ignored, so a file that cannot be removed is skipped without
            // notice.
            dir.delete();
        }
    }

}//FIN DE LA CLASE
