/*
 * Stand-in for com.google.android.gms.cast.framework.Session (play-services-cast-framework, not served by any registry here): a session with a
 * cast device. The stand-in finds no device, so none is ever made.
 */
package com.google.android.gms.cast.framework;

public abstract class Session {
    Session() {
    }

    public boolean isConnected() {
        // Fixed false; library reports the connection.
        return false;
    }
}
