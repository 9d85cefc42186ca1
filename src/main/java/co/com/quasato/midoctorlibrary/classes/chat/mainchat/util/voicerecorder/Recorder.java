/*
 * Wraps one FLACRecorder thread at a time. start() replaces any running recorder and blocks until
 * the new thread reports that it is recording, or fails. stop() clears the thread's run flag and
 * joins it. The last FLACRecorder stays referenced after stop(), so duration and amplitudes can
 * still be read until the next start().
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.voicerecorder;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

/**
 * Runs one FLACRecorder thread per recording and reports its events to the given handler.
 * stop() waits for the thread, so the file is complete when it returns.
 */
public class Recorder {

    private static final String TAG = Recorder.class.getSimpleName();
    /**
     * Upper bound for the polling loop in start(), which checks every 5 ms.
     */
    private static final long START_TIMEOUT_MS = 1000;
    private Context context;
    private Handler handler;
    private FLACRecorder flacRecorder;
    /**
     * Amplitudes of the most recent block, kept after the recording ends until reset.
     */
    private FLACRecorder.Amplitudes lastAmplitudes;

    public Recorder(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Starts capturing into absPath. A thread runs only once, so every recording gets a new
     * FLACRecorder.
     */
    public void start(String absPath) {
        if (isRecording()) {
            // Stopping first joins the old thread, so its file is finished before a new recorder
            // is created.
            stop();
        }
        // Cleared so that a level from the previous recording is not reported for this one.
        lastAmplitudes = null;
        flacRecorder = new FLACRecorder(absPath, handler);
        flacRecorder.start();
        flacRecorder.resumeRecording();
        // The thread picks the capture format before it counts as recording. Waiting for it (a
        // few milliseconds) makes isRecording() true on return, so an immediate stop() ends it.
        long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
        while (!flacRecorder.isRecording() && flacRecorder.isAlive() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Reached on timeout, when the thread has already ended, or after an interrupt while
        // waiting.
        if (!flacRecorder.isRecording()) {
            // The handler also gets the recorder's error code.
            throw new IllegalStateException("Recorder did not start");
        }
        Log.i(TAG, "start: " + absPath);
    }

    public boolean isRecording() {
        return flacRecorder != null && flacRecorder.isRecording();
    }

    /**
     * Ends the capture loop and waits until the encoder has finished the file.
     */
    public void stop() {
        // The field is read once, so a start() on another thread cannot swap the recorder between
        // the check and the join.
        FLACRecorder recorder = flacRecorder;
        if (recorder == null) {
            return;
        }
        // Read while the thread still runs, so lastAmplitudes keeps the final level after it ends.
        lastAmplitudes = getAmplitudes();
        recorder.mShouldRun = false;
        try {
            // Blocks until the thread's run method returns. If interrupted, stop() returns early
            // and the file may not yet be complete.
            recorder.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "stop: interrupted waiting for the recorder");
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Length of the current (or last) recording in milliseconds.
     */
    public long getDuration() {
        if (flacRecorder == null) {
            return 0;
        }
        // The recorder's value is scaled by 1000 and truncated, so 2.5 becomes 2500 ms.
        return (long) (flacRecorder.getDuration() * 1000);
    }

    public FLACRecorder.Amplitudes getAmplitudes() {
        // A null from the recorder never overwrites a known level, so callers see the last
        // non-null one.
        if (flacRecorder != null) {
            FLACRecorder.Amplitudes amplitudes = flacRecorder.getAmplitudes();
            if (amplitudes != null) {
                lastAmplitudes = amplitudes;
            }
        }
        return lastAmplitudes;
    }

    public void resetLastAmplitude() {
        lastAmplitudes = null;
    }
}
