/*
 * Plays a remote video full screen in landscape, taking its address from the "urlVideo" intent
 * extra and showing a toast instead when that extra is missing or empty. onCreate sets up the
 * window, binds the views, reads the address and then calls showVideo, which hands the URI to the
 * VideoView. Once the player reports a video size, a MediaController is built and moved into
 * frameLayoutVideo. Tapping view_click toggles that frame between visible and gone, so it also
 * shows or hides the playback controls. The back button finishes the activity.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.onboarding.video;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import co.com.quasato.midoctorlibrary.R;

public class VideoVW extends AppCompatActivity {
    private VideoView videoView;
    private String urlVideo;
    ImageView backButton;
    /**
     * Kept for the toast and for building the MediaController inside the player callbacks, where
     * this would refer to the listener.
     */
    private Context mContext;
    private static final String TAG = "Video";
    FrameLayout frameLayoutVideo;
    MediaController mc;
    View view_click;
    RelativeLayout relativeLayout_parent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this and the full-screen
        // flag come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.mdl_onboarding_vive_emermedica_video_vw);
        mContext = this;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        loadViews();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            urlVideo = extras.getString("urlVideo");
        }

        view_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (frameLayoutVideo.getVisibility() == View.GONE) {
                    frameLayoutVideo.setVisibility(View.VISIBLE);
                } else {
                    frameLayoutVideo.setVisibility(View.GONE);
                }
            }
        });

        // An empty string counts as missing: no playback is attempted and only the error toast
        // appears.
        if (urlVideo != null && !urlVideo.equals("")) {
            showVideo();
        } else
            Toast.makeText(mContext, getString(R.string.mdl_education_video_error_get_url), Toast.LENGTH_LONG).show();

    }


    private void loadViews() {
        videoView = findViewById(R.id.videoViewOnboarding);
        frameLayoutVideo = findViewById(R.id.frameLayout_video_onboarding);
        relativeLayout_parent = findViewById(R.id.RelativeLayout_parent);
        view_click = findViewById(R.id.view_click);
        backButton = findViewById(R.id.backButtonOnboarding);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void showVideo() {
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                        // The controller is created only after the player is prepared and reports
                        // the video dimensions.
                        mc = new MediaController(mContext);
                        videoView.setMediaController(mc);
                        mc.setAnchorView(videoView);

                        ((ViewGroup) mc.getParent()).removeView(mc);

                        // A view that still has a parent cannot be added to another layout, so the
                        // controller is first detached from its current parent and then placed in
                        // the frame that view_click toggles.
                        frameLayoutVideo.addView(mc);

                        mc.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        // VideoView starts playback once preparation finishes, so calling start right after
        // setting the URI is enough to begin the video.
        videoView.setVideoURI(Uri.parse(urlVideo));
        videoView.start();
    }
}
