package co.com.quasato.midoctorlibrary.classes.chat.mainchat.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.AudioPlayerDelegate;

/**
 * Voice-note row with a play button, loading spinner, seek bar and time label. Playback itself
 * lives in an AudioPlayerDelegate, which is told the row's adapter position on each play tap and
 * seek bar event. The delegate or adapter then drives the row back through playIcon, pauseIcon,
 * setTime, setSeekValue and enableSeekBar. The seek bar starts disabled and is switched on by
 * pauseIcon or enableSeekBar(true).
 */
public class VoiceNoteHolder extends BaseMessageHolder {

    private static final String tag = VoiceNoteHolder.class.getSimpleName();
    private ImageButton btnPlay;
    private SeekBar seekBar;
    private ProgressBar progressBar;

    private TextView txtTime;

    private AudioPlayerDelegate audioPlayerDelegate;

    public VoiceNoteHolder(View itemView, AudioPlayerDelegate audioPlayerDelegate) {
        super(itemView);
        this.audioPlayerDelegate = audioPlayerDelegate;
        this.seekBar = (SeekBar) itemView.findViewById(R.id.mdl_chat_mainchat_voice_seekbar);
        this.btnPlay = (ImageButton) itemView.findViewById(R.id.mdl_chat_mainchat_voice_btn_play);
        this.progressBar = (ProgressBar) itemView.findViewById(R.id.mdl_chat_mainchat_voice_loading);
        this.txtTime = (TextView) itemView.findViewById(R.id.mdl_chat_mainchat_voice_txttime);

        this.btnPlay.setOnClickListener(playOnClick);
        this.seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        // Disabled until pauseIcon or enableSeekBar(true) runs, so the user cannot drag before
        // that.
        this.seekBar.setEnabled(false);

        hideLoading();
    }

    public void showLoading() {
        this.progressBar.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the button's space, so the row does not shift while the
        // spinner shows.
        this.btnPlay.setVisibility(View.INVISIBLE);
    }

    public void hideLoading() {
        this.progressBar.setVisibility(View.GONE);
        this.btnPlay.setVisibility(View.VISIBLE);
    }

    public void playIcon(){
        // Both icon methods also end the loading state, so the spinner started by a tap ends once
        // the delegate changes the icon.
        this.btnPlay.setImageDrawable(this.getConstraintLayout().getContext().getDrawable(R.drawable.mdl_icon_play));
        hideLoading();
    }

    public void pauseIcon(){
        this.btnPlay.setImageDrawable(this.getConstraintLayout().getContext().getDrawable(R.drawable.mdl_icon_pause));
        hideLoading();
        // Unlike playIcon, this also turns seeking on.
        this.seekBar.setEnabled(true);
    }

    public void setTime(String time) {
        this.txtTime.setText(time);
    }

    public void setSeekValue(Integer value) {
        this.seekBar.setProgress(value);
    }

    public void enableSeekBar(boolean enable) {
        this.seekBar.setEnabled(enable);
    }

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setSeekValue calls setProgress, which also lands here with fromUser false. The
            // delegate is therefore told about its own updates as well as user drags.
            // getAdapterPosition returns NO_POSITION, which is -1, when the row has no current
            // position.
            audioPlayerDelegate.sliderValueDidChange(getAdapterPosition(), progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            audioPlayerDelegate.startTrakingTouch(getAdapterPosition());
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            audioPlayerDelegate.stopTrakingTouch(getAdapterPosition());
        }
    };

    private View.OnClickListener playOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the spinner is shown and the button stays visible, unlike showLoading, which
            // also hides the button.
            progressBar.setVisibility(View.VISIBLE);
            audioPlayerDelegate.playMessage(getAdapterPosition());
        }
    };
}
