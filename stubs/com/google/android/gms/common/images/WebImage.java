/*
 * Stand-in for com.google.android.gms.common.images.WebImage (play-services-base): the served
 * play-services-base 18.0.1 has it, but that AAR's resources break the build's Debian aapt, so this
 * plain one holds an image address for the Cast stand-in's metadata.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }
}
