/*
 * Static helper that loads a drawable resource through ContextCompat.
 */
package co.com.quasato.midoctorlibrary.classes.general;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Reads a drawable resource in the way each API level supports.
 */
public class UtilGetDrawable {

    /**
     * Private constructor: the class is only used through its static method.
     */
    private UtilGetDrawable() {
    }

    public static Drawable getDrawableVersion(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }
}
