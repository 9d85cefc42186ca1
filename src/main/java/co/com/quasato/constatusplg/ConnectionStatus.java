/*
 * Runs a timed network test on an OpenTok session and reports the result once. The steps follow
 * the SDK callbacks: start connects, onConnected publishes the camera, and onStreamCreated
 * subscribes to that same stream. The subscriber's audio and video stats listeners write the
 * shared m* figure fields through checkAudioStats and checkVideoStats. The video listener also
 * decides when to judge the figures. Every ending (a verdict, an error, the main-thread timeout or
 * cancel) goes through the finished flag and stop(), so only the first outcome reaches the
 * callback.
 */
package co.com.quasato.constatusplg;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import co.com.quasato.constatusplg.util.StatusCallback;
import co.com.quasato.midoctorlibrary.R;

import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network pre-test for video calls: connects to the OpenTok session given by the web page,
 * publishes the camera, subscribes to its own stream and measures the received audio and video
 * (bandwidth in bps, packet loss ratio) over windows of TIME_WINDOW seconds, as CallPT does.
 * After TIME_VIDEO_TEST seconds of video figures it judges them with CallPT's limits
 * (R.integer.mdl_minVideoBw, R.string.mdl_maxVideoPLRatio, R.string.mdl_maxAudioPLRatio) and the
 * minimum audio bandwidth R.integer.mdl_minAudioBW, and
 * reports once through StatusCallback, then disconnects. No figures within TEST_DURATION seconds,
 * or an OpenTok error, is reported as not effective.
 * Message: {"status": "good"|"poor"|"error"|"timeout", "message", "videoBw", "audioBw",
 * "videoPLRatio", "audioPLRatio"}.
 */
public class ConnectionStatus implements Session.SessionListener, PublisherKit.PublisherListener {

    private static final String TAG = "ConnectionStatus";
    /**
     * Seconds before the timeout fires when no verdict has been reached.
     */
    private static final int TEST_DURATION = 20;
    /**
     * Seconds of video stats, counted from the first video callback, after which the figures are
     * judged.
     */
    private static final int TIME_VIDEO_TEST = 6;
    /**
     * Minimum seconds between two samples used for one bandwidth and loss measurement.
     */
    private static final int TIME_WINDOW = 2;

    private final Activity activity;
    /**
     * Bound to the main looper, so the timeout runnable always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int minVideoBw, minAudioBw;
    private final double maxAudioPLRatio, maxVideoPLRatio;
    private String sessionId, token, apiKey;
    private StatusCallback statusCallback;
    private Session mSession;
    private Publisher mPublisher;
    private Subscriber mSubscriber;
    /**
     * Set by the first outcome or by cancel. report() checks it so stats callbacks that arrive
     * after the end do nothing.
     */
    private boolean finished = false;

    /**
     * A stored timestamp of 0 marks a stream that has no baseline sample yet. Byte and packet
     * counters are the cumulative totals from the latest sample, and the deltas are computed
     * against them.
     */
    private long mStartTestTime = 0,
            mAudioBw = 0, mVideoBw = 0, mPrevAudioBytes = 0,
            mPrevAudioPacketsLost = 0, mPrevAudioPacketsRcvd = 0,
            mPrevVideoBytes = 0, mPrevVideoPacketsLost = 0, mPrevVideoPacketsRcvd = 0;
    private double mPrevAudioTimestamp = 0, mPrevVideoTimestamp = 0, mAudioPLRatio = 0, mVideoPLRatio = 0;

    /**
     * Posted by start() and removed by stop(). When it fires, report() sends a not-effective
     * "timeout" unless another outcome already finished the test.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            report(false, "timeout", "No se recibieron datos de la conexión");
        }
    };

    /**
     * Reads the pass limits once from resources. Each loss limit is parsed from a string, so a
     * value that is not a number makes the constructor throw NumberFormatException.
     */
    public ConnectionStatus(Context appContext, Activity activity) {
        this.activity = activity;
        minAudioBw = appContext.getResources().getInteger(R.integer.mdl_minAudioBW);
        minVideoBw = appContext.getResources().getInteger(R.integer.mdl_minVideoBw);
        maxAudioPLRatio = Double.parseDouble(appContext.getString(R.string.mdl_maxAudioPLRatio));
        maxVideoPLRatio = Double.parseDouble(appContext.getString(R.string.mdl_maxVideoPLRatio));
    }

    /**
     * Must be called before start(), because start() builds the session from these three values.
     */
    public void setData(String sessionId, String token, String apiKey) {
        this.sessionId = sessionId;
        this.token = token;
        this.apiKey = apiKey;
    }

    public void setStatusCallback(StatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void start() {
        // Clears the flag so a test can be run again after an earlier cancel or report.
        finished = false;
        mSession = new Session.Builder(activity, apiKey, sessionId).build();
        mSession.setSessionListener(this);
        mSession.connect(token);
        // Posts the timeout at 20 × 1000 = 20000 ms.
        handler.postDelayed(timeout, TEST_DURATION * 1000L);
    }

    public void cancel() {
        // Sets finished before stop(), so nothing from this run is reported after cancelling.
        finished = true;
        stop();
    }

    private void stop() {
        // Removes the pending timeout first, so it cannot fire after the session is gone.
        handler.removeCallbacks(timeout);
        if (mSession != null) {
            mSession.disconnect();
            // Clearing the session also makes onStreamCreated ignore any later stream from this
            // run.
            mSession = null;
        }
        mPublisher = null;
        mSubscriber = null;
    }

    private void report(boolean effective, String status, String message) {
        if (finished) {
            return;
        }
        // Set before stop() and before the callback, so reentrant or late calls return at the
        // check above.
        finished = true;
        stop();
        // The figures sent are the latest window values, which are still 0 for a stream that never
        // completed a window.
        JSONObject response = new JSONObject();
        try {
            response.put("status", status);
            response.put("message", message);
            response.put("videoBw", mVideoBw);
            response.put("audioBw", mAudioBw);
            response.put("videoPLRatio", mVideoPLRatio);
            response.put("audioPLRatio", mAudioPLRatio);
        } catch (JSONException e) {
            Log.e(TAG, "report: ", e);
        }
        if (statusCallback != null) {
            statusCallback.onStatus(effective, response);
        }
    }

    /* Session */

    @Override
    public void onConnected(Session session) {
        mPublisher = new Publisher.Builder(activity).build();
        mPublisher.setPublisherListener(this);
        // Publishing the camera creates this client's own stream, which reaches onStreamCreated.
        session.publish(mPublisher);
    }

    @Override
    public void onDisconnected(Session session) {
        Log.i(TAG, "onDisconnected");
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        // Only the own stream is measured (onStreamCreated).
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.i(TAG, "onStreamDropped");
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        report(false, "error", opentokError.getMessage());
    }

    /* Publisher */

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        // Subscribes only once and only while the session is live, so a second stream or a
        // callback after stop() is ignored.
        if (mSession == null || mSubscriber != null) {
            return;
        }
        mSubscriber = new Subscriber.Builder(activity, stream).build();
        mSubscriber.setAudioStatsListener(new SubscriberKit.AudioStatsListener() {
            @Override
            public void onAudioStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberAudioStats subscriberAudioStats) {
                checkAudioStats(subscriberAudioStats);
            }
        });
        mSubscriber.setVideoStatsListener(new SubscriberKit.VideoStatsListener() {
            @Override
            public void onVideoStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberVideoStats subscriberVideoStats) {
                // The first video stats callback starts the clock for the verdict.
                if (mStartTestTime == 0) {
                    mStartTestTime = SystemClock.elapsedRealtime() / 1000L;
                }
                checkVideoStats(subscriberVideoStats);
                // Elapsed time is in whole seconds, so against 6 + 0.5 the check first passes at 7
                // seconds. For example, a start at 100 s passes at 107 s. Later calls are ignored
                // because report() has already run.
                if ((SystemClock.elapsedRealtime() / 1000L) - mStartTestTime > TIME_VIDEO_TEST + 0.5f) {
                    checkVideoQuality();
                }
            }
        });
        mSession.subscribe(mSubscriber);
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        Log.i(TAG, "onStreamDestroyed");
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        report(false, "error", opentokError.getMessage());
    }

    /* Figures, as in CallPT */

    private void checkVideoQuality() {
        // Any single failing limit gives "poor". Audio loss fails when it equals its maximum,
        // while video loss fails only when it exceeds its maximum.
        if (mVideoBw < minVideoBw || mAudioBw < minAudioBw || mVideoPLRatio > maxVideoPLRatio || mAudioPLRatio >= maxAudioPLRatio) {
            report(false, "poor", "La conexión no es suficiente para una videollamada");
        } else {
            report(true, "good", "La conexión es buena para una videollamada");
        }
    }

    private void checkAudioStats(SubscriberKit.SubscriberAudioStats audioStats) {
        // The first sample only sets the time and byte baseline. Its interval is then 0, so no
        // figure is computed from it.
        if (mPrevAudioTimestamp == 0) {
            mPrevAudioTimestamp = audioStats.timeStamp / 1000.0;
            mPrevAudioBytes = audioStats.audioBytesReceived;
        }

        // The stats timestamp is in milliseconds and is converted to seconds here.
        double timeIntervalSeconds = (audioStats.timeStamp / 1000.0) - mPrevAudioTimestamp;

        if (timeIntervalSeconds >= TIME_WINDOW) {
            // Packet counters have no baseline until the first full window. So the loss ratio is
            // first computed at the second window, and until then mAudioPLRatio keeps its previous
            // value.
            if (mPrevAudioPacketsRcvd != 0) {
                long packetsLostDelta = audioStats.audioPacketsLost - mPrevAudioPacketsLost;
                long packetsRcvdDelta = audioStats.audioPacketsReceived - mPrevAudioPacketsRcvd;
                long packetsTotalDelta = packetsLostDelta + packetsRcvdDelta;
                // A window with no packets at all leaves the previous ratio in place instead of
                // dividing by zero.
                if (packetsTotalDelta > 0) {
                    // For example, 3 lost and 97 received in the window gives 3 / 100 = 0.03.
                    mAudioPLRatio = (double) packetsLostDelta / packetsTotalDelta;
                }
            }
            mPrevAudioPacketsLost = audioStats.audioPacketsLost;
            mPrevAudioPacketsRcvd = audioStats.audioPacketsReceived;

            // Bits per second over the actual interval. For example, 50000 bytes in 2.0 s gives 8
            // × 50000 / 2.0 = 200000 bps.
            mAudioBw = (long) (8 * (audioStats.audioBytesReceived - mPrevAudioBytes) / timeIntervalSeconds);

            mPrevAudioTimestamp = audioStats.timeStamp / 1000.0;
            mPrevAudioBytes = audioStats.audioBytesReceived;
        }
    }

    private void checkVideoStats(SubscriberKit.SubscriberVideoStats videoStats) {
        // Same windowing as checkAudioStats, applied to the video counters. The first sample only
        // sets the baseline.
        if (mPrevVideoTimestamp == 0) {
            mPrevVideoTimestamp = videoStats.timeStamp / 1000.0;
            mPrevVideoBytes = videoStats.videoBytesReceived;
        }

        double timeIntervalSeconds = (videoStats.timeStamp / 1000.0) - mPrevVideoTimestamp;

        if (timeIntervalSeconds >= TIME_WINDOW) {
            // The video loss ratio is also available only from the second full window onward.
            if (mPrevVideoPacketsRcvd != 0) {
                long packetsLostDelta = videoStats.videoPacketsLost - mPrevVideoPacketsLost;
                long packetsRcvdDelta = videoStats.videoPacketsReceived - mPrevVideoPacketsRcvd;
                long packetsTotalDelta = packetsLostDelta + packetsRcvdDelta;
                if (packetsTotalDelta > 0) {
                    mVideoPLRatio = (double) packetsLostDelta / packetsTotalDelta;
                }
            }
            mPrevVideoPacketsLost = videoStats.videoPacketsLost;
            mPrevVideoPacketsRcvd = videoStats.videoPacketsReceived;

            // For example, 250000 bytes over 2.5 s gives 8 × 250000 / 2.5 = 800000 bps.
            mVideoBw = (long) (8 * (videoStats.videoBytesReceived - mPrevVideoBytes) / timeIntervalSeconds);

            mPrevVideoTimestamp = videoStats.timeStamp / 1000.0;
            mPrevVideoBytes = videoStats.videoBytesReceived;
        }
    }
}
