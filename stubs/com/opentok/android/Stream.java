/*
 * Stand-in for com.opentok.android.Stream (OpenTok Android SDK: served, but it runs only on a phone with its native engine and the TokBox cloud): a published audio-video stream.
 */
package com.opentok.android;

import java.util.UUID;

public class Stream {
    private final String streamId = UUID.randomUUID().toString();
    private final Connection connection;
    private final String name;
    final Session owner;

    Stream(Connection connection, String name, Session owner) {
        this.connection = connection;
        this.name = name;
        this.owner = owner;
    }

    public String getStreamId() {
        return streamId;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getName() {
        return name;
    }

    /**
     * Always true here, even after setPublishAudio(false) or setPublishVideo(false); the SDK
     * reports whether the stream now carries audio or video.
     */
    public boolean hasAudio() {
        return true;
    }

    public boolean hasVideo() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Stream && ((Stream) o).streamId.equals(streamId);
    }

    @Override
    public int hashCode() {
        return streamId.hashCode();
    }
}
