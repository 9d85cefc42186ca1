/*
 * Stand-in for com.opentok.android.BaseVideoRenderer (OpenTok Android SDK: served, but it runs only on a phone with its native engine and the TokBox cloud): the renderer of a publisher or
 * subscriber; its view is a plain GLSurfaceView that draws nothing.
 */
package com.opentok.android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

public class BaseVideoRenderer {
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";
    public static final String STYLE_VIDEO_FIT = "STYLE_VIDEO_FIT";

    private final View view;
    private String scale = STYLE_VIDEO_FIT;

    BaseVideoRenderer(Context context) {
        view = new GLSurfaceView(context);
    }

    public void setStyle(String key, String value) {
        // The scale is only stored; nothing here reads it, so drawing never changes.
        if (STYLE_VIDEO_SCALE.equals(key)) scale = value;
    }

    public View getView() {
        return view;
    }
}
