/*
 * Callback through which the recording helper reports a failed recording.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.voicerecorder;

public interface OnRecordListener {

     void onError();
}
