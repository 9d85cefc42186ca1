/*
 * Wraps VideoView so that every start or pause call, including those made by an attached
 * MediaController, also reaches a single optional listener after the video view has acted.
 */
package co.com.quasato.midoctorlibrary.classes.education.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that tells a listener when playback starts or pauses, whether from code or from the
 * MediaController.
 */
public class CustomVideoView extends VideoView {

    private PlayPauseListener mListener;

    public interface PlayPauseListener {
        void onPlay();

        void onPause();
    }

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        // Only one listener is held: setting another replaces it, and null turns the callbacks
        // off.
        mListener = listener;
    }

    @Override
    public void start() {
        // super runs first and onPlay follows on every call, so repeated start calls report
        // repeated plays.
        super.start();
        if (mListener != null) {
            mListener.onPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (mListener != null) {
            mListener.onPause();
        }
    }
}
