/*
 * Receives the id of the doctor whose chat or video-call button was pressed.
 */
package co.com.quasato.midoctorlibrary.classes.chat.suggestedoctor.util;

public interface OnSuggeteDoctorActionListener {
    void onClickChat(String idDoctor);
    void onClickVideoCall(String idDoctor);
}
