/*
 * Stand-in for com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity
 * (play-services-cast-framework, not served by any registry here): the full-screen cast controller; a plain AppCompatActivity here, as no device is
 * ever found.
 */
package com.google.android.gms.cast.framework.media.widget;

import android.support.v7.app.AppCompatActivity;

public class ExpandedControllerActivity extends AppCompatActivity {
}
