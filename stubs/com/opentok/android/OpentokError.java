/*
 * Stand-in for com.opentok.android.OpentokError (OpenTok Android SDK: served, but it runs only on a phone with its native engine and the TokBox cloud): the error that the session,
 * publisher and subscriber listeners get.
 */
package com.opentok.android;

public class OpentokError {
    public enum Domain { SessionErrorDomain, PublisherErrorDomain, SubscriberErrorDomain }

    public enum ErrorCode { AuthorizationFailure, SessionNotConnected, SessionConnectionFailed, PublisherUnableToPublish, SubscriberInternalError }

    private final Domain domain;
    private final ErrorCode code;
    private final String message;

    OpentokError(Domain domain, ErrorCode code, String message) {
        this.domain = domain;
        this.code = code;
        this.message = message;
    }

    public Domain getErrorDomain() {
        return domain;
    }

    public ErrorCode getErrorCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "OpentokError{" + domain + ", " + code + ", " + message + "}";
    }
}
