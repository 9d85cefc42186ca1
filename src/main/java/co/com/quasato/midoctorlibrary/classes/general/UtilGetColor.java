/*
 * Instance helper that turns a colour resource id into its colour int through ContextCompat,
 * keeping no state.
 */
package co.com.quasato.midoctorlibrary.classes.general;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Reads a colour resource in the way each API level supports.
 */
public class UtilGetColor {

    public int getColorVersion(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
