/*
 * Stand-in for com.google.android.gms.cast.framework.CastContext (play-services-cast-framework, not served by any registry here): the one Cast
 * context of the app; it looks for no device, so its session manager never has a session.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext instance;

    private final SessionManager sessionManager = new SessionManager();

    private CastContext() {
    }

    /**
     * Ignores context; the library loads its options provider from the manifest.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) instance = new CastContext();
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
