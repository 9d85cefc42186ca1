/*
 * Stand-in for com.opentok.android.Session (OpenTok Android SDK: served, but it runs only on a phone
 * with its native engine and the TokBox cloud): a video session in the process. connect reports
 * onConnected (an empty token fails with AuthorizationFailure) and then the streams already in the
 * session; publish makes the own stream (onStreamCreated) that other sessions with the same id
 * receive; subscribe connects a subscriber and starts its statistics; unpublish/disconnect report
 * back. Callbacks run on the main looper.
 *
 * The other side (a test, the start, the backend stand-in) plays the remote party with the static
 * members: addRemoteStream(sessionId, data) publishes a stream into a session (connected sessions
 * get onStreamReceived), removeRemoteStream drops it (onStreamDropped), getStreams lists what is
 * published, and setNetwork sets the bandwidth and loss that subscribers' statistics report.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError exception);
    }

    public abstract static class SessionOptions {
        public boolean useTextureViews() {
            return false;
        }
    }

    public static class Builder {
        private final Context context;
        private final String apiKey;
        private final String sessionId;
        private SessionOptions options;

        public Builder(Context context, String apiKey, String sessionId) {
            this.context = context;
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Builder sessionOptions(SessionOptions options) {
            this.options = options;
            return this;
        }

        /**
         * The options are dropped here, so useTextureViews has no effect; the SDK applies them to
         * the session it builds.
         */
        public Session build() {
            return new Session(context, apiKey, sessionId);
        }
    }

    // ------------------------------------------------ the cloud: every session of the process
    private static final List<Session> CONNECTED = new ArrayList<>();
    private static final List<Stream> STREAMS = new ArrayList<>();
    private static final List<String> STREAM_SESSIONS = new ArrayList<>();
    private static long videoBps = 1_000_000;
    private static long audioBps = 40_000;
    private static double lossRatio = 0;

    private final Context context;
    private final String apiKey;
    private final String sessionId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private SessionListener listener;
    private Connection connection;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();

    private Session(Context context, String apiKey, String sessionId) {
        this.context = context;
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Connection getConnection() {
        return connection;
    }

    public void connect(String token) {
        synchronized (Session.class) {
            // Any non-empty token and session id connect here, and the api key is never read; the
            // SDK checks the token with the OpenTok servers and reports a refused one through
            // onError.
            if (token == null || token.isEmpty() || sessionId == null || sessionId.isEmpty()) {
                final OpentokError error = new OpentokError(OpentokError.Domain.SessionErrorDomain,
                        OpentokError.ErrorCode.AuthorizationFailure, "Authorization failure: invalid token or session id");
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onError(Session.this, error);
                    }
                });
                return;
            }
            connection = new Connection(null);
            CONNECTED.add(this);
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onConnected(Session.this);
                }
            });
            for (int i = 0; i < STREAMS.size(); i++) {
                if (STREAM_SESSIONS.get(i).equals(sessionId) && STREAMS.get(i).owner != this) received(STREAMS.get(i));
            }
        }
    }

    public void publish(final PublisherKit publisher) {
        synchronized (Session.class) {
            if (connection == null) {
                final OpentokError error = new OpentokError(OpentokError.Domain.PublisherErrorDomain,
                        OpentokError.ErrorCode.SessionNotConnected, "Session is not connected");
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (publisher.listener != null) publisher.listener.onError(publisher, error);
                    }
                });
                return;
            }
            final Stream stream = new Stream(connection, publisher.name, this);
            publisher.stream = stream;
            publisher.session = this;
            publishers.add(publisher);
            add(sessionId, stream);
            post(new Runnable() {
                @Override
                public void run() {
                    if (publisher.listener != null) publisher.listener.onStreamCreated(publisher, stream);
                }
            });
        }
    }

    public void unpublish(final PublisherKit publisher) {
        synchronized (Session.class) {
            if (!publishers.remove(publisher)) return;
            final Stream stream = publisher.stream;
            publisher.stream = null;
            publisher.session = null;
            remove(sessionId, stream);
            post(new Runnable() {
                @Override
                public void run() {
                    if (publisher.listener != null) publisher.listener.onStreamDestroyed(publisher, stream);
                }
            });
        }
    }

    public void subscribe(final SubscriberKit subscriber) {
        synchronized (Session.class) {
            final boolean live = connection != null && STREAMS.contains(subscriber.getStream());
            if (live) {
                subscribers.add(subscriber);
                subscriber.start();
            }
            final OpentokError error = live ? null : new OpentokError(OpentokError.Domain.SubscriberErrorDomain,
                    OpentokError.ErrorCode.SubscriberInternalError, "The stream is not in a connected session");
            post(new Runnable() {
                @Override
                public void run() {
                    if (subscriber.listener == null) return;
                    if (error == null) subscriber.listener.onConnected(subscriber);
                    else subscriber.listener.onError(subscriber, error);
                }
            });
        }
    }

    public void unsubscribe(SubscriberKit subscriber) {
        synchronized (Session.class) {
            subscriber.stop();
            subscribers.remove(subscriber);
        }
    }

    public void disconnect() {
        synchronized (Session.class) {
            if (connection == null) return;
            for (PublisherKit publisher : new ArrayList<>(publishers)) unpublish(publisher);
            for (SubscriberKit subscriber : subscribers) subscriber.stop();
            subscribers.clear();
            connection = null;
            CONNECTED.remove(this);
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onDisconnected(Session.this);
                }
            });
        }
    }

    /**
     * Both bodies are empty here, so nothing pauses; the SDK's onPause pauses the video of the
     * session's publishers and subscribers, and onResume restarts it.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    private void post(Runnable r) {
        main.post(r);
    }

    private void received(final Stream stream) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && connection != null) listener.onStreamReceived(Session.this, stream);
            }
        });
    }

    private void dropped(final Stream stream) {
        for (SubscriberKit subscriber : new ArrayList<>(subscribers)) {
            if (subscriber.getStream().equals(stream)) subscriber.stop();
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onStreamDropped(Session.this, stream);
            }
        });
    }

    private static void add(String sessionId, Stream stream) {
        STREAMS.add(stream);
        STREAM_SESSIONS.add(sessionId);
        for (Session s : CONNECTED) {
            if (s.sessionId.equals(sessionId) && s != stream.owner) s.received(stream);
        }
    }

    private static void remove(String sessionId, Stream stream) {
        int i = STREAMS.indexOf(stream);
        if (i < 0) return;
        STREAMS.remove(i);
        STREAM_SESSIONS.remove(i);
        for (Session s : CONNECTED) {
            if (s.sessionId.equals(sessionId) && s != stream.owner) s.dropped(stream);
        }
    }

    static synchronized long[] network() {
        return new long[]{videoBps, audioBps, Math.round(lossRatio * 1000)};
    }

    // ------------------------------------------------ the other side (start, tests, backend stand-in)

    /** The remote party publishes a stream into sessionId; connected sessions get onStreamReceived. */
    public static Stream addRemoteStream(String sessionId, String connectionData) {
        synchronized (Session.class) {
            Stream stream = new Stream(new Connection(connectionData), connectionData, null);
            add(sessionId, stream);
            return stream;
        }
    }

    /** The remote party stops publishing; connected sessions get onStreamDropped. */
    public static void removeRemoteStream(String sessionId, Stream stream) {
        synchronized (Session.class) {
            remove(sessionId, stream);
        }
    }

    /** Every stream published in sessionId, the app's own ones included. */
    public static List<Stream> getStreams(String sessionId) {
        synchronized (Session.class) {
            List<Stream> out = new ArrayList<>();
            for (int i = 0; i < STREAMS.size(); i++) {
                if (STREAM_SESSIONS.get(i).equals(sessionId)) out.add(STREAMS.get(i));
            }
            return out;
        }
    }

    /** The network the subscribers' statistics report (default 1 Mbit/s video, 40 kbit/s audio, no loss). */
    public static synchronized void setNetwork(long videoBitsPerSecond, long audioBitsPerSecond, double packetLossRatio) {
        videoBps = videoBitsPerSecond;
        audioBps = audioBitsPerSecond;
        lossRatio = packetLossRatio;
    }
}
