/*
 * Defines the contract between a chat screen and the object that drives it, as two nested
 * interfaces. View takes display commands such as loading indicators, button and chat enabling,
 * toasts, launching activities or calls, recording time and contact details. Presenter takes
 * lifecycle and user events such as clip, photo and file buttons, voice recording, sending, calls,
 * rating and downloads, plus queries the screen needs. Both declare the same onActivityResult
 * signature.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import co.com.quasato.midoctorlibrary.classes.chat.mainchat.model.Message;
import co.com.quasato.midoctorlibrary.classes.chat.medicalnote.MedicalNoteVW;
import co.com.quasato.midoctorlibrary.classes.chat.model.Doctor;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface ChatCT {

    interface View {
        void showLoadingView();

        void hideLoadingView();

        void showButtons();

        void disableActions(boolean buttons);

        void hideButtonCall();

        void showButtonsCalificate();

        void hideButtonsCalificate();

        void hideChatMessageBox();

        void showToast(String message, int duration);

        /**
         * The request code is a boxed Integer, so implementations receive an object rather than a
         * primitive.
         */
        void launchActivityForResult(Intent i, Integer requestCode);

        void launchCall(Bundle b);

        void disableChat();

        void enableChat();

        void launchMedicalNote(MedicalNoteVW item);

        void setTimeRecording(long m);

        void setImgConvenio(Uri uri);

        void pushDataContact(String name, Uri pathFoto, Doctor.Availability availability);

        void forceStopRecording();

        void goTo(Fragment f);

        void errorRecording();

        void showActionClip();

        void hideActionClip();

        void goneButtonEndChat();

        void hideLoadingMessage();

        void showLoadingMessage();

        void showButtonEndChat();

        void showButtonSend();

        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Several boolean-returning members, such as requestMicPermission and startRecording, let the
     * caller branch on the outcome instead of waiting for a View callback.
     */
    interface Presenter  {
        void onActivityResult(int requestCode, int resultCode, Intent data);

        void start();

        void cameraPermissionGranted();

        void storagePermissionGranted();

        String getCurrentBAId();

        void btnClipClicked();

        void btnSendPhotoClicked();

        void btnSendFileClicked();

        boolean requestMicPermission();

        boolean startRecording();

        void cancelRecording();

        void stopRecording();

        /**
         * Overloaded: one form takes raw text and the other an already built Message.
         */
        void sendMessage(String message);

        void sendMessage(Message message);

        void startCall();

        void getMessages();

        void getNewMessage();

        void finish();

        void calificateAction(Boolean response, String extra);

        /**
         * Declares JSONException, so any caller must catch or rethrow it when passing call data in
         * as a JSONObject.
         */
        void returnDataCall(JSONObject object) throws JSONException;

        String getCurrentIdContact();

        void getConversations();

        void getConversationStateMovement(String state, Date date);

        void startConversation(Message message);

        void sendAnswerMessage(Message message);

        void sendMessageRequest(Message message);

        boolean getVisibilityHealthData();

        void healthData();

        void showPdf(String path);

        boolean getVisibilityStartCall();

        String getMessageEndChat();

        String getTextDecrypt(Map<String, String> map);

        /**
         * The parameter order here is path, position, map, while downloadFile takes map, path,
         * position, so arguments must be reordered when passing values between the two.
         */
        void returnDownload(String path, int position, Map<String, String> map);

        void endChat();

        void downloadFile(Map<String, String> map, String path, int position);
    }
}
