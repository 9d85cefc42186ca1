/*
 * Stand-in for com.google.android.gms.cast.framework.media.RemoteMediaClient (play-services-cast-framework, not served by any registry here): the
 * player of a cast session. With no device there is no session and so no client; the members only
 * keep the state a client would have.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaStatus;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
    private final List<Callback> callbacks = new ArrayList<>();
    private MediaLoadRequestData loaded;

    RemoteMediaClient() {
    }

    public abstract static class Callback {
        public void onStatusUpdated() {
        }
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public boolean isPlaying() {
        return false;
    }

    public MediaStatus getMediaStatus() {
        return null;
    }

    public long getApproximateStreamPosition() {
        return 0;
    }

    /**
     * Only stores the request: nothing plays and no registered Callback ever hears of it, unlike
     * the real client, which sends the media to the receiver.
     */
    public void load(MediaLoadRequestData data) {
        loaded = data;
    }

    public void stop() {
        loaded = null;
    }
}
