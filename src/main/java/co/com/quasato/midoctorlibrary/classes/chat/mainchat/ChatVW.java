/*
 * Renders the chat screen as a fragment and forwards every user action to a ChatPT presenter,
 * which it builds in onCreateView after finding all views and switching the host toolbar to the
 * contact header. Presenter callbacks toggle panels, buttons and loading states, and every change
 * to the call, health data or end buttons recomputes whether the actions bar shows. Local flags
 * for history mode, an active recording and a pending end request decide what hideRecorder
 * restores and when the rating bar appears. onDestroyView cancels any recording, finishes and
 * drops the presenter, and resets the toolbar.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.model.Message;
import co.com.quasato.midoctorlibrary.classes.chat.medicalnote.MedicalNoteVW;
import co.com.quasato.midoctorlibrary.classes.chat.model.Doctor;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import com.squareup.picasso.Picasso;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Chat screen: the contact in the toolbar header, the message list, the text box with send, the
 * attachment menu (photo, file), the voice-note recorder with its timer, and the actions bar
 * (video call, clinical history, end of conversation) plus the rating bar. ChatPT decides what to
 * show; this view only renders and forwards input.
 */
public class ChatVW extends MiDoctorFragment implements ChatCT.View, EasyPermissions.PermissionCallbacks {

    private static final String TAG = ChatVW.class.getSimpleName();
    /**
     * Request codes compared in onPermissionsGranted to choose the presenter callback; any other
     * code is ignored there.
     */
    private static final int REQUEST_CAMERA = 126;
    private static final int REQUEST_STORAGE = 125;

    /**
     * Created in onCreateView and set to null in onDestroyView; callbacks that can arrive after
     * teardown, such as dialog buttons and activity results, check for null first.
     */
    private ChatCT.Presenter presenter;

    //View
    private RecyclerView chatRecycler;
    private EditText txtMessage;
    private Button btnSend;
    private Button btnClip;
    private Button btnMic;
    private Button btnVideoCall;
    private Button btnHealthData;
    private Button btnEndChat;
    /**
     * Parent of the three action buttons; updateActionsBar hides it when none of them is visible.
     */
    private View actionsBar;
    private View calificateBar;
    private View clipActions;
    private View recordingBar;
    private View messageBox;
    private View loadingView;
    private View sendingView;
    private TextView txtRecordingTime;

    //Header (toolbar)
    private ImageView imgContact;
    private ImageView imgAgreement;
    private TextView txtContactName;
    private TextView txtContactStatus;

    //State
    private boolean readOnly = false;
    /**
     * True between showRecorder and hideRecorder; the mic button ignores taps while it is set, and
     * onDestroyView cancels the recording if it is still true.
     */
    private boolean recording = false;
    /**
     * Set when the user confirms the end of the conversation, so the rating is offered once the
     * presenter hides the end button.
     */
    private boolean endRequested = false;
    /**
     * Cached so showHeaderData can draw them again whenever it runs; values that arrive while the
     * header views are missing are kept and drawn later.
     */
    private String contactName;
    private Uri contactPhoto;
    private Doctor.Availability contactAvailability;
    private Uri agreementLogo;

    public ChatVW() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mdl_chat_mainchat_vw, container, false);

        chatRecycler = v.findViewById(R.id.mdl_chat_mainchat_recycler);
        txtMessage = v.findViewById(R.id.mdl_chat_mainchat_txt_message);
        btnSend = v.findViewById(R.id.mdl_chat_mainchat_btn_send);
        btnClip = v.findViewById(R.id.mdl_chat_mainchat_btn_clip);
        btnMic = v.findViewById(R.id.mdl_chat_mainchat_btn_mic);
        btnVideoCall = v.findViewById(R.id.mdl_chat_mainchat_btn_videocall);
        btnHealthData = v.findViewById(R.id.mdl_chat_mainchat_btn_healthdata);
        btnEndChat = v.findViewById(R.id.mdl_chat_mainchat_btn_endchat);
        actionsBar = v.findViewById(R.id.mdl_chat_mainchat_actions);
        calificateBar = v.findViewById(R.id.mdl_chat_mainchat_calificate);
        clipActions = v.findViewById(R.id.mdl_chat_mainchat_clip_actions);
        recordingBar = v.findViewById(R.id.mdl_chat_mainchat_recording_bar);
        messageBox = v.findViewById(R.id.mdl_chat_mainchat_message_box);
        loadingView = v.findViewById(R.id.mdl_chat_mainchat_loading);
        sendingView = v.findViewById(R.id.mdl_chat_mainchat_sending);
        txtRecordingTime = v.findViewById(R.id.mdl_chat_mainchat_txt_recording_time);

        // The text box is cleared right after the text is handed to the presenter, whatever the
        // outcome of the send.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.sendMessage(txtMessage.getText().toString());
                txtMessage.setText("");
            }
        });
        btnClip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clip button toggles: an open menu is closed here directly, while opening is
                // left to the presenter's btnClipClicked.
                if (clipActions.getVisibility() == View.VISIBLE) {
                    hideActionClip();
                } else {
                    presenter.btnClipClicked();
                }
            }
        });
        v.findViewById(R.id.mdl_chat_mainchat_btn_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.btnSendPhotoClicked();
            }
        });
        v.findViewById(R.id.mdl_chat_mainchat_btn_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.btnSendFileClicked();
            }
        });
        btnMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the permission the presenter asks for it; the user taps again once
                // granted.
                if (!recording && presenter.requestMicPermission() && presenter.startRecording()) {
                    // Reached only when no recording runs, the permission check passes and
                    // startRecording succeeds; the && chain stops at the first false, so
                    // startRecording never runs without permission.
                    showRecorder();
                }
            }
        });
        v.findViewById(R.id.mdl_chat_mainchat_btn_stop_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stop and cancel both close the recorder first and differ only in the presenter
                // call that follows.
                hideRecorder();
                presenter.stopRecording();
            }
        });
        v.findViewById(R.id.mdl_chat_mainchat_btn_cancel_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideRecorder();
                presenter.cancelRecording();
            }
        });
        btnVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.startCall();
            }
        });
        btnHealthData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.healthData();
            }
        });
        btnEndChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ending asks for confirmation first; endChat runs only from the dialog's positive
                // button.
                confirmEndChat();
            }
        });
        v.findViewById(R.id.mdl_chat_mainchat_btn_like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Like and dislike share one comment dialog and differ only in the boolean sent
                // with the rating.
                askCalificationComment(true);
            }
        });
        v.findViewById(R.id.mdl_chat_mainchat_btn_dislike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askCalificationComment(false);
            }
        });

        // Runs before the presenter is built, so header values the presenter pushes during
        // construction find the header views ready; the presenter also needs the host to be an
        // AppCompatActivity, since getActivity is cast to it.
        setupHeader();

        // The presenter calls back into this view from its constructor (loading view, read-only
        // mode, call button), so every view above must exist first.
        presenter = new ChatPT(this, getArguments(), chatRecycler, getContext(), (AppCompatActivity) getActivity());

        // Hides the call and health data buttons the presenter does not allow, then recomputes the
        // actions bar from the result.
        if (!presenter.getVisibilityStartCall()) {
            btnVideoCall.setVisibility(View.GONE);
        }
        if (!presenter.getVisibilityHealthData()) {
            btnHealthData.setVisibility(View.GONE);
        }
        updateActionsBar();

        return v;
    }

    @Override
    public void onDestroyView() {
        // presenter is null if teardown already ran, so a second pass skips the presenter calls.
        if (presenter != null) {
            if (recording) {
                // An unfinished voice note is cancelled, not sent, when the view goes away.
                presenter.cancelRecording();
            }
            // Detaches the Firebase listeners, the download receiver and the player. A new
            // presenter is made with the next view.
            presenter.finish();
            presenter = null;
        }
        recording = false;
        if (mListener != null) {
            mListener.resetToolbar();
        }
        // With the header references dropped, showHeaderData returns early until setupHeader finds
        // a new header.
        imgContact = null;
        imgAgreement = null;
        txtContactName = null;
        txtContactStatus = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the presenter only while it exists; any that arrive after onDestroyView
        // are dropped.
        if (presenter != null) {
            presenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied on
        // this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // A grant arriving after teardown is ignored.
        if (presenter == null) return;
        if (requestCode == REQUEST_CAMERA) {
            presenter.cameraPermissionGranted();
        } else if (requestCode == REQUEST_STORAGE) {
            presenter.storagePermissionGranted();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial is only logged and no presenter call follows.
        Log.i(TAG, "onPermissionsDenied: " + requestCode + " " + perms);
    }

    /**
     * Id of the contact of this chat; never null (MiDoctorActivity compares it).
     */
    public String getCurrentContactId() {
        // Prefers the presenter's id, then the USER_REMOTE_ID argument, then "", so it also
        // answers before onCreateView and after onDestroyView.
        if (presenter != null && presenter.getCurrentIdContact() != null) {
            return presenter.getCurrentIdContact();
        }
        Bundle args = getArguments();
        if (args == null) return "";
        return args.getString("USER_REMOTE_ID", "");
    }

    /**
     * Id of the business agreement of this chat, or "" without one; never null.
     */
    public String getCurrentBAId() {
        // Same fallback order as getCurrentContactId, except the CONVENIO_ID argument is used only
        // when IS_CONVENIO is true; IS_CONVENIO false with a CONVENIO_ID present still yields "".
        if (presenter != null && presenter.getCurrentBAId() != null) {
            return presenter.getCurrentBAId();
        }
        Bundle args = getArguments();
        if (args == null || !args.getBoolean("IS_CONVENIO", false)) return "";
        return args.getString("CONVENIO_ID", "");
    }

    //region Header
    private void setupHeader() {
        // Swaps the host toolbar for the chat header layout and keeps its views; with no listener
        // or no header returned, the fields stay null and the header is not drawn.
        if (mListener == null) return;
        View header = mListener.switchToolbar(R.layout.mdl_chat_mainchat_toolbar);
        if (header == null) return;
        imgContact = header.findViewById(R.id.mdl_chat_mainchat_toolbar_photo);
        imgAgreement = header.findViewById(R.id.mdl_chat_mainchat_toolbar_agreement);
        txtContactName = header.findViewById(R.id.mdl_chat_mainchat_toolbar_name);
        txtContactStatus = header.findViewById(R.id.mdl_chat_mainchat_toolbar_status);
        showHeaderData();
    }

    private void showHeaderData() {
        // Redraws the whole header from the cached fields; only txtContactName is checked, so the
        // other three header views must be present whenever it is.
        if (txtContactName == null) return;
        txtContactName.setText(contactName != null ? contactName : "");
        if (contactPhoto != null) {
            Picasso.get().load(contactPhoto).placeholder(R.drawable.mdl_user_icon).fit().centerCrop().into(imgContact);
        } else {
            // Without a photo the default icon is set directly, replacing any earlier image.
            imgContact.setImageResource(R.drawable.mdl_user_icon);
        }
        // A null availability hides the status line altogether, whereas a non-null value without
        // its own case shows as offline.
        if (contactAvailability != null) {
            int text;
            int color;
            switch (contactAvailability) {
                case DISPONIBLE:
                    text = R.string.mdl_chat_mainchat_availability_available;
                    color = R.color.mdl_chat_mainchat_available;
                    break;
                case OCUPADO:
                    text = R.string.mdl_chat_mainchat_availability_busy;
                    color = R.color.mdl_chat_mainchat_busy;
                    break;
                case AUSENTE:
                    text = R.string.mdl_chat_mainchat_availability_away;
                    color = R.color.mdl_chat_mainchat_away;
                    break;
                default:
                    text = R.string.mdl_chat_mainchat_availability_offline;
                    color = R.color.mdl_chat_mainchat_offline;
                    break;
            }
            txtContactStatus.setText(text);
            txtContactStatus.setTextColor(ContextCompat.getColor(txtContactStatus.getContext(), color));
            txtContactStatus.setVisibility(View.VISIBLE);
        } else {
            txtContactStatus.setVisibility(View.GONE);
        }
        // The agreement slot shows only when a logo URI is set, and centerInside keeps the whole
        // logo visible inside it.
        if (agreementLogo != null) {
            imgAgreement.setVisibility(View.VISIBLE);
            Picasso.get().load(agreementLogo).fit().centerInside().into(imgAgreement);
        } else {
            imgAgreement.setVisibility(View.GONE);
        }
    }

    @Override
    public void pushDataContact(String name, Uri pathFoto, Doctor.Availability availability) {
        // The values are stored before drawing, so they survive even when the header is not
        // present yet.
        contactName = name;
        contactPhoto = pathFoto;
        contactAvailability = availability;
        showHeaderData();
    }

    @Override
    public void setImgConvenio(Uri uri) {
        agreementLogo = uri;
        showHeaderData();
    }
    //endregion

    //region Loading
    @Override
    public void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void showLoadingMessage() {
        // sendingView is separate from loadingView, so both overlays can show at the same time.
        sendingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoadingMessage() {
        sendingView.setVisibility(View.GONE);
    }
    //endregion

    //region Buttons
    @Override
    public void showButtons() {
        // Re-reads the presenter flags for the call and health data buttons, shows the end button
        // unless in history mode, then recomputes the bar.
        if (presenter != null) {
            btnVideoCall.setVisibility(presenter.getVisibilityStartCall() ? View.VISIBLE : View.GONE);
            btnHealthData.setVisibility(presenter.getVisibilityHealthData() ? View.VISIBLE : View.GONE);
        }
        if (!readOnly) {
            btnEndChat.setVisibility(View.VISIBLE);
        }
        updateActionsBar();
    }

    @Override
    public void disableActions(boolean buttons) {
        // The parameter means disable: true greys out the three action buttons and false enables
        // them; visibility is left untouched.
        btnVideoCall.setEnabled(!buttons);
        btnHealthData.setEnabled(!buttons);
        btnEndChat.setEnabled(!buttons);
    }

    @Override
    public void hideButtonCall() {
        btnVideoCall.setVisibility(View.GONE);
        updateActionsBar();
    }

    @Override
    public void showButtonEndChat() {
        // In history mode the end button stays hidden even when the presenter asks for it.
        if (!readOnly) {
            btnEndChat.setVisibility(View.VISIBLE);
            updateActionsBar();
        }
    }

    @Override
    public void goneButtonEndChat() {
        btnEndChat.setVisibility(View.GONE);
        updateActionsBar();
        // The patient who has just ended the conversation is asked to rate it.
        if (endRequested && isPatient()) {
            showButtonsCalificate();
        }
        // Cleared whether or not the rating bar was shown, so a later hide the user did not start
        // never offers the rating.
        endRequested = false;
    }

    @Override
    public void showButtonSend() {
        btnSend.setVisibility(View.VISIBLE);
    }

    @Override
    public void showButtonsCalificate() {
        calificateBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideButtonsCalificate() {
        calificateBar.setVisibility(View.GONE);
    }

    private void updateActionsBar() {
        // The bar shows when at least one button is VISIBLE, with INVISIBLE and GONE both counting
        // as hidden; every method here that changes one of these buttons' visibility calls this
        // afterwards.
        boolean any = btnVideoCall.getVisibility() == View.VISIBLE
                || btnHealthData.getVisibility() == View.VISIBLE
                || btnEndChat.getVisibility() == View.VISIBLE;
        actionsBar.setVisibility(any ? View.VISIBLE : View.GONE);
    }

    private boolean isPatient() {
        Bundle args = getArguments();
        // Role 0 is read as patient; a missing USER_ROLE key also reads as 0 because getInt
        // defaults to 0, while a null bundle gives false.
        return args != null && args.getInt("USER_ROLE") == 0;
    }

    private void confirmEndChat() {
        // Needs a live presenter for the message text; the positive action checks again because
        // the dialog can outlive it.
        showAlert(presenter.getMessageEndChat(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (presenter == null) return;
                // Set before endChat, so if the presenter hides the end button during that call,
                // goneButtonEndChat already sees the flag.
                endRequested = true;
                presenter.endChat();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
    }

    private void askCalificationComment(final boolean like) {
        // A plain EditText built in code is the whole dialog content; its text is read only when
        // the send button is pressed.
        final EditText comment = new EditText(getContext());
        comment.setHint(R.string.mdl_chat_mainchat_calificate_comment_hint);
        comment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.mdl_chat_mainchat_calificate_question)
                .setView(comment)
                .setPositiveButton(R.string.mdl_chat_mainchat_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (presenter == null) return;
                        // After sending, the rating bar hides and a short thanks toast shows; the
                        // negative button has no listener, so cancelling only closes the dialog
                        // and leaves the bar in place.
                        presenter.calificateAction(like, comment.getText().toString());
                        hideButtonsCalificate();
                        showToast(getString(R.string.mdl_chat_mainchat_calificate_thanks), Toast.LENGTH_SHORT);
                    }
                })
                .setNegativeButton(R.string.mdl_chat_mainchat_cancel_record, null)
                .show();
    }
    //endregion

    //region Message box
    @Override
    public void hideChatMessageBox() {
        // History mode: the conversation is only read.
        readOnly = true;
        // readOnly is never cleared afterwards, so showButtons, showButtonEndChat, showActionClip
        // and hideRecorder keep the box, clip menu and end button hidden from then on.
        messageBox.setVisibility(View.GONE);
        clipActions.setVisibility(View.GONE);
        recordingBar.setVisibility(View.GONE);
        btnEndChat.setVisibility(View.GONE);
        updateActionsBar();
    }

    @Override
    public void disableChat() {
        // Greys out the input but leaves the box visible, unlike hideChatMessageBox; enableChat
        // restores the hint and controls, though the clip menu closed here stays closed.
        txtMessage.setEnabled(false);
        txtMessage.setHint(R.string.mdl_chat_mainchat_hint_disabled);
        btnSend.setEnabled(false);
        btnClip.setEnabled(false);
        btnMic.setEnabled(false);
        clipActions.setVisibility(View.GONE);
    }

    @Override
    public void enableChat() {
        txtMessage.setEnabled(true);
        txtMessage.setHint(R.string.mdl_chat_mainchat_hint_message);
        btnSend.setEnabled(true);
        btnClip.setEnabled(true);
        btnMic.setEnabled(true);
    }

    @Override
    public void showActionClip() {
        if (!readOnly) {
            clipActions.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideActionClip() {
        clipActions.setVisibility(View.GONE);
    }
    //endregion

    //region Voice note
    private void showRecorder() {
        recording = true;
        hideActionClip();
        // The timer text is reset to zero before the bar appears, so an earlier note's time is not
        // shown.
        setTimeRecording(0);
        messageBox.setVisibility(View.GONE);
        recordingBar.setVisibility(View.VISIBLE);
    }

    private void hideRecorder() {
        recording = false;
        recordingBar.setVisibility(View.GONE);
        // The message box comes back only outside history mode.
        if (!readOnly) {
            messageBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTimeRecording(long m) {
        // Message.milliSecondsToTimer turns the elapsed milliseconds reported by the presenter
        // into the displayed text.
        txtRecordingTime.setText(Message.milliSecondsToTimer(m));
    }

    @Override
    public void forceStopRecording() {
        // The recording reached its maximum length: it is sent as it is.
        hideRecorder();
        // The presenter may already be gone when this callback arrives, hence the null check.
        if (presenter != null) {
            presenter.stopRecording();
        }
    }

    @Override
    public void errorRecording() {
        hideRecorder();
        // The recorder is closed first; the toast needs a context, so it is skipped once the
        // fragment is detached.
        if (getContext() == null) return;
        showToast(getString(R.string.mdl_chat_mainchat_error_recording), Toast.LENGTH_LONG);
    }
    //endregion

    //region Navigation
    @Override
    public void showToast(String message, int duration) {
        // A null message or a detached fragment makes this a no-op instead of throwing.
        if (getContext() == null || message == null) return;
        Toast.makeText(getContext(), message, duration).show();
    }

    @Override
    public void launchActivityForResult(Intent i, Integer requestCode) {
        // A null request code becomes 0, since startActivityForResult takes an int.
        startActivityForResult(i, requestCode == null ? 0 : requestCode);
    }

    @Override
    public void launchCall(Bundle b) {
        // Calls need the host listener; without it the request is only logged.
        if (mListener == null) {
            Log.e(TAG, "CHATVW MUST BE ON MIDOCTORACTIVITY");
            return;
        }
        mListener.launchCalling(b);
    }

    @Override
    public void launchMedicalNote(MedicalNoteVW item) {
        // A medical note screen opens as an ordinary fragment through goTo.
        goTo(item);
    }

    @Override
    public void goTo(Fragment f) {
        // Without the host listener, navigation is skipped and logged.
        if (mListener == null) {
            Log.e(TAG, "goTo: not attached");
            return;
        }
        mListener.navigateToFragment(f);
    }
    //endregion
}
