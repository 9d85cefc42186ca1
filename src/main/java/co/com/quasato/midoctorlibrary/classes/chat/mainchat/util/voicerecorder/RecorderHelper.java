/*
 * Wraps a Recorder for chat voice notes: startRecording picks an unused .flac name in the app's
 * private files directory, starts the recorder on it and remembers the file as a file: URI string.
 * stopRecording hands that URI back and clears it, so the caller owns the file from then on and
 * can remove it with deleteFile. Messages posted to mRecordingHandler, which is given to the
 * Recorder, are sorted by code; any code other than OK, amplitudes or 7 stops recording, deletes
 * the current file and notifies the OnRecordListener. startRecording must run before stopRecording
 * or getDuration, since only it creates mRecorder.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.voicerecorder;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.net.URI;
import java.util.Locale;

public class RecorderHelper {

    private static final String TAG = RecorderHelper.class.getSimpleName();
    private Context context;
    private Recorder mRecorder;
    private OnRecordListener onRecordListener;
    private String lastFileRecorded="";
    public RecorderHelper(Context context, OnRecordListener onRecordListener) {
        this.context = context;
        this.onRecordListener = onRecordListener;
    }



    public boolean startRecording() {

        // One Recorder is reused across recordings; it is created lazily with mRecordingHandler so
        // it can post status messages there.
        if (mRecorder == null) {
            mRecorder = new Recorder(context, mRecordingHandler);
        }

        File dir = context.getFilesDir();

        File file = null;
        boolean fileFound = false;
        String fileName = "/recording.flac";
        int i = 0;

        // Pick the first file name that is not taken yet.
        while (!fileFound) {
            file = new File(dir, fileName);
            if (file.exists()) {
                // Candidates run recording.flac, recording0.flac, recording1.flac and so on; with
                // the first two taken, the loop stops at recording1.flac.
                fileName = String.format(Locale.US, "recording%d.flac", i);
                ++i;
            } else {
                fileFound = true;
            }
        }
        try {
            mRecorder.start(file.getAbsolutePath());
            // Stored as a file: URI string rather than a path; deleteFile and the error handler
            // parse it back with URI.create.
            lastFileRecorded = file.toURI().toString();
            Log.i(TAG, "startRecording: filename" + lastFileRecorded);
            return true;
        }catch (Exception e){
            Log.e(TAG, "startRecording: FAILED", e.fillInStackTrace());
            return false;
        }

    }

    public String stopRecording() {
        // Returns null without stopping when nothing is recording, and also when stop throws.
        if(!mRecorder.isRecording()){
            return null;
        }
        try {
            mRecorder.stop();
            // The field is cleared so that a later error message no longer points at a file
            // already handed to the caller.
            String filename=lastFileRecorded;
            lastFileRecorded="";
            // Handler() binds to the calling thread's Looper, so this must be called on a thread
            // that has one; the amplitude reset runs 500 ms later there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRecorder.resetLastAmplitude();
                }
            },500);

            return filename;
        } catch (Exception e) {
            Log.e(TAG, "stopRecording: ERROR ON STOP", e.fillInStackTrace());
            return null;
        }

    }

    public boolean deleteFile(String filename){
        try {

            Log.i(TAG, "deleteFile: FILENAME "+filename);
            // Expects the file: URI form returned by stopRecording; a plain path is not an
            // absolute URI, so the File constructor throws and false is returned.
            File file = new File(URI.create(filename));
            if(file.exists()){
                return file.delete();
            }else{
                Log.e(TAG, "deleteFile: FILE NOT EXISTS" );
                return false;
            }
        }catch (Exception e){
            Log.e(TAG, "deleteFile: ",e.fillInStackTrace());
            return false;
        }

    }


    public long getDuration(){
        Log.i(TAG, "getDuration: amplitude "+mRecorder.getAmplitudes());
        return mRecorder.getDuration();
    }

    /**
     * Built without an explicit Looper, so messages are handled on the thread that constructed
     * this helper.
     */
    private Handler mRecordingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case FLACRecorder.MSG_OK:
                    Log.i(TAG, "handleMessageOK: amplitude "+msg.toString());
                    break;

                case FLACRecorder.MSG_AMPLITUDES:
                    Log.i(TAG, "handleMessage: amplitude "+msg.toString());
                    break;
                case 7: // end of amplitudes
                    Log.i(TAG, "handleMessage END: amplitude "+msg.toString());
                    break;

                // Every other code lands here, such as FLACRecorder's format, hardware, argument,
                // read and write errors (1 to 5).
                default:
                    try {
                        mRecorder.stop();
                        File file=new File(URI.create(lastFileRecorded));
                        if(file.exists()) {
                            if(file.delete()) {
                                Log.i(TAG, "handleMessage: file deleted");
                            }else{
                                Log.i(TAG, "handleMessage: can't delete file");
                            }
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "Error colgando/borrando archivo");
                    }
                    lastFileRecorded="";
                    onError();

                    Log.e(TAG, "handleMessage: ERROR "+msg.what );
                    break;
            }
            // Returning true marks the message as handled.
            return true;
        }

        private void onError() {
            RecorderHelper.this.onRecordListener.onError();
            deleteFile(lastFileRecorded);
            lastFileRecorded="";
            Log.e(TAG, "onRecordError: SEND");
        }
    });

}
