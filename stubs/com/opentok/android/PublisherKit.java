/*
 * Stand-in for com.opentok.android.PublisherKit (OpenTok Android SDK: served, but it runs only on a phone with its native engine and the TokBox cloud): the own camera and microphone; the
 * session reports its stream through PublisherListener.
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError exception);
    }

    final String name;
    private final BaseVideoRenderer renderer;
    PublisherListener listener;
    Stream stream;
    Session session;
    private boolean publishAudio = true;
    private boolean publishVideo = true;

    PublisherKit(Context context, String name) {
        this.name = name;
        this.renderer = new BaseVideoRenderer(context);
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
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

    public boolean getPublishAudio() {
        return publishAudio;
    }

    /**
     * Both setters only store a flag here, so Stream.hasAudio and the subscribers' statistics stay
     * the same; the SDK stops sending that track.
     */
    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }
}
