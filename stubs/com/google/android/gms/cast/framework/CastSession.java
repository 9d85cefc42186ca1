/*
 * Stand-in for com.google.android.gms.cast.framework.CastSession (play-services-cast-framework, not served by any registry here): never made, as the
 * stand-in finds no cast device.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    CastSession() {
    }

    public RemoteMediaClient getRemoteMediaClient() {
        // Always null; library returns one when connected.
        return null;
    }
}
