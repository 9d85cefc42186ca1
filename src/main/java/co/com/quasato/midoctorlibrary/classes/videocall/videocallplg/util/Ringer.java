/*
 * Plays sounds from the app's assets and vibrates, sharing one MediaPlayer and one Vibrator
 * through a single process-wide instance. ring() loops incomingCall.mp3 with repeating vibration,
 * and calling() loops calling.mp3 without vibration. noti() plays notifyAlert.mp3 for 2.5 seconds
 * and vibrates once. stop() cancels the vibration and resets the player to the idle state it needs
 * before the next source is set.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

public class Ringer {
    private static final String TAG = Ringer.class.getSimpleName();
    private static Ringer instance;
    private Context mContext;
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private Vibrator vibrator;

    private Ringer(Context context) {
        mContext = context;
    }

    /**
     * The first call fixes the context and later calls ignore their argument; setContext replaces
     * it.
     */
    public static Ringer getInstance(Context context) {
        if (instance == null) {
            instance = new Ringer(context);
        }
        return instance;
    }

    public void ring() {
        try {
            AssetFileDescriptor afd = mContext.getAssets().openFd("sounds/incomingCall.mp3");
            // No reset comes first here, so the shared player must be idle, as when it is new or
            // after stop(). Otherwise the exception is logged and only the vibration starts.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.setLooping(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "ring: Can't ring", e.fillInStackTrace());
        }
        vibrate(true);
    }

    public void calling() {
        try {
            AssetFileDescriptor afd = mContext.getAssets().openFd("sounds/calling.mp3");
            // reset() returns the player to idle so a new source can be set even while another
            // sound is playing.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.setLooping(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "ring: Can't ring", e.fillInStackTrace());
        }
    }

    public void noti() {
        try (AssetFileDescriptor assetFileDescriptor = mContext.getAssets().openFd("sounds/notifyAlert.mp3")) {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            assetFileDescriptor.close();
            mediaPlayer.setLooping(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // Stop
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.reset();
                }
            }, 2500);
        } catch (IOException e) {
            Log.e(TAG, "ring: Can't notify", e.fillInStackTrace());
        }
        vibrate(false);
    }

    public void vibrate(Boolean loop) {
        try {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            Integer mode = audioManager.getRingerMode();
            // Only ringer modes 1 (vibrate) and 2 (normal) vibrate; silent mode skips it.
            if (mode == 2 || mode == 1) { //con vibracion
                // Starts at once, vibrates 1000 ms and pauses 500 ms. Repeat index 1 loops the
                // vibrate and pause steps, and -1 plays them once.
                long[] pattern = {0, 1000, 500};
                // The first call fetches the Vibrator; later calls cancel the running pattern
                // before starting a new one.
                if (vibrator != null) vibrator.cancel();
                else vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

                if (loop) {
                    vibrator.vibrate(pattern, 1);
                } else {
                    vibrator.vibrate(pattern, -1);
                }
            }
        } catch (NullPointerException e) {
            Log.i(TAG, "onReceive: ERROR ON VIBRATE");
        }
    }

    public void stop() {
        if (vibrator != null) vibrator.cancel();
        if (mediaPlayer != null) mediaPlayer.reset();
    }

    public void setContext(Context context) {
        mContext = context;
    }
}
