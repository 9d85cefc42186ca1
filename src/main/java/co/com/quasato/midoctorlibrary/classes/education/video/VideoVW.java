/*
 * Plays one video in a fullscreen landscape screen, either locally in a CustomVideoView or on a
 * Cast receiver through a RemoteMediaClient. The video URL, cover image, title and subtitle come
 * from a Bundle (intent extras or saved state), and onCreate picks the playback location from
 * whether a Cast session is already connected. A SessionManagerListener then moves playback
 * between local and remote as sessions start and end, carrying the position through the static
 * posVideo. Touches show a header bar that a three-second Timer hides again. While the local video
 * plays, a Handler runnable ticks once a second, recording watched position ranges in counter and
 * counting the ticks in conteo.
 */
package co.com.quasato.midoctorlibrary.classes.education.video;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.education.video.cast.ExpandedControlsActivity;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lombok.SneakyThrows;

/**
 * Clase que se dedica a gestionar el reproductor de videos.
 */

public class VideoVW extends AppCompatActivity {
    private static final String TAG = "Video";
    /**
     * Static, so one value is shared by every instance of this activity and kept between them. It
     * holds a local position in milliseconds. getDataBundle, onPause and onApplicationDisconnected
     * write it, and onResume and onPrepared seek to it.
     */
    public static int posVideo;
    private Timer mControllersTimer;
    /**
     * Header visibility as the touch listener sees it. HideControllersTask resets it to false when
     * the timer hides the header.
     */
    private boolean mControllersVisible;
    private CastContext mCastContext;
    /**
     * Local player callbacks act only while this is LOCAL, and startControllersTimer schedules
     * nothing while it is REMOTE.
     */
    private PlaybackLocation mMediaLocation;
    /**
     * Drives whether the cover image is shown and the hide timer runs: PLAYING and BUFFERING hide
     * the cover, and any other state shows it.
     */
    private PlaybackState mPlaybackState;
    private String urlVideo, urlImage, titleVideo, subtitleVideo;
    private RelativeLayout llHeader;
    private TextView txtTitle;
    private ImageView imageCover, backButton;
    private ProgressDialog progressDialog;
    private SessionManagerListener<CastSession> mSessionManagerListener;
    private CastSession mCastSession;
    private Context mContext;
    private MediaRouteButton mrButton;
    private CustomVideoView videoView;
    /**
     * Progressbar mientras esta cargando el video.
     */
    private ProgressBar progressBar;
    /**
     * Controlador de medios para reproducir, pausar, retroceder, etc un video.
     */
    private MediaController mediaController;
    /**
     * Created during field initialisation on the main thread. The timer task and the metadata
     * worker thread post through it so that views are touched only on the UI thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set after each local seek completes, and when playback leaves a recorded range. It tells the
     * counting runnable to open a new range at the current position instead of extending the last
     * one.
     */
    private boolean changeSeek = false;
    /**
     * Cliente de medios de la remota.
     */
    private RemoteMediaClient remoteMediaClient = null;
    /**
     * The single callback currently registered on remoteMediaClient, kept so that it can be
     * unregistered before a new load and in onDestroy.
     */
    private RemoteMediaClient.Callback remoteCallback;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sin barra de título.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Sin barra de estado.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Sensor horizontal.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.mdl_education_video_vw);
        mContext = this;
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD)
        {
            // Every thread restriction on the main thread is lifted.
            StrictMode.ThreadPolicy policy = new
                    StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        loadViews();
        setupControlsCallbacks();
        setupCastListener();
        // The cast listener is built just above so that onResume can register it. The current
        // session is read here to choose between local and remote start-up below.
        mCastContext = CastContext.getSharedInstance(this);
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        // Binds the route button from the layout to Cast device discovery, so that tapping it
        // starts or ends sessions that reach mSessionManagerListener.
        CastButtonFactory.setUpMediaRouteButton(mContext, mrButton);
        // Saved state is read first and intent extras second, so values from the intent overwrite
        // restored ones; posVideo is then taken from the saved state again.
        if (savedInstanceState != null) {
            getDataBundle(savedInstanceState);
        }
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            getDataBundle(extras);
        }
        if (savedInstanceState != null) {
            posVideo = savedInstanceState.getInt("pos", posVideo);
        }
        // An empty URL, which getDataBundle returns for a missing key, shows an error toast and
        // leaves the player without a source.
        if(!urlVideo.equals("")) {
            // Colocar título.
            if(!titleVideo.equals(""))
                txtTitle.setText(titleVideo);
            // Imagen del reproductor.
            if(urlImage != null) {
                // Cancels any earlier cover download before starting a new one, so that only the
                // latest result reaches imageCover.
                if(runningTask != null)
                    runningTask.cancel(true);
                runningTask = new GetImage(urlImage);
                runningTask.execute();
            }
            // Progressdialog, bloquea todo.
            progressDialog = ProgressDialog.show(this, "",
                    getString(R.string.mdl_education_video_loading_video), false);
            progressDialog.setCancelable(false);
            if (mCastSession != null && mCastSession.isConnected()) {
                updatePlaybackLocation(PlaybackLocation.REMOTE);
                progressDialog.dismiss();
                // If the receiver is already playing, nothing is loaded, so a video already
                // casting keeps its position instead of restarting at zero.
                if(!mCastSession.getRemoteMediaClient().isPlaying()) {
                    loadRemoteMedia(0, true);
                }
            } else {
                // IDLE is set before the location switch, so updatePlaybackLocation stops the
                // controllers timer instead of starting it.
                mPlaybackState = PlaybackState.IDLE;
                updatePlaybackLocation(PlaybackLocation.LOCAL);
                mediaController = new MediaController(mContext);
                videoView.setMediaController(mediaController);
                videoView.setVideoURI(Uri.parse(urlVideo));
            }
        } else {
            Toast.makeText(mContext,
                    getString(R.string.mdl_education_video_error_get_url),
                    Toast.LENGTH_LONG).show();
        }
        //Todo lo relacionado con conteo de reproducción
        runnable();

    }

    /**
     * Must run before setupControlsCallbacks and updatePlaybackLocation, which use videoView,
     * imageCover and llHeader.
     */
    private void loadViews() {
        videoView = (CustomVideoView) findViewById(R.id.videoView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mrButton = (MediaRouteButton) findViewById(R.id.media_route_button);
        llHeader = (RelativeLayout) findViewById(R.id.llHeader);
        imageCover = (ImageView) findViewById(R.id.imageCover);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Saved under the same keys that getDataBundle reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // urlImage is not saved, so after a restore it comes only from the intent extras. The pos
        // value is read back at the end of onCreate.
        outState.putInt("pos", videoView.getCurrentPosition());
        outState.putString("urlVideo", urlVideo);
        outState.putString("title", titleVideo);
        outState.putString("subtitle", subtitleVideo);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only while the activity is resumed and is removed in onPause,
        // so session changes in the background are not seen.
        mCastContext.getSessionManager().addSessionManagerListener(
                mSessionManagerListener, CastSession.class);
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
        }
        // Runs on every resume, including the return from ExpandedControlsActivity, so the local
        // player lands on the last saved or received position.
        videoView.seekTo(posVideo);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only local playback records its position and marks itself paused. A remote video keeps
        // playing on the receiver.
        if(mMediaLocation == PlaybackLocation.LOCAL) {
            if (mControllersTimer != null)
                mControllersTimer.cancel();
            posVideo = videoView.getCurrentPosition();
            mPlaybackState = PlaybackState.PAUSED;
        }
        mCastContext.getSessionManager().removeSessionManagerListener(
                mSessionManagerListener, CastSession.class);
    }

    @Override
    protected void onDestroy() {
        // Cancels the hide timer first so that no new HideControllersTask fires for a destroyed
        // activity.
        stopControllersTimer();
        super.onDestroy();
        // A cancelled AsyncTask does not call onPostExecute, so the cover download cannot set a
        // bitmap after destruction.
        if(runningTask !=null){
            runningTask.cancel(true);
        }
        // Drops the last callback registered by loadRemoteMedia, so receiver status updates no
        // longer reach this activity.
        if (remoteMediaClient != null && remoteCallback != null) {
            remoteMediaClient.unregisterCallback(remoteCallback);
        }
    }

    /**
     * For LOCAL, a null mediaController means the local player has no controller. This is the case
     * after a REMOTE switch cleared it, and then the controller and video URI are set again, which
     * prepares the player anew and ends in onPrepared seeking to posVideo. The cover and timer
     * then follow mPlaybackState. For REMOTE, the controller is detached, the cover is shown and
     * the header is hidden.
     */
    private void updatePlaybackLocation(PlaybackLocation location) {
        mMediaLocation = location;
        if (location == PlaybackLocation.LOCAL) {
            if(mediaController == null) {
                mediaController = new MediaController(mContext);
                videoView.setMediaController(mediaController);
                videoView.setVideoURI(Uri.parse(urlVideo));
            }
            if (mPlaybackState == PlaybackState.PLAYING
                    || mPlaybackState == PlaybackState.BUFFERING) {
                imageCover.setVisibility(View.GONE);
                startControllersTimer();
            } else {
                stopControllersTimer();
            }
        } else {
            mediaController = null;
            videoView.setMediaController(null);
            stopControllersTimer();
            imageCover.setVisibility(View.VISIBLE);
            updateControllersVisibility(false);
        }
    }

    /**
     * Same state check as the LOCAL branch of updatePlaybackLocation, except that a non-playing
     * state also shows the cover image again.
     */
    private void updateView() {
        if (mPlaybackState == PlaybackState.PLAYING
                || mPlaybackState == PlaybackState.BUFFERING) {
            imageCover.setVisibility(View.GONE);
            startControllersTimer();
        } else {
            stopControllersTimer();
            imageCover.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every call overwrites all five fields, with "" or 0 for missing keys. For example, a
     * saved-state bundle without urlImage sets urlImage to "" until the intent extras are read.
     */
    private void getDataBundle(Bundle bundle) {
        urlVideo = bundle.getString("urlVideo", "");
        urlImage = bundle.getString("urlImage", "");
        posVideo = bundle.getInt("pos", 0);
        titleVideo = bundle.getString("title", "");
        subtitleVideo = bundle.getString("subtitle", "");
    }

    private void setupControlsCallbacks() {
        // Per the MediaPlayer contract, returning false means the error was not handled, so the
        // completion listener also runs and calls finish again.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(mContext,
                        getString(R.string.mdl_education_video_error_loading_video),
                        Toast.LENGTH_LONG).show();
                finish();
                return false;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // Only reached when a source was set, which happens only in the branch that also
                // created progressDialog.
                progressDialog.dismiss();
                // Playback starts only when this seek completes. Resuming at posVideo = 42000
                // therefore starts at 42 s and does not show frames from zero first.
                videoView.seekTo(posVideo);
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        // Ignores seek completion once playback has moved to a receiver, so the
                        // local player does not start under a cast session.
                        if(mMediaLocation == PlaybackLocation.LOCAL){
                            changeSeek = true;
                            // runningTimer is true while the counting loop is scheduled. Checking
                            // it keeps a seek during playback from starting a second loop
                            // alongside the first.
                            if (!runningTimer)
                                handler.postDelayed(runnable, 0);
                            mp.start();
                            mPlaybackState = PlaybackState.PLAYING;
                            updateView();
                            startControllersTimer();
                        }
                    }
                });
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if(mMediaLocation == PlaybackLocation.LOCAL) {
                    // The first frame has been drawn: hide the loading spinner and treat the video
                    // as playing, which hides the cover.
                    if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                        progressBar.setVisibility(View.GONE);
                        mPlaybackState = PlaybackState.PLAYING;
                        updateView();
                    }
                    if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                        progressBar.setVisibility(View.VISIBLE);
                        mPlaybackState = PlaybackState.BUFFERING;
                        updateView();
                    }
                    if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                        progressBar.setVisibility(View.GONE);
                        mPlaybackState = PlaybackState.PLAYING;
                        updateView();
                    }
                }
                return false;
            }
        });
        // Each touch toggles the header and its hide timer. Returning false leaves the touch
        // unconsumed, so VideoView still handles it for its MediaController.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!mControllersVisible) {
                    mControllersVisible = true;
                    updateControllersVisibility(true);
                    startControllersTimer();
                } else {
                    mControllersVisible = false;
                    updateControllersVisibility(false);
                    stopControllersTimer();
                }
                return false;
            }
        });
        // CustomVideoView reports play and pause here. Pausing removes the pending tick, so no
        // watch time is recorded while paused.
        videoView.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {
                handler.postDelayed(runnable, 0);
                runningTimer = true;
            }
            @Override
            public void onPause() {
                handler.removeCallbacks(runnable);
                runningTimer = false;
            }
        });
    }

    private void updateControllersVisibility(boolean show) {
        if (show) {
            llHeader.setVisibility(View.VISIBLE);
        } else {
            llHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Restarts the countdown. A cancelled Timer cannot be rescheduled, so a new one is created
     * each time. In REMOTE mode the old timer is cancelled and nothing new is scheduled.
     */
    private void startControllersTimer() {
        if (mControllersTimer != null) {
            mControllersTimer.cancel();
        }
        if (mMediaLocation == PlaybackLocation.REMOTE) {
            return;
        }
        mControllersTimer = new Timer();
        mControllersTimer.schedule(new HideControllersTask(), 3_000);
    }
    private void stopControllersTimer() {
        if (mControllersTimer != null) {
            mControllersTimer.cancel();
        }
    }

    /**
     * Runs on the Timer's own thread, so it posts to mHandler to change views on the main thread.
     */
    private class HideControllersTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateControllersVisibility(false);
                    mControllersVisible = false;
                }
            });
        }
    }

    /**
     * Where the video currently plays: on this device's VideoView or on a Cast receiver.
     */
    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    }

    /**
     * Playback states tracked here from local player events. Remote state is read from MediaStatus
     * instead.
     */
    public enum PlaybackState {
        PLAYING,
        PAUSED,
        BUFFERING,
        IDLE
    }

    private void setupCastListener() {
        // Started and resumed sessions count as connected. Ended, ending and failed ones count as
        // disconnected. Starting, resuming and suspended events are ignored.
        mSessionManagerListener = new SessionManagerListener<CastSession>() {
            @Override
            public void onSessionEnded(CastSession session, int error) {
                onApplicationDisconnected(session);
            }
            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                onApplicationConnected(session);
            }
            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                onApplicationDisconnected(session);
            }
            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                onApplicationConnected(session);
            }
            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                onApplicationDisconnected(session);
            }
            @Override
            public void onSessionStarting(CastSession session) {}
            @Override
            public void onSessionEnding(CastSession session) {
                onApplicationDisconnected(session);
            }
            @Override
            public void onSessionResuming(CastSession session, String sessionId) {}
            @Override
            public void onSessionSuspended(CastSession session, int reason) {}

            // Only a video that is playing locally is handed over: it is paused and loaded on the
            // receiver at the same position with autoplay. Otherwise the screen just switches to
            // remote mode and nothing is loaded.
            private void onApplicationConnected(CastSession castSession) {
                mCastSession = castSession;
                if (null != urlVideo) {
                    if (mPlaybackState == PlaybackState.PLAYING) {
                        videoView.pause();
                        loadRemoteMedia(videoView.getCurrentPosition(), true);
                        updatePlaybackLocation(PlaybackLocation.REMOTE);
                        return;
                    } else {
                        mPlaybackState = PlaybackState.IDLE;
                        updatePlaybackLocation(PlaybackLocation.REMOTE);
                    }
                }
                }

            // A nonzero receiver position is copied into posVideo in milliseconds, so the
            // re-prepared local player resumes where casting stopped. A zero position is treated
            // as no position and leaves posVideo unchanged.
            private void onApplicationDisconnected(CastSession session) {
                mCastSession = session;
                if (mCastSession!=null && mCastSession.getRemoteMediaClient() != null) {
                    if(mCastSession.getRemoteMediaClient().getApproximateStreamPosition() != 0) {
                        posVideo = (int) mCastSession.getRemoteMediaClient().getApproximateStreamPosition();
                    }
                }
                // Switching to LOCAL after REMOTE re-sets the video URI because the controller was
                // cleared. IDLE then keeps the cover shown until the rendering-start event.
                updatePlaybackLocation(PlaybackLocation.LOCAL);
                mPlaybackState = PlaybackState.IDLE;
                mMediaLocation = PlaybackLocation.LOCAL;
                resumeVideo();
            }

        };
    }

    /**
     * Seeks the local player to the receiver's approximate position, converted from long
     * milliseconds to int. A zero position is skipped as meaning no position.
     */
    private void resumeVideo() {
        if (mCastSession!=null && mCastSession.getRemoteMediaClient() != null) {
            if(mCastSession.getRemoteMediaClient().getApproximateStreamPosition() != 0) {
                videoView.seekTo((int) mCastSession.getRemoteMediaClient().getApproximateStreamPosition());
            }
        }
    }

    /**
     * Returns quietly without a session or client. Otherwise it registers a status callback and
     * builds MediaInfo on a worker thread, because MediaMetadataRetriever reads the remote URL
     * over the network. It then loads the media on the main thread at position with autoPlay and
     * opens the expanded controls.
     */
    private void loadRemoteMedia(final int position, final boolean autoPlay) {
        if (mCastSession == null) {
            return;
        }
        if (remoteMediaClient != null && remoteCallback != null) {
            remoteMediaClient.unregisterCallback(remoteCallback);
        }
        remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }
        // The previous callback is removed before a new one is registered, and the last one is
        // removed in onDestroy. ExpandedControlsActivity is opened once per load.
        remoteCallback = new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {
                // When the receiver goes idle because the media finished, it stops the media, ends
                // the session (true also stops casting on the receiver) and closes this screen.
                if(remoteMediaClient != null && remoteMediaClient.getMediaStatus() != null) {
                    MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                    if (mediaStatus != null) {
                        int playerState = mediaStatus.getPlayerState();
                        int idleReason = mediaStatus.getIdleReason();
                        if (playerState == MediaStatus.PLAYER_STATE_IDLE && idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                            remoteMediaClient.stop();
                            mCastContext.getSessionManager().endCurrentSession(true);
                            finish();
                        }
                    }
                }
            }
        };
        remoteMediaClient.registerCallback(remoteCallback);
        // Captured as a final local, so the posted load goes to the client of this call even if a
        // later call reassigns remoteMediaClient.
        final RemoteMediaClient client = remoteMediaClient;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MediaInfo mediaInfo = buildMediaInfo();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // buildMediaInfo returns null when the source cannot be read. The user
                        // gets the same error toast as a local failure, and no load is sent.
                        if (mediaInfo == null) {
                            Toast.makeText(mContext,
                                    getString(R.string.mdl_education_video_error_loading_video),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        client.load(new MediaLoadRequestData.Builder()
                                .setMediaInfo(mediaInfo)
                                .setAutoplay(autoPlay)
                                .setCurrentTime(position).build());
                        Intent intent = new Intent(mContext, ExpandedControlsActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }).start();
    }

    /**
     * Lombok's SneakyThrows rethrows any checked exception from the body without declaring it, so
     * callers see it as unchecked.
     */
    @SneakyThrows
    private MediaInfo buildMediaInfo() {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Map<String, String> headers = new HashMap<String, String>();
        try {
            // Opens the network URL with an empty header map, so no extra request headers are
            // sent. A RuntimeException such as a bad source releases the retriever and returns
            // null.
            mmr.setDataSource(urlVideo, headers);
        } catch (RuntimeException e) {
            mmr.release();
            return null;
        }
        String contentType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        // The duration comes back as text in milliseconds, the unit setStreamDuration takes; a
        // missing value leaves the duration unknown.
        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // For example, "125000" becomes 125000 ms, the unit setStreamDuration takes.
        long runtime = duration != null ? Long.parseLong(duration) : MediaInfo.UNKNOWN_DURATION;
        mmr.release();
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, subtitleVideo);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, titleVideo);
        movieMetadata.addImage(new WebImage(Uri.parse(urlImage)));
        // The content URL doubles as the content id. BUFFERED marks a file of fixed length rather
        // than a live stream, which matches having a duration.
        return new MediaInfo.Builder(urlVideo)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(contentType)
                .setMetadata(movieMetadata)
                .setStreamDuration(runtime)
                .build();
    }

    /**
     * Downloads the cover bitmap off the main thread. Any exception returns null, and
     * onPostExecute then leaves the current cover image unchanged.
     */
    private final class GetImage extends AsyncTask<Void, Void, Bitmap> {
        String urlImage;
        GetImage(String urlImage) {
            this.urlImage = urlImage;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Bitmap doInBackground(Void... voids) {
            try {
                URL url = new URL(urlImage);
                URLConnection connection = url.openConnection();
                InputStream inputStream = connection.getInputStream();
                return BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            if(result != null) {
                if(imageCover != null)
                    imageCover.setImageBitmap(result);
            }
        }
    }

    /**
     * The latest cover download, kept so onCreate and onDestroy can cancel it.
     */
    AsyncTask<Void, Void, Bitmap> runningTask;

    //Todo lo relacionado con conteo de reproducción
    Handler handler;
    Runnable runnable;
    /**
     * Each int[] is a watched range {start, end} in milliseconds. lastPos is the position at the
     * previous tick, counting is true while that position was outside every range, and conteo
     * counts the ticks that extended a range, roughly the seconds watched for the first time.
     */
    ArrayList<int[]> counter = new ArrayList<>();
    int lastPos = 0;
    boolean counting = true;
    boolean runningTimer = false;
    int conteo = 0;
    /**
     * While playing, each tick extends the newest range to lastPos, so its end trails the player
     * by one tick. After a seek that completes at 0, ticks at 0, 1000, 2000 and 3000 ms give the
     * range {0, 2000} and conteo 3. The first tick extends nothing because changeSeek is pending
     * and only opens {0, 0}.
     */
    private void runnable() {
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if(videoView == null)
                    return;
                if(videoView.isPlaying()){
                    runningTimer = true;
                    boolean inTimer = false;
                    // The comparisons are strict, so a position equal to a range's start or end
                    // does not count as inside it.
                    for(int i = 0; i< counter.size() ; i++){
                        if(counter.get(i)[0] < videoView.getCurrentPosition() && counter.get(i)[1] >
                                videoView.getCurrentPosition()){
                            inTimer = true;
                        }
                    }
                    // Leaving a recorded range forces a new one. Say {0, 5000} exists and the user
                    // seeks back to 500: those ticks fall inside, set counting false and add
                    // nothing to conteo. At 5500 the position is outside, and a new range {5500,
                    // 5500} opens.
                    if(!inTimer && !counting)
                        changeSeek = true;
                    if(counting && !changeSeek) {
                        counter.get(counter.size() - 1)[1] = lastPos;
                        conteo++;
                    }
                    if(inTimer)
                        counting = false;
                    else
                        counting = true;

                    if(changeSeek){
                        changeSeek = false;
                        boolean add = true;
                        for(int i = 0; i< counter.size() ; i++){
                            if(counter.get(i)[0] < videoView.getCurrentPosition() &&
                                    counter.get(i)[1] > videoView.getCurrentPosition()){
                                add = false;
                            }
                        }
                        // A seek that lands inside an existing range adds nothing. Counting then
                        // pauses until playback leaves that range.
                        if(add) {
                            counter.add(new int[2]);
                            counter.get(counter.size() - 1)[0] =
                                    videoView.getCurrentPosition();
                            counter.get(counter.size() - 1)[1] =
                                    videoView.getCurrentPosition();

                        }
                    }
                    for( int i = 0; i< counter.size();i++){
                        for(int p = 0; p< counter.get(i).length; p++){
                        }
                    }
                    lastPos = videoView.getCurrentPosition();
                    // Reschedules itself every 1000 ms for as long as the video is playing,
                    // forming a single postDelayed chain.
                    handler.postDelayed(runnable, 1000);
                } else {
                    // Ends the chain when playback stops and clears runningTimer, so that the next
                    // onSeekComplete may post the runnable again.
                    runningTimer = false;
                }
            }
        };
    }

}
