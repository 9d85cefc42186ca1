/*
 * Stand-in for com.opentok.android.Connection (OpenTok Android SDK: served, but it runs only on a phone with its native engine and the TokBox cloud): one client's connection to a session.
 */
package com.opentok.android;

import java.util.UUID;

public class Connection {
    /**
     * Random per object, not issued by the session.
     */
    private final String connectionId = UUID.randomUUID().toString();
    private final String data;

    Connection(String data) {
        this.data = data;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getData() {
        return data;
    }
}
