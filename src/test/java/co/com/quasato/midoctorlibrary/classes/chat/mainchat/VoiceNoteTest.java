/*
 * Records a voice note from a fed microphone, checks that it is posted, then plays it back. The
 * shadow AudioRecord source produces a 440 Hz tone while the app records for about half a second;
 * the note's row then downloads and decrypts the file into tmpChat, and the presenter's
 * MediaPlayer must be playing that FLAC file. A final tap on the seek bar at its current position
 * must not stop playback.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import backend.Backend;
import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.ChatData;
import co.go.talrerex.AppHost;

import static co.com.quasato.midoctorlibrary.classes.chat.ChatData.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {

    @Test
    public void aVoiceNoteIsRecordedToFlacSentAndPlayedBack() throws Exception {
        // the microphone hears a 440 Hz tone, in real time
        final int[] n = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // The duplicate shares the bytes but has its own position, limit and byte order,
                // so writing little-endian samples leaves the caller's buffer state alone; clear
                // starts writing at index 0.
                ByteBuffer pcm = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                pcm.clear();
                // Each pass writes one 16-bit sample, 8000 times the sine at sample n over a 44100
                // Hz rate; the i + 1 bound skips a trailing odd byte.
                for (int i = 0; i + 1 < sizeInBytes; i += 2) pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * n[0]++ / 44100)));
                try {
                    // At 44100 two-byte samples a second, 88200 bytes last one second, about 88
                    // bytes per millisecond: a 4410-byte request sleeps 50 ms, the length of the
                    // 2205 samples it holds.
                    Thread.sleep(sizeInBytes / 88);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        AppHost host = ChatData.open(ChatData.data(), "login-ana", new JSONArray().put("doctor-luis").put(""));
        assertTrue(shows(host, "Hola Ana, ¿desde cuándo?"));
        host.tap("mdl_chat_mainchat_btn_mic");
        host.allow();
        // The mic is tapped once before and once after host.allow; recording then runs for the
        // sleep below.
        host.tap("mdl_chat_mainchat_btn_mic");
        // About half a second of tone, roughly 44100 bytes at the rate above, is fed before stop.
        Thread.sleep(500);
        host.idle();
        host.tap("mdl_chat_mainchat_btn_stop_record");
        for (int i = 0; i < 200 && !Backend.get().requests.contains("POST /chat/message"); i++) {
            Thread.sleep(25);
            host.idle();
        }
        assertTrue(Backend.get().requests.contains("POST /chat/message"));
        Thread.sleep(300);
        host.idle();
        // the note's row: play downloads, decrypts and plays it
        RecyclerView list = (RecyclerView) host.view("mdl_chat_mainchat_recycler");
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        host.idle();
        list.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.mdl_chat_mainchat_voice_btn_play).performClick();
        // the storage permission first; the user taps play again once allowed
        host.allow();
        list.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.mdl_chat_mainchat_voice_btn_play).performClick();
        host.downloads();
        File tmp = new File(host.top().getExternalFilesDir(null), "tmpChat");
        // presenter and mediaPlayer are private fields read by reflection; mediaPlayer is read
        // again every pass because it may still be null until playback starts.
        Object presenter = ReflectionHelpers.getField(ChatData.screen(host), "presenter");
        MediaPlayer player = null;
        for (int i = 0; i < 200 && (player == null || !player.isPlaying()); i++) {
            Thread.sleep(25);
            host.idle();
            player = ReflectionHelpers.getField(presenter, "mediaPlayer");
        }
        assertTrue(player.isPlaying());
        File played = tmp.listFiles((d, name) -> name.endsWith(".flac"))[0];
        assertEquals(DataSource.toDataSource(played.getPath()), shadowOf(player).getDataSource());
        // A FLAC stream begins with the ASCII marker fLaC, so the first four bytes show the played
        // file is FLAC.
        assertEquals("fLaC", new String(Files.readAllBytes(played.toPath()), 0, 4, "US-ASCII"));
        // a tap on the slider where it stands leaves the note playing
        SeekBar bar = list.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.mdl_chat_mainchat_voice_seekbar);
        // Maps progress onto the track between the paddings: with 10 padding on each side, width
        // 210, progress 50 and max 100, x is 10 + 50 * 190 / 100 = 105.
        float x = bar.getPaddingLeft() + bar.getProgress() * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / (float) bar.getMax();
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart, at the same x and at mid-height, make a tap exactly where
        // the thumb already stands.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        host.idle();
        assertTrue(player.isPlaying());
        // The source was installed with a static call, so it is cleared before the host is closed.
        ShadowAudioRecord.clearSource();
        host.close();
    }
}
