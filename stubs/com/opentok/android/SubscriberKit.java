/*
 * Stand-in for com.opentok.android.SubscriberKit (OpenTok Android SDK: served, but it runs only on a phone with its native engine and the TokBox cloud): plays a stream of the session.
 * While subscribed it reports audio and video statistics every second, as the SDK does, from the
 * network that Session.setNetwork describes (a good one unless a test says otherwise).
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError exception);
    }

    public interface AudioStatsListener {
        void onAudioStats(SubscriberKit subscriber, SubscriberAudioStats stats);
    }

    public interface VideoStatsListener {
        void onVideoStats(SubscriberKit subscriber, SubscriberVideoStats stats);
    }

    public static class SubscriberAudioStats {
        public int audioPacketsLost;
        public int audioPacketsReceived;
        public long audioBytesReceived;
        public double timeStamp;
    }

    public static class SubscriberVideoStats {
        public int videoPacketsLost;
        public int videoPacketsReceived;
        public long videoBytesReceived;
        public double timeStamp;
    }

    private static final int PACKET_BYTES = 1000;

    private final Stream stream;
    private final BaseVideoRenderer renderer;
    private final Handler main = new Handler(Looper.getMainLooper());
    SubscriberListener listener;
    private AudioStatsListener audioStatsListener;
    private VideoStatsListener videoStatsListener;
    private final SubscriberAudioStats audio = new SubscriberAudioStats();
    private final SubscriberVideoStats video = new SubscriberVideoStats();
    private double audioLost;
    private double videoLost;
    private boolean running;

    /**
     * The figures are computed from Session.network, not measured from media. With the default 40
     * kbit/s audio, 1 Mbit/s video and no loss, each tick adds 5000 audio bytes in 6 packets (5
     * plus the fixed 1) and 125000 video bytes in 125 packets. At a 0.02 loss ratio, audioLost
     * grows by 0.1 a tick, so the reported audio loss rises by one packet every ten ticks.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            long[] net = Session.network();
            double loss = net[2] / 1000.0;
            // the device clock, so the figures follow the main looper's time
            long now = SystemClock.elapsedRealtime();
            long audioBytes = net[1] / 8;
            audio.audioBytesReceived += Math.round(audioBytes * (1 - loss));
            audio.audioPacketsReceived += (int) Math.round(audioBytes / (double) PACKET_BYTES * (1 - loss) + 1);
            audioLost += audioBytes / (double) PACKET_BYTES * loss;
            audio.audioPacketsLost = (int) audioLost;
            audio.timeStamp = now;
            long videoBytes = net[0] / 8;
            video.videoBytesReceived += Math.round(videoBytes * (1 - loss));
            video.videoPacketsReceived += (int) Math.round(videoBytes / (double) PACKET_BYTES * (1 - loss));
            videoLost += videoBytes / (double) PACKET_BYTES * loss;
            video.videoPacketsLost = (int) videoLost;
            video.timeStamp = now;
            if (audioStatsListener != null) audioStatsListener.onAudioStats(SubscriberKit.this, copy(audio));
            if (running && videoStatsListener != null) videoStatsListener.onVideoStats(SubscriberKit.this, copy(video));
            if (running) main.postDelayed(this, 1000);
        }
    };

    SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        this.renderer = new BaseVideoRenderer(context);
    }

    private static SubscriberAudioStats copy(SubscriberAudioStats s) {
        SubscriberAudioStats c = new SubscriberAudioStats();
        c.audioPacketsLost = s.audioPacketsLost;
        c.audioPacketsReceived = s.audioPacketsReceived;
        c.audioBytesReceived = s.audioBytesReceived;
        c.timeStamp = s.timeStamp;
        return c;
    }

    private static SubscriberVideoStats copy(SubscriberVideoStats s) {
        SubscriberVideoStats c = new SubscriberVideoStats();
        c.videoPacketsLost = s.videoPacketsLost;
        c.videoPacketsReceived = s.videoPacketsReceived;
        c.videoBytesReceived = s.videoBytesReceived;
        c.timeStamp = s.timeStamp;
        return c;
    }

    void start() {
        if (running) return;
        running = true;
        main.postDelayed(tick, 1000);
    }

    void stop() {
        running = false;
        main.removeCallbacks(tick);
    }

    public void setSubscriberListener(SubscriberListener listener) {
        this.listener = listener;
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
        this.audioStatsListener = listener;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        this.videoStatsListener = listener;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public View getView() {
        return renderer.getView();
    }

    public Stream getStream() {
        return stream;
    }
}
