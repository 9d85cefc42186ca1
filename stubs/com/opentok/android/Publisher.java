/*
 * Stand-in for com.opentok.android.Publisher (OpenTok Android SDK: served, but it runs only on a phone with its native engine and the TokBox cloud): a publisher with a camera to switch.
 */
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {
    private boolean frontCamera = true;

    private Publisher(Context context, String name) {
        super(context, name);
    }

    /**
     * Only flips a flag that nothing reads; the SDK switches capture to the device's next camera.
     */
    public void cycleCamera() {
        frontCamera = !frontCamera;
    }

    public static class Builder {
        private final Context context;
        private String name;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Publisher build() {
            return new Publisher(context, name);
        }
    }
}
