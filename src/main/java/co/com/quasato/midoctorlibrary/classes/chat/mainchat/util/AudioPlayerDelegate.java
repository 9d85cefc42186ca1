/*
 * Callbacks a voice-message player forwards for play, touch tracking and slider changes, plus its
 * loading, playing and paused states.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.util;

public interface AudioPlayerDelegate {

    public abstract void stopTrakingTouch(int motionEvent);

    public abstract void playMessage(int tag);

    public abstract void startTrakingTouch(int progress);

    public abstract void sliderValueDidChange(int progress, int fromUser);

    public enum PlayerState{
        LOADING,
        PLAYING,
        PAUSED
    }
}
