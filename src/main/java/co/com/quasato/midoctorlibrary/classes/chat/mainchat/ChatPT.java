/*
 * Runs the chat screen between a user-role account and its specialist contact, or the reverse. It
 * loads contact data, conversations and messages from Firebase, gets a per-conversation key over
 * Volley and opens it with the device's private key, and sends text, images, PDFs and voice notes
 * through Volley requests. Display waits on two asynchronous results, the chat key and the message
 * list, and setMessageToChat runs from both callbacks so whichever arrives second fills the
 * RecyclerView adapter. start() requests the Firebase ID token, and the key request and an
 * optional call start begin only once it arrives. Encrypted attachments are fetched by Download,
 * decrypted into a tmpChat folder by DecryptAsyncTask, then previewed or played on one shared
 * MediaPlayer tracked by playingIndex, and finish() releases the downloader, Firebase listeners
 * and player.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioAttributes;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.chat.calification.CalificationVW;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.HealthDataVW;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.adapters.MessageAdapter;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.adapters.holders.VoiceNoteHolder;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.data.CipherChat;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.data.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.data.Volleymanager;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.model.Conversation;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.model.ConversationState;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.model.Message;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.AudioPlayerDelegate;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.DecryptAsyncTask;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.Download;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.FileUtility;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnDecryptListener;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.voicerecorder.OnRecordListener;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.voicerecorder.RecorderHelper;
import co.com.quasato.midoctorlibrary.classes.chat.medicalnote.MedicalNoteVW;
import co.com.quasato.midoctorlibrary.classes.chat.model.Doctor;
import co.com.quasato.midoctorlibrary.classes.chat.model.Patient;
import co.com.quasato.midoctorlibrary.classes.chat.model.Roles;
import co.com.quasato.midoctorlibrary.classes.chat.util.CallerHelper;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseMessageValue;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.general.PdfFragment;
import co.com.quasato.midoctorlibrary.classes.security.Crypto;
import co.com.quasato.midoctorlibrary.classes.security.CryptoException;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.FirebaseAuthHelper;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.OnTokenComplete;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the view's presenter, as the audio delegate the adapter calls for voice-note taps and
 * slider moves, and as the prepared listener of its own MediaPlayer, so player callbacks and
 * adapter callbacks all read and write the same playback fields.
 */
public class ChatPT implements ChatCT.Presenter, AudioPlayerDelegate, MediaPlayer.OnPreparedListener {
    private static final String TAG = ChatPT.class.getSimpleName();
    private ChatCT.View view;
    private FirebaseManager firebaseManager;
    private CipherChat cipherChat;
    private Volleymanager volleymanager;
    private CallerHelper callerHelper;
    private Download download;

    /**
     * Screen arguments read by start(): FIREBASE_USERID, USER_ROLE, USER_REMOTE_ID, the two
     * history ids, IS_FAMILIAR/FAMILIAR_ID and IS_CONVENIO/CONVENIO_ID/CONVENIO_CAT; CASE_ID and
     * TYPE_SERVICE are read later. healthData() writes USER_NAME into this same bundle, while
     * startCall() works on a clone.
     */
    private Bundle mArgs;
    private String userID;
    private String contactUserID;
    /**
     * USER_ROLE 0 maps to USUARIO and any other value to ESPECIALISTA; the role picks the contact
     * lookup, the reply routing in sendMessage and whether the call button is shown.
     */
    private Roles userRol;
    /**
     * Conversation list from Firebase, or null when there is none. Its last element is always
     * treated as the current conversation, for conversationID, conversationDate and
     * activeConversation.
     */
    private List<Conversation> conversations;
    /**
     * Filtered list handed to the adapter by setMessageToChat. It is created lazily and appended
     * to; before it reaches the adapter, decrypt and change callbacks patch entries here instead
     * of in adapter rows.
     */
    private List<Message> messages;

    private Context mContext;
    private AppCompatActivity myActivity;
    /**
     * Staging list that gathers the two info messages plus Firebase messages until
     * setMessageToChat filters it into messages; it is set back to null after each hand-over, so
     * the next load starts a fresh list.
     */
    private List<Message> tmpMessages;
    /**
     * Empty until the Firebase ID token arrives in getToken; every Volley request passes this
     * value.
     */
    private String token = "";
    /**
     * Points at the last conversation from setActiveConversation until disableActiveConversation
     * clears it; sendMessage reads its state and creator flag to pick the request type.
     */
    private Conversation activeConversation = null;
    /**
     * Id and creation date of the last conversation, set in getConversations and reused by sends,
     * endChat and calificateAction.
     */
    private String conversationID;
    private Date conversationDate;
    /**
     * True between setActiveConversation (or forced for video-call history) and
     * disableActiveConversation. With it false, sendMessage starts a new conversation instead of
     * posting into one.
     */
    private Boolean hasActiveConversation = false;
    private RecyclerView chatRecycler;
    private MessageAdapter adapterMessage;

    private RecorderHelper recorderHelper;

    /**
     * Single slot for an image or PDF picked before the conversation list has loaded; a newer
     * attachment replaces an older one, and sendPendingMessageIfExists clears it after sending.
     */
    private Message pendingMessage;
    private String msgNotSend = "MENSAJE NO ENVIADO";
    private Doctor contactDoctor;
    private String tag = "VolleyManager";
    private String tagChat = "ChatPT";
    private String patientName = "";
    /**
     * Set once the conversation callback has run, even with no conversations; until then
     * attachments are parked in pendingMessage instead of sent.
     */
    private Boolean conversationsReady = false;
    /**
     * True after the user paused the playing note or after playback completed; stopTrakingTouch
     * resumes playback after a drag only while it is false.
     */
    private boolean userPause;

    private boolean isFamiliy = false;
    private boolean isConvenio = false;
    private String familyId = "";
    private String convenioId = "";
    private String categoryConvenio = "";

    private boolean messagesReady = false;
    private boolean conversationStateReady = false;
    private boolean justOnceDeleteUnansweredMessages;
    /**
     * Number of sends still in flight; showLoadingMessage increments it and hideLoadingMessage
     * hides the indicator only when it returns to zero.
     */
    private int sentMessages = 0;
    /**
     * Id of the single past conversation to show when ID_CONVERSATION was passed;
     * historyConversation then filters messages to it and skips live listeners.
     */
    private String idConversation = "";
    private boolean historyConversation = false;

    private boolean historyVideoCall = false;
    private String idChatVideoCallHistory = "";

    /**
     * Set when the conversation key has been decrypted and loaded into cipherChat; with
     * messagesReady it gates setMessageToChat.
     */
    private boolean hasKeyChat = false;
    /**
     * True for the first 10 seconds after getNewMessage subscribes, and passed to the adapter with
     * each new message.
     */
    boolean tenSecondsFirebase = false;
    /**
     * Set when a state lookup found the conversation open. It is never cleared here, so afterwards
     * a send with no active conversation does not start a new one.
     */
    private boolean conversationEnCurso = false;
    /**
     * Count of token-refresh retries used by onErrorVolley; shared by all three send requests.
     */
    int retry = 0;
    private FirebaseAuthHelper helperToken;

    /**
     * True once a list has been given to the adapter. Callbacks use it to choose between editing
     * adapter rows and editing the messages list.
     */
    boolean messagesInAdapter;
    private MediaPlayer mediaPlayer;


    /**
     * Request codes that onActivityResult matches to tell a camera result from a file-picker
     * result.
     */
    private static final int TAKE_PHOTO_REQUEST = 20;
    private String currentPhotoPath;
    private static final int PICK_FILE_REQUEST = 95;

    /**
     * tmpChat folder under the app's external files directory; downloads are cached there under
     * the message id, and the plain copies carry an extension.
     */
    private String SAVE_DIRECTORY;

    /**
     * A recorder failure tells the view and runs stopRecording, which stops the timer, resets the
     * displayed time and sends whatever path the recorder returns.
     */
    private OnRecordListener onRecordListener = new OnRecordListener() {
        @Override
        public void onError() {
            Log.i(TAG, "onError: ERROR RECORDING");
            view.errorRecording();
            stopRecording();
        }
    };
    /**
     * Refreshes the recording time every 100 ms. It reposts itself before checking the limit, so
     * it keeps running past 120000 ms (two minutes) until stopRecording or cancelRecording removes
     * it; at that point it only asks the view to stop.
     */
    private Runnable recordingTimeRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "run: time " + recorderHelper.getDuration());
            view.setTimeRecording(recorderHelper.getDuration());
            chatRecycler.postDelayed(this, 100);
            if (recorderHelper.getDuration() > 120000) {
                view.forceStopRecording();
            }
        }
    };
    /**
     * Moves the playing note's time label and slider every 500 ms. With the row off screen it
     * keeps polling without reading the player; once the player is not playing it does not repost.
     */
    private Runnable mUpdateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            final VoiceNoteHolder playingViewHolder = getPlayingViewHolder();
            if (playingViewHolder == null) {
                chatRecycler.postDelayed(this, 500);
                return;
            }

            Message model = adapterMessage.getMessage(playingIndex);

            if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                int position = mediaPlayer.getCurrentPosition();
                Log.i(TAG, "run: " + position);
                Log.i(TAG, "run: " + mediaPlayer.getDuration());

                playingViewHolder.setTime(Message.milliSecondsToTimer(position) + "");
                // The slider is a percentage of the note's stored duration, e.g. position 30000 ms
                // of a 90000 ms note gives 33; a zero duration shows 0 instead of dividing by
                // zero.
                playingViewHolder.setSeekValue(model.getDuration() != 0 ? position * 100 / model.getDuration() : 0);

                chatRecycler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Adapter position of the voice note loaded in the player, or null when none is; the time
     * runnable and the cell updates find the row through it.
     */
    private Integer playingIndex;
    /**
     * Slider percent picked during the current drag of the playing note; startTrakingTouch clears
     * it so stopTrakingTouch seeks only when the slider moved in that drag.
     */
    private Integer customPositionMedia;


    /**
     * Stores the collaborators, then shows the loading view and runs start(), so all loading
     * begins during construction.
     */
    public ChatPT(ChatCT.View view, Bundle mArgs, RecyclerView recycler, Context mContext, AppCompatActivity myActivity) {
        this.view = view;
        this.mArgs = mArgs;
        this.chatRecycler = recycler;
        this.mContext = mContext;
        this.myActivity = myActivity;

        // Computed before anything can call downloadFile or returnDownload, which both build file
        // paths under this folder.
        SAVE_DIRECTORY = new File(mContext.getExternalFilesDir(null), "tmpChat").getAbsolutePath();

        cipherChat = new CipherChat(mContext);
        firebaseManager = new FirebaseManager();
        volleymanager = new Volleymanager(mContext, cipherChat);
        callerHelper = new CallerHelper(mContext);

        view.showLoadingView();
        start();

    }


    /**
     * Loading is split into independent async calls: the token (then the key), contact data, and
     * one of three message sources; the info messages are shown at once so the list is not empty
     * while these run.
     */
    @Override
    public void start() {

        //Obtención de token para las llamadas del servicio.

        getToken();

        // Stacking from the end keeps the newest messages at the bottom when the list is shorter
        // than the screen.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setStackFromEnd(true);
        // The adapter starts empty and is given this presenter for both of its callback
        // parameters, so row taps come back to downloadFile, playMessage and the slider methods
        // here.
        adapterMessage = new MessageAdapter(new ArrayList<Message>(), mContext, myActivity, this, this);
        chatRecycler.setLayoutManager(layoutManager);
        chatRecycler.setAdapter(adapterMessage);

        userID = mArgs.getString("FIREBASE_USERID");
        userRol = mArgs.getInt("USER_ROLE") == 0 ? Roles.USUARIO : Roles.ESPECIALISTA;
        contactUserID = mArgs.getString("USER_REMOTE_ID");

        // Either history key hides the message box. If both are present, video-call history wins
        // in the branch below.
        if (mArgs.containsKey("ID_VIDEOCALL_HISTORY")) {
            historyVideoCall = true;
            view.hideChatMessageBox();
            idChatVideoCallHistory = mArgs.getString("ID_VIDEOCALL_HISTORY");
        }

        if (mArgs.containsKey("ID_CONVERSATION")) {
            historyConversation = true;
            view.hideChatMessageBox();
            idConversation = mArgs.getString("ID_CONVERSATION");
        }
        isFamiliy = mArgs.getBoolean("IS_FAMILIAR", false);
        isConvenio = mArgs.getBoolean("IS_CONVENIO", false);

        if (isFamiliy) familyId = mArgs.getString("FAMILIAR_ID", "");
        // For a convenio chat the image is fetched and shown asynchronously; otherwise both ids
        // are reset to "", which later requests send as-is.
        if (isConvenio) {
            convenioId = mArgs.getString("CONVENIO_ID", "");
            categoryConvenio = mArgs.getString("CONVENIO_CAT", "");

            firebaseManager.getDataConvenio(convenioId, new OnFirebaseValue<String>() {
                @Override
                public void onResponse(String s) {
                    view.setImgConvenio(Uri.parse(s));
                }
            });
        } else {
            convenioId = "";
            categoryConvenio = "";
        }

        getDataContact();

        // Video-call history and single-conversation history load messages straight away, while
        // the live chat first loads conversations and loads messages only after a state lookup
        // finds an open conversation.
        if (historyVideoCall) {
            getMessagesVideoCall();
        } else if (historyConversation) {
            getMessages();
        } else {
            getConversations();
        }

        // Only the USUARIO role keeps the call button.
        if(userRol != Roles.USUARIO) view.hideButtonCall();

        // Shows the two info messages immediately; the list is then dropped, so the later message
        // callback builds its own staging list with the same two info messages.
        if (tmpMessages == null) tmpMessages = new ArrayList<>();

        Message infoMessage1 = new Message();
        infoMessage1.setTypeMessage(Message.Type.INFO);
        infoMessage1.setMessage(mContext.getString(R.string.mdl_chat_mainchat_info_msg1));
        tmpMessages.add(infoMessage1);

        Message infoMessage2 = new Message();
        infoMessage2.setTypeMessage(Message.Type.INFO);
        infoMessage2.setMessage(mContext.getString(R.string.mdl_chat_mainchat_info_msg2));
        tmpMessages.add(infoMessage2);

        adapterMessage.setListMessage(tmpMessages);
        adapterMessage.notifyDataSetChanged();

        // Scrolls to the last row so the newest entry is visible; the same scroll follows every
        // list refresh in this class.
        chatRecycler.scrollToPosition(adapterMessage.getListMessages().size() - 1);

        tmpMessages = null;

    }

    //region Download
    @Override
    public void downloadFile(Map<String, String> map, String nameFile, int type) {
        // Without storage permission the view is asked to request it and this call stops; it is
        // not retried here, and storagePermissionGranted only refreshes the rows.
        if (!requestStoragePermission()) return;
        // A tap on the file the Download helper is already handling is ignored, so a second tap
        // does not queue it again.
        if (download != null && download.getFilenameDownload().equals(nameFile))
            return;


        // Type codes: 2 is an image saved as .jpeg, 3 a PDF and 4 a voice note saved as .flac.
        String filenameFull = "";
        if (type == 2) {
            filenameFull = nameFile + ".jpeg";
        } else if (type == 3) {
            filenameFull = nameFile + ".pdf";
        } else if (type == 4) {
            filenameFull = nameFile + ".flac";
        }

        File file = new File(SAVE_DIRECTORY, filenameFull);
        Integer position;
        Message message;
        // When a plain copy with the extension already exists, the row's message text is pointed
        // at that path so the cell can show it, then PDFs open in the preview and voice notes
        // start playing; images only get the path update.
        if (file.exists()) {
            position = adapterMessage.getIndexMessage(nameFile);
            message = adapterMessage.getMessage(position);
            if (message.getMessage().equals("") || !message.getMessage().equals(file.getAbsolutePath())) {
                message.setMessage(file.getAbsolutePath());
                adapterMessage.changeMessage(message, position);
                // The refresh is posted to the RecyclerView's queue so it runs after the current
                // pass instead of during it.
                chatRecycler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapterMessage.notifyDataSetChanged();
                    }
                });
            }
            //Mostrar preview
            if (type == 3) {
                showPdf(new File(SAVE_DIRECTORY, filenameFull).getAbsolutePath());
            } else if (type == 4) {
                //audio
                playIndexReturn(message, position);
            }
        } else {
            // A file named exactly by the message id is treated as already downloaded and goes
            // straight to decryption; otherwise the shared Download helper is created once and the
            // file is queued and started.
            File fileCache = new File(SAVE_DIRECTORY, nameFile);
            if (fileCache.exists()) {
                //si existe el archivo
                returnDownload(nameFile, type, map);
            } else {
                //no existe, se descarga.
                if (download == null) {
                    download = new Download(mContext, this);
                }
                download.addToDownloads(map, nameFile, type);
                download.startDownload();
            }
        }
    }

    /**
     * Decrypts a downloaded file and attaches the result to its message row. The check uses the
     * "-down" name; if that file exists nothing happens, no refresh, preview or playback.
     */
    @Override
    public void returnDownload(final String filename, final int type, Map<String, String> encrytMessage) {
        String nameFile2 = "";
        if (type == 2) {
            nameFile2 = filename + "-down.jpeg";
        } else if (type == 3) {
            nameFile2 = filename + "-down.pdf";
        } else if (type == 4) {
            nameFile2 = filename + "-down.flac";
        }
        File file2 = new File(SAVE_DIRECTORY, nameFile2);
        //existe el archivo en este caso no lo vuelve a descargar y desencriptar
        if (!file2.exists()) {
            // DecryptAsyncTask reports back through decryptFinish with the written path, or null
            // on failure, which shows the error toast.
            new DecryptAsyncTask(encrytMessage, filename, type, cipherChat, mContext, new OnDecryptListener() {
                @Override
                public void decryptFinish(String pathFile, String nameFile, int typeFile) {

                    if (pathFile != null) {
                        if (typeFile == 2) {
                            // Images update the adapter row when the list is displayed; a -1 index
                            // means the row is not in the adapter and gets an error toast.
                            if (messagesInAdapter) {
                                int position = adapterMessage.getIndexMessage(filename);
                                if (position == -1) {
                                    view.showToast(mContext.getString(R.string.mdl_chat_error_getting_file), Toast.LENGTH_LONG);
                                } else {
                                    Message message = adapterMessage.getMessage(position);
                                    if (message.getMessage().equals("") || !message.getMessage().equals(pathFile)) {
                                        message.setMessage(pathFile);
                                        adapterMessage.changeMessage(message, position);
                                        chatRecycler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapterMessage.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            } else {
                                // Before the list reaches the adapter, the path is written into
                                // every messages entry whose id matches the file name, so
                                // setMessageToChat later hands over rows that already have it.
                                for (Message message : messages) {
                                    if (message.getIdMessage().equals(filename))
                                        message.setMessage(pathFile);
                                }
                                if (messagesInAdapter) {
                                    adapterMessage.setListMessage(messages);
                                    adapterMessage.notifyDataSetChanged();
                                }
                            }
                        } else if (typeFile == 3 || typeFile == 4) {
                            // PDFs and voice notes need a row in the adapter; once its path is set
                            // the PDF opens in the preview or the note starts in the player.
                            int position = adapterMessage.getIndexMessage(filename);
                            if (position == -1) {
                                view.showToast(mContext.getString(R.string.mdl_chat_error_getting_file), Toast.LENGTH_LONG);
                            } else {
                                Message message = adapterMessage.getMessage(position);
                                if (message.getMessage().equals("") || !message.getMessage().equals(pathFile)) {
                                    message.setMessage(pathFile);
                                    adapterMessage.changeMessage(message, position);
                                    chatRecycler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapterMessage.notifyDataSetChanged();
                                        }
                                    });
                                }
                                if (typeFile == 3) {
                                    //Mostrar preview
                                    showPdf(pathFile);
                                } else {
                                    //audio
                                    playIndexReturn(message, position);
                                }
                            }
                        }
                    } else {
                        view.showToast(mContext.getString(R.string.mdl_chat_error_getting_file), Toast.LENGTH_LONG);
                    }
                }
            }).execute();
        }
    }

    /**
     * Returns the decrypted text, or null when cipherChat throws CryptoException, so callers must
     * accept null.
     */
    @Override
    public String getTextDecrypt(Map<String, String> map) {
        try {
            return cipherChat.decryptMessage(map);
        } catch (CryptoException e) {
            e.printStackTrace();
        }
        return null;
    }
    //endregion


    //region Start Chat
    @Override
    public void getMessages() {
        // Subscribes to the chat's messages in Firebase; the callback rebuilds the staging list
        // with the two info messages and then the fetched ones.
        firebaseManager.getMessages(userRol, userID, contactUserID, convenioId, new OnFirebaseValue<List<Message>>() {
            @Override
            public void onResponse(List<Message> list) {
                if (tmpMessages == null) tmpMessages = new ArrayList<>();
                Message infoMessage1 = new Message();
                infoMessage1.setTypeMessage(Message.Type.INFO);
                infoMessage1.setMessage(mContext.getString(R.string.mdl_chat_mainchat_info_msg1));
                tmpMessages.add(infoMessage1);

                Message infoMessage2 = new Message();
                infoMessage2.setTypeMessage(Message.Type.INFO);
                infoMessage2.setMessage(mContext.getString(R.string.mdl_chat_mainchat_info_msg2));
                tmpMessages.add(infoMessage2);

                // With messages, a live chat marks them read on the server, tries to display them
                // and attaches the new-message and change listeners; a past conversation only
                // filters to idConversation. Display still waits on hasKeyChat, so if the key is
                // not loaded yet, the key callback does the display.
                if (list != null) {
                    if (!historyConversation) {
                        readMessages();
                    }
                    tmpMessages.addAll(list);
                    messagesReady = true;
                    if (!historyConversation) {
                        setMessageToChat();
                        getNewMessage();
                        listenerChangeOldMessage();
                    } else {
                        setMessageToChat(idConversation);
                    }
                } else {
                    // With no messages only the two info messages are shown and loading ends; the
                    // list counts as in the adapter so later callbacks edit rows.
                    adapterMessage.setListMessage(tmpMessages);
                    adapterMessage.notifyDataSetChanged();

                    chatRecycler.scrollToPosition(adapterMessage.getListMessages().size() - 1);

                    messagesInAdapter = true;

                    view.hideLoadingView();
                }
            }
        });
    }

    /**
     * Unlike getMessages, the fetched list replaces the staging list as a whole, so no info
     * messages are added for video-call history.
     */
    private void getMessagesVideoCall() {
        firebaseManager.getMessagesVideoCall(userRol, userID, contactUserID, convenioId, idChatVideoCallHistory, new OnFirebaseValue<List<Message>>() {
            @Override
            public void onResponse(List<Message> list) {
                if (list != null) {
                    tmpMessages = list;
                    messagesReady = true;
                    setMessageToChat();
                } else {
                    messagesInAdapter = true;
                    view.hideLoadingView();
                }
            }
        });
    }

    /**
     * Applies read and last-message changes to existing messages. If the list is not in the
     * adapter yet, the change is written into the pending list instead, or dropped while there is none.
     */
    public void listenerChangeOldMessage() {
        firebaseManager.listenerChangeMessage(userRol, userID, contactUserID, convenioId, new OnFirebaseValue<Message>() {
            @Override
            public void onResponse(Message s) {
                if (s != null) {
                    if (messagesInAdapter) {
                        int positionMessage = adapterMessage.getIndexMessage(s.getIdMessage());
                        // Changes for messages not in the adapter, such as ones filtered out as
                        // part of another conversation, are ignored.
                        if (positionMessage == -1) return;
                        Message message = adapterMessage.getMessage(positionMessage);
                        message.setLastMessage(s.getLastMessage());
                        message.setRead(s.getRead());
                        adapterMessage.changeMessage(message, positionMessage);
                        adapterMessage.notifyDataSetChanged();
                    } else if (messages != null) {
                        for (Message message : messages) {
                            if (message.getIdMessage().equals(s.getIdMessage())) {
                                message.setLastMessage(s.getLastMessage());
                                message.setRead(s.getRead());
                            }
                        }
                    }
                }
            }
        });
    }

    private void readMessages() {
        // Marks the contact's messages read on the server; both outcomes are ignored.
        volleymanager.readMessages(contactUserID, familyId, convenioId, token, new OnVolleyResponse() {
            @Override
            public void onError(VolleyError error) {
            }

            @Override
            public void onResponse(JSONObject object) {
            }
        });
    }

    private void validateQualified() {
        view.hideButtonsCalificate();
        firebaseManager.isQualifiedConversation(conversationID, new OnFirebaseValue<Boolean>() {
            @Override
            public void onResponse(Boolean qualified) {
                if (!qualified) {
                    view.showButtonsCalificate();
                }
            }
        });
    }


    /**
     * Runs from the message callbacks and the key callback; the flags ensure only the later of the
     * two fills the adapter. For example, if messages arrive first, this returns at the hasKeyChat
     * check and the key callback performs the display.
     */
    private void setMessageToChat() {
        if (hasKeyChat && messagesReady) {
            // Video-call history has no conversation state lookup, so it is treated as active here
            // and its whole list is shown unfiltered.
            if (historyVideoCall) {
                hasActiveConversation = true;
            }
            if (hasActiveConversation) {
                if (messages == null) {
                    messages = new ArrayList<>();
                }

                if (historyVideoCall) {
                    messages = tmpMessages;
                } else {
                    // Live chat keeps the info messages and only messages of the active
                    // conversation, e.g. [info, info, m1 in A, m2 in B] with B active shows [info,
                    // info, m2].
                    for (Message message : tmpMessages) {
                        if (message.getTypeMessage() == Message.Type.INFO) {
                            messages.add(message);
                        } else if (message.getIdConversation() != null && message.getIdConversation().equals(activeConversation.getConversationID())) {
                            messages.add(message);
                        }
                    }
                }

                adapterMessage.setListMessage(messages);
                adapterMessage.notifyDataSetChanged();

                chatRecycler.scrollToPosition(adapterMessage.getListMessages().size() - 1);

                messagesInAdapter = true;

                view.hideLoadingView();

                tmpMessages = null;
            }
        }
    }

    /**
     * Filter for a single past conversation: only entries whose conversation id equals the given
     * one are kept, so entries with a null conversation id are left out.
     */
    private void setMessageToChat(String idConversation) {
        if (hasKeyChat && messagesReady) {

            if (messages == null) {
                messages = new ArrayList<>();
            }

            for (Message message : tmpMessages) {
                if (message.getIdConversation() != null && message.getIdConversation().equals(idConversation)) {
                    messages.add(message);
                }
            }

            adapterMessage.setListMessage(messages);
            adapterMessage.notifyDataSetChanged();

            chatRecycler.scrollToPosition(adapterMessage.getListMessages().size() - 1);

            messagesInAdapter = true;

            view.hideLoadingView();

            tmpMessages = null;
        }
    }
    //endregion

    //region Get private Token for services
    private void getToken() {

        // The token comes from the library's shared FirebaseAuth instance; with no user or an
        // anonymous one, nothing further happens, so no key is fetched and messages are not
        // displayed.
        FirebaseAuth auth = MiDoctor.getInstance().getFirebaseAuth();
        final FirebaseUser user = auth.getCurrentUser();

        if (user != null && !user.isAnonymous()) {
            // false asks Firebase for the cached ID token unless it has expired, instead of
            // forcing a refresh.
            user.getIdToken(false)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                token = task.getResult().getToken();

                                // The key request needs the token, so it starts here; a failed
                                // token task starts nothing.
                                if (historyVideoCall) {
                                    getKeyVideoCall();
                                } else {
                                    getKeyConversation(contactUserID, familyId);
                                }
                                // TYPE_SERVICE "call" starts a call as soon as the token exists.
                                if (mArgs.containsKey("TYPE_SERVICE")) {
                                    if (mArgs.getString("TYPE_SERVICE", "").equals("call")) {
                                        startCall();
                                    }
                                }
                            }
                        }
                    });
        }
    }
    //endregion

    //region Request key of conversation
    private void getKeyVideoCall() {
        // Same key exchange as getKeyConversation but for the video-call chat; afterwards only the
        // plain setMessageToChat runs, which shows the full history.
        volleymanager.getKeyConversationVideoCall(contactUserID, userID, familyId, userRol, convenioId, token, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The "data" field is decrypted with the device's private key, which Crypto
                    // looks up by package name; the result is JSON holding the symmetric "key" and
                    // "iv" that cipherChat uses for every message and file.
                    PrivateKey myPrivateKey = Crypto.getPersonalKey(mContext.getPackageName());
                    String rawKeys = Crypto.decryptAsymmetric(response.getString("data"), myPrivateKey);
                    JSONObject dataKey = new JSONObject(rawKeys);
                    cipherChat.setKey(dataKey.getString("key"), dataKey.getString("iv"));
                    hasKeyChat = true;
                    setMessageToChat();
                } catch (CryptoException | JSONException ex) {
                    // On a decrypt or JSON failure hasKeyChat stays false, so messages never reach
                    // the adapter.
                    Log.e(TAG, "onResponse: ", ex.fillInStackTrace());
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.e(TAG, "onError: " + error);
            }
        });
    }

    /**
     * The parameters shadow the fields of the same name; start() passes the field values.
     */
    private void getKeyConversation(final String contactUserID, final String familyId) {
        volleymanager.getKeyConversation(contactUserID, userID, familyId, userRol, convenioId, token, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    //How to access private key (AndroidKeyStore)
                    PrivateKey myPrivateKey = Crypto.getPersonalKey(mContext.getPackageName());
                    String rawKeys = Crypto.decryptAsymmetric(response.getString("data"), myPrivateKey);
                    JSONObject dataKey = new JSONObject(rawKeys);
                    cipherChat.setKey(dataKey.getString("key"), dataKey.getString("iv"));
                    hasKeyChat = true;
                    // Displays through whichever filter matches the screen: the active
                    // conversation or the single past conversation.
                    if (!historyConversation) {
                        setMessageToChat();
                    } else {
                        setMessageToChat(idConversation);
                    }
                } catch (CryptoException | JSONException ex) {
                    Log.e(TAG, "onResponse: ", ex.fillInStackTrace());
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.e(TAG, "Get Key onError: ", error.fillInStackTrace());
            }
        });
    }
    //endregion

    //region Conversation Data
    @Override
    public void getConversations() {
        // Loads the conversation list and, when present, takes the id and date of its last entry
        // as the current conversation before checkConversations decides what happens next.
        firebaseManager.getConversations(userRol, userID, contactUserID, convenioId, new OnFirebaseValue<List<Conversation>>() {
            @Override
            public void onResponse(List<Conversation> list) {
                if (list != null) {
                    conversations = list;

                    conversationID = conversations.get(conversations.size() - 1).getConversationID();
                    conversationDate = conversations.get(conversations.size() - 1).getCreationDate();
                }
                // conversationsReady is set only after checkConversations, so a pending attachment
                // is sent from checkConversations, not by later picks.
                checkConversations();
                conversationsReady = true;

            }
        });
        // Runs right away, independent of the conversation response.
        firebaseManager.restoreUnreadMessages(userRol, userID, contactUserID, convenioId);

    }

    private void getConversationState() {
        firebaseManager.getConversationState(userID, userRol, new OnFirebaseValue<List<ConversationState>>() {
            @Override
            public void onResponse(List<ConversationState> list) {
                if (conversations != null && list != null) {
                    for (int i = 0; i < conversations.size(); i++) {
                        for (ConversationState conversationState : list) {
                            if (conversations.get(i).getConversationID().equals(conversationState.getIdConversation())) {
                                switch (conversationState.getState()) {
                                    case 1:
                                        //SIN_CONTESTAR
                                        conversations.get(i).setState(Conversation.States.SIN_CONTESTAR);
                                        break;
                                    case 2:
                                        //EN_CURSO
                                        conversations.get(i).setState(Conversation.States.EN_CURSO);
                                        break;
                                    case 3:
                                        //FACTURADO
                                        conversations.get(i).setState(Conversation.States.FACTURADO);
                                        break;
                                    default:
                                        //Case 4: Estado extra que no toma
                                        conversations.get(i).setState(Conversation.States.NO_CONTESTADO);
                                        break;
                                }
                                break;
                            }
                        }
                    }

                    if (!conversations.get(conversations.size() - 1).getStatusConversation()) {
                        final Date dateConversation = conversations.get(conversations.size() - 1).getCreationDate();
                        getConversationStateMovement(conversationID, dateConversation);
                    } else {
                        disableActiveConversation();
                        sendPendingMessageIfExists();
                        view.hideLoadingView();
                    }
                } else {
                    disableActiveConversation();
                    sendPendingMessageIfExists();
                    view.hideLoadingView();
                }
                conversationStateReady = true;
            }
        });
    }
    // endregion

    //region Active conversation

    public void checkConversations() {
        // No conversations means no active one: a pending attachment is sent now, and with no
        // active conversation sendMessage turns it into startConversation.
        if (conversations == null) {
            //No hay conversaciones
            disableActiveConversation();
            sendPendingMessageIfExists();
            view.hideLoadingView();
        }else{
            Date dateConversation = conversations.get(conversations.size() - 1).getCreationDate();

            // When the last conversation's status flag is false, its state is looked up; when
            // true, loading just ends and hasActiveConversation stays false, so the next send
            // starts a new conversation.
            if (!conversations.get(conversations.size() - 1).getStatusConversation()) {

                getConversationStateMovement(conversationID, dateConversation);

            } else {
                view.hideLoadingView();
            }
        }
    }

    /**
     * Sends and clears the one parked attachment; without one it does nothing.
     */
    private void sendPendingMessageIfExists() {
        if (pendingMessage != null) {
            sendMessage(pendingMessage);
            pendingMessage = null;
        }
    }

    /**
     * Clears the active conversation so the next send goes through startConversation, unless
     * conversationEnCurso was already set.
     */
    public void disableActiveConversation() {
        hasActiveConversation = false;
        if (activeConversation != null)
            activeConversation = null;
    }

    /**
     * Ignored when no conversation is active, for example after disableActiveConversation ran
     * before the state response came.
     */
    public void setState(Conversation.States states) {
        if (activeConversation != null)
            activeConversation.setState(states);
    }

    @Override
    public void getConversationStateMovement(final String idConv, Date dateConv) {
        // Marks the last conversation active before the request, so hasActiveConversation is
        // already true while the state is still unknown; conversations must be non-empty here.
        setActiveConversation();
        Calendar c = Calendar.getInstance();
        c.setTime(dateConv);
        // The state is kept per year and month, e.g. a creation date in month 03 of year YYYY
        // gives the key "YYYY03".
        String month = DateFormat.format("MM", dateConv).toString();
        String idDateMov = DateFormat.format("yyyy", dateConv).toString() + month;

        firebaseManager.getConversationStateMovement(idConv, idDateMov, userID, userRol, new OnFirebaseValue<Integer>() {
            @Override
            public void onResponse(Integer s) {
                // With no state on the server the end-chat button is hidden and the conversation
                // stays active with its state unchanged.
                if (s == null) {
                    view.goneButtonEndChat();
                    return;
                }

                // Server codes map to states: 1 SIN_CONTESTAR, 2 EN_CURSO, 3 FACTURADO, and 4 or
                // any other value NO_CONTESTADO.
                switch (s) {
                    case 1:
                        //SIN_CONTESTAR
                        setState(Conversation.States.SIN_CONTESTAR);
                        break;
                    case 2:
                        //EN_CURSO
                        setState(Conversation.States.EN_CURSO);
                        break;
                    case 3:
                        //FACTURADO
                        setState(Conversation.States.FACTURADO);
                        break;
                    case 4:
                        //NO_CONTESTADO
                        setState(Conversation.States.NO_CONTESTADO);
                        break;
                    default:
                        setState(Conversation.States.NO_CONTESTADO);
                        break;
                }

                // The conversation may have been cleared while the request was pending.
                if (activeConversation == null) return;

                // An open state loads messages once, and a closed state disables the chat.
                if (activeConversation.getState() != null) {
                    if (activeConversation.getState() == Conversation.States.EN_CURSO || activeConversation.getState() == Conversation.States.SIN_CONTESTAR) {

                        conversationEnCurso = true;
                        if (!messagesReady) {
                            getMessages();
                        }

                    } else if (activeConversation.getState() == Conversation.States.FACTURADO || activeConversation.getState() == Conversation.States.NO_CONTESTADO) {
                        //Deshabilitar el chat

                        view.disableChat();
                        disableActiveConversation();
                        view.hideLoadingView();
                    }
                }

            }
        });


    }

    /**
     * Always takes the last conversation, the same one whose id and date getConversations stored.
     */
    public void setActiveConversation() {
        hasActiveConversation = true;
        activeConversation = conversations.get(conversations.size() - 1);
    }
    //endregion


    //region Send Messages
    @Override
    public void sendMessage(String msg) {
        // Blank or whitespace-only text is not sent; other text is sent as its UTF-8 bytes.
        if (!msg.trim().isEmpty()) {
            Message message = new Message(msg.getBytes(StandardCharsets.UTF_8));
            message.setTypeMessage(Message.Type.TEXT);
            sendMessage(message);
        }
    }

    /**
     * Routing: EN_CURSO posts into the conversation; SIN_CONTESTAR posts when the sender's side
     * created it and answers when the other side did, e.g. a patient replying to a doctor-created
     * conversation uses sendAnswerMessage. Any other state only logs and drops the message; with
     * no active conversation it starts one, unless conversationEnCurso is set, in which case it is
     * dropped.
     */
    @Override
    public void sendMessage(Message message) {
        if (hasActiveConversation) {
            //Existe conversación
            if (activeConversation.getState() == Conversation.States.EN_CURSO) {
                //enviar mensaje
                sendMessageRequest(message);
            } else if (activeConversation.getState() == Conversation.States.SIN_CONTESTAR) {
                if (userRol == Roles.USUARIO) {
                    //flujo paciente
                    if (activeConversation.getDoctorCreated()) {
                        //Doctor creó la conversación
                        sendAnswerMessage(message);
                    } else {
                        //Paciente creó la conversación
                        sendMessageRequest(message);
                    }
                } else {
                    if (activeConversation.getDoctorCreated()) {
                        sendMessageRequest(message);
                    } else {
                        sendAnswerMessage(message);
                    }
                }
            } else {
                //Estado en el que no se pueden enviar mensajes
                Log.e(tagChat, "Esto no deberia pasar");
            }
        } else  if(!conversationEnCurso){
            //Debe dar consulta pero primero se manda el mensaje
            startConversation(message);
        }
    }

    /**
     * Posts a message into the current conversation; the id fields come from the family and
     * convenio flags read in start().
     */
    @Override
    public void sendMessageRequest(final Message message) {
        showLoadingMessage();
        String idFamily = "";
        // The family id is filled with the user's id only for the USUARIO role in a family chat.
        if (userRol == Roles.USUARIO) {
            if (isFamiliy) idFamily = userID;
        }
        try {
            // A CryptoException thrown while building the request means nothing is sent; the catch
            // below only hides the indicator.
            volleymanager.sendMessage(contactUserID, idFamily, convenioId, categoryConvenio, token, conversationID, message.getMessageByte(), message.getType(), message.getFileType(), new OnVolleyResponse() {
                @Override
                public void onResponse(JSONObject object) {
                    // Response code "UT04" gets its own message text and skips the status check;
                    // otherwise a false "status" shows the generic send error.
                    if (object.has("code")) {
                        try {
                            if (object.getString("code").equals("UT04")) {
                                view.showToast(mContext.getString(R.string.mdl_chat_mainchat_error_sending_message_UT04), Toast.LENGTH_LONG);
                                hideLoadingMessage();
                                return;
                            }
                        } catch (JSONException e) {
                        }
                    }
                    if (object.has("status")) {
                        try {
                            if (!object.getBoolean("status")) {
                                view.showToast(mContext.getString(R.string.mdl_chat_mainchat_error_sending_message), Toast.LENGTH_LONG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    hideLoadingMessage();
                }

                @Override
                public void onError(VolleyError error) {
                    // Errors are retried through onErrorVolley with code 1, which re-runs this
                    // method.
                    onErrorVolley(error, message, 1);
                    hideLoadingMessage();
                }
            });
        } catch (CryptoException e) {
            e.printStackTrace();
            hideLoadingMessage();
        }
    }

    /**
     * Replies into a conversation the other side created; the input is disabled until the request
     * ends so the user cannot send twice meanwhile.
     */
    @Override
    public void sendAnswerMessage(final Message message) {
        showLoadingMessage();
        view.disableChat();

        String idFamily = "";
        if (userRol == Roles.USUARIO) {
            if (isFamiliy) idFamily = userID;
        }
        try {
            // Uses the active conversation's creation date instead of conversationDate; both come
            // from the last conversation.
            volleymanager.sendAnswerMessage(token, activeConversation.getCreationDate(), conversationID, message.getMessageByte(), message.getType(), idFamily, message.getFileType(), new OnVolleyResponse() {
                @Override
                public void onResponse(JSONObject object) {
                    if (object.has("code")) {
                        try {
                            if (object.getString("code").equals("UT04")) {
                                view.showToast(mContext.getString(R.string.mdl_chat_mainchat_error_sending_message_UT04), Toast.LENGTH_LONG);
                                hideLoadingMessage();
                                return;
                            }
                        } catch (JSONException e) {
                        }
                    }
                    if (object.has("status")) {
                        try {
                            if (!object.getBoolean("status")) {
                                view.showToast(mContext.getString(R.string.mdl_chat_mainchat_error_sending_message), Toast.LENGTH_LONG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Every exit path, success, error and CryptoException, re-enables the chat
                    // input.
                    hideLoadingMessage();
                    view.enableChat();
                }

                @Override
                public void onError(VolleyError error) {
                    Log.e(tag, "onResponse: " + msgNotSend);
                    onErrorVolley(error, message, 2);
                    hideLoadingMessage();
                    view.enableChat();
                }
            });
        } catch (CryptoException e) {
            e.printStackTrace();
            hideLoadingMessage();
            view.enableChat();
        }

    }

    /**
     * Opens a new conversation with this message as its first content; the input stays disabled
     * until the request ends.
     */
    @Override
    public void startConversation(final Message message) {
        showLoadingMessage();
        view.disableChat();

        String idPatient = "";
        if (userRol == Roles.USUARIO) {
            if (isFamiliy) idPatient = userID;
        }

        String caseId = "";
        // An optional CASE_ID argument is forwarded; without it an empty string is sent.
        if (mArgs.containsKey("CASE_ID")) caseId = mArgs.getString("CASE_ID");

        try {
            volleymanager.startConversation(token, contactUserID, convenioId, categoryConvenio, message.getMessageByte(), message.getType(), idPatient, message.getFileType(), caseId, new OnVolleyResponse() {
                @Override
                public void onResponse(JSONObject object) {
                    if (object.has("status")) {
                        try {
                            if (!object.getBoolean("status")) {
                                view.showToast(mContext.getString(R.string.mdl_chat_mainchat_error_sending_message), Toast.LENGTH_LONG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // After a successful start the new-message listener is attached so the
                    // conversation's messages show up; this response has no "UT04" check.
                    getNewMessage();
                    hideLoadingMessage();
                    view.enableChat();
                }

                @Override
                public void onError(VolleyError error) {
                    Log.e(tag, "onResponse:" + msgNotSend);
                    onErrorVolley(error, message, 3);
                    hideLoadingMessage();
                    view.enableChat();
                }
            });
        } catch (CryptoException e) {
            e.printStackTrace();
            hideLoadingMessage();
            view.enableChat();
        }
    }

    /**
     * Non-connection errors are retried up to three times, each after a token refresh; e.g. with
     * retry at 0, three failures raise it to 3 and start three re-sends, and the fourth failure
     * shows the toast and resets it to 0. A NoConnectionError or a null error shows the toast at
     * once.
     */
    private void onErrorVolley(final VolleyError error, final Message message, final int functionToCall) {
        if (error != null) {
            if (error instanceof NoConnectionError) {
                //Internet No Disponible
                view.showToast(mContext.getString(R.string.mdl_chat_mainchat_error_sending_message_internet), Toast.LENGTH_LONG);
                retry = 0;
            } else {
                if (retry == 3) {
                    view.showToast(mContext.getString(R.string.mdl_chat_mainchat_error_sending_message_internet), Toast.LENGTH_LONG);
                    retry = 0;
                } else {
                    retry++;
                    // After the refresh, Volleymanager gets the new token and the send is re-run:
                    // 1 sendMessageRequest, 2 sendAnswerMessage, 3 startConversation.
                    helperToken = new FirebaseAuthHelper(mContext, new OnTokenComplete() {
                        @Override
                        public void onComplete(String nToken, String e) {
                            volleymanager.setToken(nToken);
                            switch (functionToCall) {
                                case 1:
                                    sendMessageRequest(message);
                                    break;
                                case 2:
                                    sendAnswerMessage(message);
                                    break;
                                case 3:
                                    startConversation(message);
                                    break;
                            }
                        }
                    });
                    helperToken.refreshToken();
                }
            }
        } else {
            view.showToast(mContext.getString(R.string.mdl_chat_mainchat_error_sending_message_internet), Toast.LENGTH_LONG);
            retry = 0;
        }
    }

    /**
     * Decrements the in-flight count without going below zero and hides the indicator only at
     * zero, e.g. two sends at 2 leave it shown after the first finishes.
     */
    private void hideLoadingMessage() {
        if (sentMessages != 0) sentMessages--;
        if (sentMessages == 0) {
            view.hideLoadingMessage();
        }
    }

    /**
     * Paired with hideLoadingMessage; every send path calls this first.
     */
    private void showLoadingMessage() {
        sentMessages++;
        view.showLoadingMessage();
    }
    //endregion

    //region Get Messages
    @Override
    public void getNewMessage() {
        //Cuando se escuche agregar un mensaje y se halla marcado como leido
        //Mostrar en pantalla
        tenSecondsFirebase = true;
        // The Handler uses the calling thread's looper, and after 10 seconds the flag goes false
        // for messages that arrive later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tenSecondsFirebase = false;
            }
        }, 10000);
        // New messages are appended and scrolled to, then the unread count is reset and the
        // message is marked read, so an open chat keeps everything read.
        firebaseManager.getNewMessage(userRol, userID, contactUserID, convenioId, new OnFirebaseMessageValue<Message>() {
            @Override
            public void onNewMessage(Message s) {
                if (s != null) {
                    adapterMessage.addMessage(s, tenSecondsFirebase);
                    chatRecycler.scrollToPosition(adapterMessage.getListMessages().size() - 1);
                    firebaseManager.restoreUnreadMessages(userRol, userID, contactUserID, convenioId);
                    firebaseManager.readMessage(userRol, userID, contactUserID, convenioId, s.getIdMessage());
                }
            }

            @Override
            public void onChangeMessage(Message s) {
                if (s != null) {
                    // A change for a row not in the adapter shows an error toast and is skipped.
                    int positionMessage = adapterMessage.getIndexMessage(s.getIdMessage());
                    if (positionMessage == -1) {
                        view.showToast(mContext.getString(R.string.mdl_chat_mainchat_error_getting_message), Toast.LENGTH_LONG);
                        return;
                    }
                    Message message = adapterMessage.getMessage(positionMessage);
                    // A row with empty text has not been decrypted yet: TEXT is decrypted in place
                    // and images go through downloadFile. Other types are left as they are.
                    if (message.getMessage().equals("")) {
                        try {
                            if (s.getTypeMessage() == Message.Type.TEXT) {
                                s.setMessage(cipherChat.decryptMessage(s.getEncrytMessage()));
                                adapterMessage.changeMessage(s, positionMessage);

                                chatRecycler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapterMessage.notifyDataSetChanged();
                                    }
                                });

                                chatRecycler.scrollToPosition(adapterMessage.getListMessages().size() - 1);
                            } else if (s.getTypeMessage() == Message.Type.IMAGE) {
                                downloadFile(s.getEncrytMessage(), s.getIdMessage(),s.getType());
                            }
                        } catch (CryptoException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A row that already has text keeps it: the decrypted text or local path
                        // is copied onto the incoming message before it replaces the row.
                        s.setMessage(message.getMessage());
                        adapterMessage.changeMessage(s, positionMessage);

                        chatRecycler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapterMessage.notifyDataSetChanged();
                            }
                        });

                        chatRecycler.scrollToPosition(adapterMessage.getListMessages().size() - 1);
                    }
                }
            }
        });
    }
    //endregion

    //region Conversations Measures
    private void deleteUnansweredMessages(String idConv) {
        messages = adapterMessage.getListMessages();
        if (!activeConversation.getDoctorCreated()) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getIdConversation() == null) {
                    break;
                } else if (messages.get(i).getIdConversation().equals(idConv)) {
                    messages.remove(i);
                } else {
                    break;
                }
            }

            adapterMessage.setListMessage(messages);
            adapterMessage.notifyDataSetChanged();

            chatRecycler.scrollToPosition(adapterMessage.getListMessages().size() - 1);
        }
    }

    private void deleteUnansweredMessages() {
        if (messagesReady && conversationStateReady) {
            String idConv = "";
            boolean deleteMessage = false;
            for (int i = messages.size() - 1; i >= 0; i--) {
                String currentIdConv = messages.get(i).getIdConversation();

                if (currentIdConv == null) {
                    //Solo quedan los mensajes informativos iniciales
                    return;
                }

                if (!idConv.equals(currentIdConv)) {
                    deleteMessage = false;
                    //Buscar estado de conversaciones y borrar.
                    for (Conversation conversation : conversations) {
                        if (conversation.getConversationID().equals(currentIdConv) && conversation.getStatusConversation()) {
                            deleteMessage = true;
                            messages.remove(i);
                            break;
                        }
                    }
                } else if (deleteMessage) {
                    messages.remove(i);
                }
                idConv = currentIdConv;
            }

            adapterMessage.setListMessage(messages);
            adapterMessage.notifyDataSetChanged();

            chatRecycler.scrollToPosition(adapterMessage.getListMessages().size() - 1);

            view.hideLoadingView();

            messagesInAdapter = true;

            justOnceDeleteUnansweredMessages = true;
        }
    }
    //endregion

    //region Information About Contact(Patient or Doctor)

    //For browser View
    @Override
    public boolean getVisibilityHealthData() {
        // Health data is offered only to the specialist role, and the call action below only to
        // the user role.
        return userRol == Roles.ESPECIALISTA;
    }

    @Override
    public boolean getVisibilityStartCall(){
        return userRol == Roles.USUARIO;
    }


    //For Chat View
    public void getDataContact() {
        // A user-role account sees the doctor's name with a "Dr(a) " prefix, photo and
        // availability; a specialist sees the family member's or patient's name and photo, with
        // availability null.
        if (userRol == Roles.USUARIO) {
            firebaseManager.getDataDoctor(contactUserID, new OnFirebaseValue<Doctor>() {
                @Override
                public void onResponse(Doctor doctor) {
                    contactDoctor = doctor;
                    view.pushDataContact("Dr(a) " + doctor.getFullName(), doctor.getPhoto(), doctor.getAvailability());
                    // Loading is hidden only once messages are in the adapter, so contact data
                    // arriving first does not hide the loading view early.
                    if (messagesInAdapter) {
                        view.hideLoadingView();
                    }
                }
            });

        } else {
            // The patient's name is kept for the health-data screen and the medical note.
            if (isFamiliy) {
                firebaseManager.getDataFamily(contactUserID, new OnFirebaseValue<Patient>() {
                    @Override
                    public void onResponse(Patient familia) {
                        patientName = familia.getFullName();
                        view.pushDataContact(familia.getFullName(), familia.getPhoto(), null);
                        if (messagesInAdapter) {
                            view.hideLoadingView();
                        }
                    }
                });
            } else {
                firebaseManager.getDataPatient(contactUserID, new OnFirebaseValue<Patient>() {
                    @Override
                    public void onResponse(Patient patient) {
                        patientName = patient.getFullName();
                        view.pushDataContact(patient.getFullName(), patient.getPhoto(), null);
                        if (messagesInAdapter) {
                            view.hideLoadingView();
                        }
                    }
                });
            }
        }
    }

    private String getMessageStartChat() {
        if (userRol == Roles.USUARIO) {
            if (contactDoctor.getAvailability() == Doctor.Availability.DISPONIBLE) {
                return mContext.getString(R.string.mdl_chat_mainchat_startChatPatientDoctorAvailable);
            } else {
                return mContext.getString(R.string.mdl_chat_mainchat_startChatPatientDoctorNoAvailable);
            }
        } else {
            return mContext.getString(R.string.mdl_chat_mainchat_startChatDoctor);
        }
    }

    /**
     * Chooses the end-of-chat text by role.
     */
    @Override
    public String getMessageEndChat() {
        if (userRol == Roles.USUARIO) {
            return mContext.getString(R.string.mdl_chat_mainchat_endChatPatient);
        } else {
            return mContext.getString(R.string.mdl_chat_mainchat_endChatDoctor);
        }
    }


    /**
     * Firebase answers with a permission value: 1 opens the health-data screen, while null or any
     * other value shows the no-permission toast.
     */
    @Override
    public void healthData() {
        firebaseManager.getIsShowClinicHistory(isFamiliy, contactUserID, userID, new OnFirebaseValue<Integer>() {
            @Override
            public void onResponse(Integer s) {
                if (s == null) {
                    view.showToast(mContext.getString(R.string.mdl_chat_mainchat_no_permissions_clinic_history), Toast.LENGTH_LONG);
                    return;
                }
                if (s == 1) {
                    HealthDataVW healthDataVW = new HealthDataVW();
                    // The patient's name is written into the shared args bundle, which is then
                    // given to the health-data screen.
                    mArgs.putString("USER_NAME", patientName);
                    healthDataVW.setArguments(mArgs);
                    view.goTo(healthDataVW);
                } else {
                    view.showToast(mContext.getString(R.string.mdl_chat_mainchat_no_permissions_clinic_history), Toast.LENGTH_LONG);
                }

            }
        });
    }
    //endregion

    @Override
    public void endChat() {
        // Does nothing without an active conversation. The request sends conversationDate and
        // conversationID from the last conversation.
        if (hasActiveConversation) {
            // Captured now because activeConversation and its state (the backend marks it billed)
            // can change before the response arrives.
            final Conversation finalConversation = activeConversation;
            final Conversation.States finalState = activeConversation.getState();
            volleymanager.endConversation(token, conversationDate, conversationID, new OnVolleyResponse() {
                @Override
                public void onResponse(JSONObject object) {
                    // On success the end button is hidden; the medical note opens only for a
                    // specialist whose conversation was EN_CURSO when endChat was called.
                    view.goneButtonEndChat();
                    if (userRol == Roles.ESPECIALISTA && finalState == Conversation.States.EN_CURSO) {
                        MedicalNoteVW medicalNoteVW = new MedicalNoteVW();
                        medicalNoteVW.setUserid(contactUserID);
                        // The service type is the Chat ordinal plus one.
                        medicalNoteVW.setTypeService(CalificationVW.TypeService.Chat.ordinal() + 1);
                        medicalNoteVW.setServiceID(finalConversation.getConversationID());
                        medicalNoteVW.setPatientName(patientName);
                        // In a family chat the note's user id is replaced by familyId and the
                        // contact becomes the family id.
                        if (isFamiliy) {
                            medicalNoteVW.setUserid(familyId);
                            medicalNoteVW.setIdFamily(contactUserID);
                        }
                        if (isConvenio) {
                            medicalNoteVW.setIdBA(convenioId);
                            medicalNoteVW.setCategoryID(categoryConvenio);
                        }
                        view.launchMedicalNote(medicalNoteVW);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    view.showToast(mContext.getString(R.string.mdl_chat_mainchat_error_endConversation), Toast.LENGTH_LONG);
                }
            });
        }
    }


    /**
     * Stops the background pieces; after this the presenter should not be used, since the player
     * field is null and listeners are gone.
     */
    @Override
    public void finish() {
        if (download != null) download.onDestroy();
        firebaseManager.finish();
        chatRecycler.removeCallbacks(mUpdateTimeRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }


    //region Photo Manage
    @Override
    public void btnClipClicked() {
        view.showActionClip();
    }

    @Override
    public void btnSendPhotoClicked() {
        // Without camera permission the request is shown and this returns; cameraPermissionGranted
        // calls this method again.
        if (!requestCameraPermission()) return;
        view.hideActionClip();
        boolean isDirectoryCreated = false;
        // The photo itself goes to the Pictures folder, but the camera is launched only when
        // tmpChat exists or can be created.
        File fileDir = new File(SAVE_DIRECTORY);
        isDirectoryCreated = fileDir.exists();
        if (!isDirectoryCreated)
            isDirectoryCreated = fileDir.mkdirs();

        // Seconds since the epoch form the file prefix; createTempFile adds its own unique suffix.
        String timeStamp = String.format("%s", String.valueOf(System.currentTimeMillis() / 1000));
        File photoFile = null;
        try {
            File storageDir = mContext.getExternalFilesDir(
                    Environment.DIRECTORY_PICTURES);
            photoFile = File.createTempFile(
                    timeStamp,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException ex) {
            view.showToast(mContext.getString(R.string.mdl_chat_mainchat_error_open_camera), Toast.LENGTH_SHORT);
            return;
        }

        if (isDirectoryCreated) {
            // The authority is the package name plus ".provider", which must match a FileProvider
            // declared for the app; the content URI lets the camera app write the photo.
            Uri photoUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", photoFile);
            // photoFile created successfully
            currentPhotoPath = photoFile.getAbsolutePath();
            // The path is kept in currentPhotoPath because the camera result does not return the
            // file.
            Intent photoCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            photoCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // With no camera app that handles the intent, nothing happens and no message is shown.
            if (photoCaptureIntent.resolveActivity(mContext.getPackageManager()) != null)
                view.launchActivityForResult(photoCaptureIntent, TAKE_PHOTO_REQUEST);
        }

    }


    @Override
    public void btnSendFileClicked() {
        // The picker asks for any type but limits the choice to PDFs and images through
        // EXTRA_MIME_TYPES.
        if (!requestStoragePermission()) return;
        view.hideActionClip();
        String[] mimetypes = {"application/pdf", "image/*"};
        Intent pickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickerIntent.setType("*/*");
        pickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        if (pickerIntent.resolveActivity(mContext.getPackageManager()) != null)
            view.launchActivityForResult(pickerIntent, PICK_FILE_REQUEST);
    }


    /**
     * Reads an image from a content URI or, when pictureURI is null, from a file, then shrinks,
     * rotates, compresses it to JPEG and sends it or parks it.
     */
    private void transformAndSendImage(Uri pictureURI, File pictureFile) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream input = null;
        // Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the size, so no pixels are loaded; the stream is closed and
        // reopened for the second pass because the first read consumed it.
        options.inJustDecodeBounds = true;//only measures
        try {
            if (pictureURI != null) input = mContext.getContentResolver().openInputStream(pictureURI);
            else input = new FileInputStream(pictureFile);

            BitmapFactory.decodeStream(input, null, options);
        } catch (FileNotFoundException e) {
            Log.e(tagChat, "onResponse: onActivityResultImage");
        } finally {
            try {
                if (input != null) input.close();
            } catch (IOException e) {
                Log.e(tagChat, "onResponse: onActivityResultImage");
            }
        }
        // A failed first pass leaves the size fields unset and the later null-bitmap check ends
        // the method.
        int width = options.outWidth;
        int height = options.outHeight;
        options.inJustDecodeBounds = false;// now to decode
        Bitmap bm = null;
        // The second pass decodes at full size since no sample size is set; scaling comes
        // afterwards.
        try {
            if (pictureURI != null)
                input = mContext.getContentResolver().openInputStream(pictureURI);
            else input = new FileInputStream(pictureFile);

            bm = BitmapFactory.decodeStream(input, null, options);
        } catch (FileNotFoundException e) {
            Log.e(tagChat, "onResponse: onActivityResultImage");
        } finally {
            try {
                if (input != null) input.close();
            } catch (IOException e) {
                Log.e(tagChat, "onResponse: onActivityResultImage");
            }
        }

        // An unreadable image shows the generic send error and nothing is sent.
        if (bm == null) {
            view.showToast(mContext.getString(R.string.mdl_chat_mainchat_error_sending_message), Toast.LENGTH_LONG);
            return;
        }

        // we check resolution
        if (width > 2000) {
            // Images wider than 2000 px are halved once in both sides, e.g. 4000x3000 becomes
            // 2000x1500, while 6000 px wide only drops to 3000.
            width = width / 2;
            height = height / 2;
        }

        Bitmap bitmap = Bitmap.createScaledBitmap(bm, width, height, false);
        String filePath = null;
        // EXIF orientation needs a file path: for a URI it is resolved through FileUtility, and
        // any failure just skips rotation.
        if (pictureURI != null)
            try {
                filePath = (FileUtility.getRealPathFromURI(mContext, pictureURI));
            } catch (Exception ex) {
                Log.e(TAG, "transformAndSendImage: ", ex.fillInStackTrace());
            }
        else
            filePath = pictureFile.getAbsolutePath();

        ExifInterface exif = null;
        if (filePath != null) {
            try {
                exif = new ExifInterface(filePath);
            } catch (Exception ex) {
                Log.e(TAG, "transformAndSendImage: ", ex.fillInStackTrace());
            }
        }

        if (exif != null) {
            try {
                // EXIF orientation 6 rotates 90 degrees, 3 rotates 180 and 8 rotates 270; other
                // values, including mirrored ones and the missing-tag default of 0, leave the
                // image as decoded.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                switch (orientation) {
                    case 8:
                        bitmap = rotateImage(bitmap, 270);
                        break;
                    case 3:
                        bitmap = rotateImage(bitmap, 180);
                        break;
                    case 6:
                        bitmap = rotateImage(bitmap, 90);
                        break;
                }
            } catch (Exception ex) {
                Log.e(TAG, "transformAndSendImage: ", ex.fillInStackTrace());
            }
        }

        //we compress it.
        if (bitmap.getByteCount() < 2000000)
        //If not too big (less than 2MB) just send it compressed at max quality
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        else
        // If too big, we compress it at 50% and send.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);

        // The bytes are the JPEG written above: quality 100 when the decoded bitmap's in-memory
        // size is under 2000000 bytes, else 50; e.g. an ARGB_8888 bitmap of 2000x1500 takes
        // 12000000 bytes and gets quality 50.
        Message message = new Message(baos.toByteArray());
        message.setTypeMessage(Message.Type.IMAGE);

        // Before the conversation list has loaded, the image waits in pendingMessage.
        if (conversationsReady) sendMessage(message);
        else pendingMessage = message;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Images go through the same resizing path as photos. A PDF is
        // sent as the bytes of its content URI string.
        if (requestCode == PICK_FILE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            String mimeType = mContext.getContentResolver().getType(uri);
            if (mimeType != null) {
                // The type before the slash picks the path: any "image/..." goes through
                // transformAndSendImage, exactly "application/pdf" is sent as a PDF, and other
                // types are ignored.
                String[] split = mimeType.split("/");
                String type = split[0];
                if (type.equalsIgnoreCase("image")) {//Is image
                    transformAndSendImage(uri, null);
                } else if (mimeType.equalsIgnoreCase("application/pdf")) {
                    String uriString = uri.toString();
                    // getBytes() here uses the platform default charset, unlike text messages,
                    // which use UTF-8.
                    Message newMessage = new Message(uriString.getBytes());
                    newMessage.setTypeMessage(Message.Type.PDF);
                    if (conversationsReady) sendMessage(newMessage);
                    else pendingMessage = newMessage;
                }
            } else {
                Log.e(TAG, "onActivityResult: MIMETYPE undefined");
            }
        } else if (requestCode == TAKE_PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
            // The photo is first announced to the media scanner, then read back from the path
            // saved when the camera was launched.
            galleryAddPic();
            transformAndSendImage(null, new File(currentPhotoPath));
        }
    }

    /**
     * Broadcasts a media scan for the new photo so gallery apps can list it.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(currentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        mContext.sendBroadcast(mediaScanIntent);
    }

    /**
     * Returns a new bitmap rotated about its origin with filtering on; callers replace their
     * reference with it.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    //endregion

    //region Permissions
    //region Recorder permission
    @Override
    public boolean requestMicPermission() {
        // Each permission check returns true only when the permission is already held; otherwise
        // it asks through EasyPermissions on the view, which must therefore be a support Fragment,
        // and returns false while the request is pending. The numbers 124, 125 and 126 tell the
        // requests apart in the permission result.
        String[] perms = {Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(mContext, perms)) {
            return true;
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions((Fragment) view, mContext.getString(R.string.mdl_permission_request_audio),
                    124, perms);
            return false;
        }
    }
    //endregion

    //region Storage permission
    private boolean requestStoragePermission() {

        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(mContext, perms)) {
            return true;
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions((Fragment) view, mContext.getString(R.string.mdl_permission_request_storage),
                    125, perms);
            return false;
        }
    }
    //endregion

    //region Camera permission
    private boolean requestCameraPermission() {

        String[] perms = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(mContext, perms)) {
            return true;
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions((Fragment) view, mContext.getString(R.string.mdl_permission_request_camera),
                    126, perms);
            return false;
        }
    }

    //endregion

    //region permission grant
    @Override
    public void storagePermissionGranted() {
        // After storage permission is granted the rows are redrawn; the refresh is posted to the
        // RecyclerView's queue.
        chatRecycler.post(new Runnable() {
            @Override
            public void run() {
                adapterMessage.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void cameraPermissionGranted() {
        // Camera permission resumes the photo flow that was interrupted.
        btnSendPhotoClicked();
    }
    //endregion
    //endregion

    //region Recorder Actions
    @Override
    public boolean startRecording() {
        // The recorder helper is created on first use and reused for later recordings.
        if (recorderHelper == null)
            recorderHelper = new RecorderHelper(mContext, onRecordListener);

        // A playing voice note is paused first: calling playMessage with the playing index takes
        // its pause branch.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            playMessage(playingIndex);
        }
        boolean result = recorderHelper.startRecording();

        // The time display starts only when recording actually began.
        if (result) {
            chatRecycler.post(recordingTimeRunnable);
        }
        return result;

    }

    @Override
    public void stopRecording() {
        // Stops the timer first, then sends a successful recording as a voice note; an empty or
        // null path sends nothing.
        chatRecycler.removeCallbacks(recordingTimeRunnable);

        if (recorderHelper != null) {
            String path = recorderHelper.stopRecording();
            if (path != null && !path.equals("")) {
                Log.i(TAG, "stopRecording: success");
                sendVoiceNote(path);
            } else {
                Log.i(TAG, "stopRecording: fail");
            }
        }
        // The time display is reset whether or not a recording was sent.
        view.setTimeRecording(0L);
    }

    @Override
    public void cancelRecording() {
        // Cancelling stops the recorder like stopRecording but deletes the file instead of sending
        // it.
        chatRecycler.removeCallbacks(recordingTimeRunnable);
        view.setTimeRecording(0L);

        if (recorderHelper != null) {
            String path = recorderHelper.stopRecording();
            if (path != null && !path.equals("")) {
                Log.i(TAG, "cancelRecording: success");
                recorderHelper.deleteFile(path);
            } else {
                Log.i(TAG, "cancelRecording: fail");
            }
        }
    }

    private void sendVoiceNote(String path) {
        // The recorder path is a URI string, so it is parsed with URI.create before building the
        // File.
        File recordedFile = new File(URI.create(path));
        // The buffer is sized by the file length and filled by a single read.
        byte[] byteArray = new byte[(int) recordedFile.length()];
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(recordedFile))) {
            bis.read(byteArray, 0, byteArray.length);
            Message newMessage = new Message(byteArray);
            newMessage.setTypeMessage(Message.Type.VOICE);
            sendMessage(newMessage);
        } catch (FileNotFoundException ex) {
            view.showToast(mContext.getString(R.string.mdl_chat_mainchat_error_sending_message), Toast.LENGTH_LONG);
            Log.e(TAG, "sendVoiceNote: ", ex.fillInStackTrace());
        } catch (IOException ex) {
            view.showToast(mContext.getString(R.string.mdl_chat_mainchat_error_sending_message), Toast.LENGTH_LONG);
            Log.e(TAG, "sendVoiceNote: ", ex.fillInStackTrace());
        }
        // The recording is deleted afterwards even when reading it failed, since the message
        // already holds its bytes.
        recorderHelper.deleteFile(path);
    }
    //endregion

    @Override
    public void returnDataCall(JSONObject data) {
    }

    @Override
    public String getCurrentIdContact() {
        return contactUserID;
    }

    @Override
    public String getCurrentBAId() {
        return convenioId;
    }

    @Override
    public void calificateAction(Boolean like, String commentCalificate) {
        // The rating is stored against conversationID, the last conversation.
        firebaseManager.calificate(userID, contactUserID, like, commentCalificate, conversationID);
        Log.i("commentCalificateAction", commentCalificate);
    }

    @Override
    public void startCall() {
        // Actions are disabled and loading shown until the call request answers; both are undone
        // on success, JSON failure and error.
        view.disableActions(true);
        view.showLoadingView();
        String idFamily = "";
        // Unlike the send paths, the family id is set here without a role check.
        if (isFamiliy) idFamily = userID;
        callerHelper.startCall(contactUserID, convenioId, categoryConvenio, idFamily, "", "", "", token, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    // The bundle is cloned so the call screen gets VIDEOLLAMADA_ID, read from
                    // "videoCallId", without changing this screen's args.
                    Bundle argsCall = (Bundle) mArgs.clone();
                    argsCall.putString("VIDEOLLAMADA_ID", (String) object.get("videoCallId"));
                    view.launchCall(argsCall);
                } catch (JSONException ex) {
                    Log.e(TAG, "startCallChatPTError", ex.fillInStackTrace());
                }
                view.disableActions(false);
                view.hideLoadingView();
            }

            @Override
            public void onError(VolleyError error) {
                view.disableActions(false);
                Log.e(TAG, "onError: hideLoadingView");
                view.hideLoadingView();
                view.showToast(mContext.getString(R.string.mdl_videoCall_errorInitCall), Toast.LENGTH_LONG);
            }
        });
    }


    //region PLAYER
    @Override
    public void playMessage(int index) {
        // Tap handling: with no player one is created and the note loads; tapping the playing note
        // pauses it; tapping another note while one plays resets and loads the new one; with the
        // player stopped, playPausedPlayer resumes or switches.
        Log.i(TAG, "playMessage: " + index);
        userPause = false;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                // Integer playingIndex is unboxed here, so this compares values; the null check
                // comes first because unboxing null would throw.
                if (playingIndex != null && index == playingIndex) {
                    mediaPlayerPause();
                    updatePlayingCell(PlayerState.PAUSED);
                    userPause = true;
                } else {
                    mediaPlayerReset();
                    playIndex(index);
                }
            } else {
                playPausedPlayer(index);
            }

        } else {
            initPlayer();
            playIndex(index);
        }
    }

    @Override
    public void sliderValueDidChange(int index, int value) {
        // The slider value is a percentage saved on the message, so a note that is not playing
        // starts there when played; for the playing note it is also kept for the seek when the
        // drag ends.
        if (playingIndex != null && index == playingIndex) {
            customPositionMedia = value;
        }

        // The time label follows the slider, e.g. 25 percent of a 60000 ms note shows 15000 ms.
        Message message = adapterMessage.getMessage(index);
        message.setAudioCustomPosition(value);
        updateTimeCell(message, index);
    }

    @Override
    public void startTrakingTouch(int index) {
        // Dragging the playing note's slider pauses playback and clears any earlier drag value.
        if (playingIndex != null && index == playingIndex) {
            customPositionMedia = null;
            updatePlayingCell(PlayerState.PAUSED);
            mediaPlayerPause();
        }
    }

    @Override
    public void stopTrakingTouch(int index) {
        if (playingIndex != null && index == playingIndex) {
            // For example, 40 percent of a 90000 ms note seeks to 36000 ms. No seek is made when
            // the slider did not change during this touch.
            if (customPositionMedia != null) {
                int seek = (mediaPlayer.getDuration() * customPositionMedia) / 100;
                mediaPlayer.seekTo(seek);
            }
            // Playback resumes after a drag only if the user had not paused the note before.
            if (!userPause) {
                updatePlayingCell(PlayerState.PLAYING);
                mediaPlayerPlay();
            }
        }
    }
    //endregion

    //region INTERNAL PLAYER
    private void playPausedPlayer(int index) {
        // The same note resumes from where it paused; another note needs a reset so the player can
        // take a new data source.
        if (playingIndex != null && playingIndex == index) {
            updatePlayingCell(PlayerState.PLAYING);
            mediaPlayerPlay();
        } else {
            mediaPlayerReset();
            playIndex(index);
        }
    }

    /**
     * Sets up the single player: speech content with media usage, this class as the prepared
     * listener, and handlers for errors and completion.
     */
    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setScreenOnWhilePlaying(true);
        AudioAttributes audioAttributes = new AudioAttributes.Builder().
                setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();
        mediaPlayer.setAudioAttributes(audioAttributes);
        mediaPlayer.setOnPreparedListener(this);
        // Returning false from the error handler makes MediaPlayer call the completion listener
        // next.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "MediaPlayer onError: ");
                return false;
            }
        });
        // At the end of a note the player is reset, the row shows paused and its saved position
        // returns to 0; the playing index is cleared and userPause set, so a later drag does not
        // resume.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.i(TAG, "onCompletion: ");
                mediaPlayerReset();
                updatePlayingCell(PlayerState.PAUSED);
                adapterMessage.getMessage(playingIndex).setAudioCustomPosition(0);
                playingIndex = null;
                adapterMessage.setPlayingIndex(playingIndex);

                userPause = true;
            }
        });
    }

    private void playIndex(int index) {
        Message message = adapterMessage.getMessage(index);
        // A note with no local path is downloaded and decrypted first; returnDownload then plays
        // it through playIndexReturn.
        if (message.getMessage() == null || message.getMessage().equals("")) {

            downloadFile(message.getEncrytMessage(), message.getIdMessage(), message.getType());
            return;
        }

        try {
            // setDataSource is only allowed on an idle player, which is why every switch to
            // another note resets first.
            mediaPlayer.setDataSource(message.getMessage());
            setPlayingIndexMessageState(index, PlayerState.LOADING);
            // onPrepared starts playback and applies any saved seek position.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "playIndex: ", e.fillInStackTrace());
            updatePlayingCell(PlayerState.PAUSED);
        }
    }

    /**
     * Same loading as playIndex but without the path check, used once a download has just produced
     * the file.
     */
    private void playIndexReturn(Message message, int index) {

        try {
            mediaPlayer.setDataSource(message.getMessage());
            setPlayingIndexMessageState(index, PlayerState.LOADING);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "playIndex: ", e.fillInStackTrace());
            updatePlayingCell(PlayerState.PAUSED);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i(TAG, "onPrepared: ");
        // The duration is stored on the message when the player reports a positive value; the
        // progress slider and time labels use it.
        Message message = adapterMessage.getMessage(playingIndex);
        if (mediaPlayer.getDuration() > 0)
            message.setDuration(mediaPlayer.getDuration());

        // A saved percent is applied on load, e.g. 50 percent of an 80000 ms note seeks to 40000
        // ms.
        if (message.getAudioCustomPosition() != 0) {
            mediaPlayer.seekTo((mediaPlayer.getDuration() * message.getAudioCustomPosition()) / 100);
        }

        updatePlayingCell(PlayerState.PLAYING);
        mediaPlayerPlay();
    }

    /**
     * Start and pause are paired with posting and removing the progress runnable, so it only runs
     * while playing.
     */
    private void mediaPlayerPlay() {
        mediaPlayer.start();
        chatRecycler.post(mUpdateTimeRunnable);
    }

    private void mediaPlayerPause() {
        mediaPlayer.pause();
        chatRecycler.removeCallbacks(mUpdateTimeRunnable);
    }

    /**
     * Returns the player to idle and resets the previous note's row to its full duration with the
     * slider at zero.
     */
    private void mediaPlayerReset() {
        mediaPlayer.reset();
        chatRecycler.removeCallbacks(mUpdateTimeRunnable);
        final VoiceNoteHolder playingViewHolder = getPlayingViewHolder();
        if (playingViewHolder != null) {
            playingViewHolder.setTime(Message.milliSecondsToTimer(adapterMessage.getMessage(playingIndex).getDuration()));
            playingViewHolder.setSeekValue(0);
        }
    }

    private void setPlayingIndexMessageState(int index, PlayerState state) {
        // When another note was loaded, its row is set to paused before playingIndex moves; the
        // int index unboxes playingIndex for a value comparison.
        if (playingIndex != null && playingIndex != index) {
            updatePlayingCell(PlayerState.PAUSED);
        }
        playingIndex = index;
        adapterMessage.setPlayingIndex(playingIndex);
        updatePlayingCell(state);
    }

    private void updateTimeCell(Message message, int index) {
        // Only a visible row is updated; the cast assumes the row at this index is a voice-note
        // row.
        final RecyclerView.ViewHolder viewHolder = chatRecycler.findViewHolderForAdapterPosition(index);
        if (viewHolder != null) {
            final VoiceNoteHolder playingViewHolder = ((VoiceNoteHolder) viewHolder);
            // Time equals duration times percent over 100, e.g. 90000 ms at 40 gives 36000 ms.
            int time = (message.getDuration() * message.getAudioCustomPosition()) / 100;
            playingViewHolder.setTime(Message.milliSecondsToTimer(time));
            return;
        }
    }

    private void updatePlayingCell(PlayerState state) {
        // With no note loaded there is no row to update and the adapter state is left as is.
        if (playingIndex == null) {
            return;
        }

        final VoiceNoteHolder playingViewHolder = getPlayingViewHolder();
        if (playingViewHolder != null) {
            if (state == PlayerState.LOADING) {
                playingViewHolder.showLoading();
            } else if (state == PlayerState.PAUSED) {
                playingViewHolder.hideLoading();
                playingViewHolder.playIcon();
            } else  {
                playingViewHolder.hideLoading();
                playingViewHolder.pauseIcon();
            }
        }


        // The adapter always gets the state, so a row that was off screen shows it when bound
        // again.
        adapterMessage.setPlayerState(state);
    }

    /**
     * Returns null when nothing is loaded or the row is not laid out, e.g. scrolled off screen.
     */
    private VoiceNoteHolder getPlayingViewHolder() {
        if (playingIndex == null) return null;
        final RecyclerView.ViewHolder viewHolder = chatRecycler.findViewHolderForAdapterPosition((int) playingIndex);
        if (viewHolder != null) {
            return ((VoiceNoteHolder) viewHolder);
        }
        return null;
    }
    //endregion

    //region pdf preview
    @Override
    public void showPdf(String url) {
        // The preview uses the framework fragment manager and the "dialog" tag.
        FragmentManager fm = this.myActivity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // When a preview with the tag already exists, the transaction only removes it, and no new
        // preview is created in that call.
        android.app.Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
            ft.addToBackStack(null);
        } else {
            ft.addToBackStack(null);

            // Create and show the dialog.
            PdfFragment newFragment = new PdfFragment();
            Bundle b = new Bundle();
            b.putString("filename", url);
            // The preview receives the file path and the display's width and height in pixels as
            // arguments.
            DisplayMetrics displayMetrics2 = new DisplayMetrics();
            this.myActivity.getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics2);
            int widthPixels2 = displayMetrics2.widthPixels;
            int heightPixels2 = displayMetrics2.heightPixels;
            b.putInt("width", widthPixels2);
            b.putInt("height", heightPixels2);
            Log.d("", "showPdf: " + widthPixels2);
            newFragment.setArguments(b);
            newFragment.show(ft, "dialog");
        }
    }
    //endregion

}
