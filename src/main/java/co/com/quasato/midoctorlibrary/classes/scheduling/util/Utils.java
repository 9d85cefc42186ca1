/*
 * Two stateless static helpers: one renders a Bundle as text for logging, the other converts
 * density-independent pixels to whole pixels.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.util;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;

/**
 * Small helpers shared by the scheduling screens.
 */
public class Utils {

    /**
     * Text form of a bundle for logs, e.g. "Bundle{idPatient=12; isRescheduling=true}".
     */
    public static String bundle2string(Bundle bundle) {
        // Null in, null out, so a missing extras bundle can be logged without a check.
        if (bundle == null) {
            return null;
        }
        StringBuilder string = new StringBuilder("Bundle{");
        for (String key : bundle.keySet()) {
            // Values are rendered with String.valueOf semantics through append, so a null value
            // prints as "null".
            string.append(" ").append(key).append("=").append(bundle.get(key)).append(";");
        }
        string.append(" }");
        return string.toString();
    }

    /**
     * Converts dp to whole pixels for the screen density of the given context.
     */
    public static int convertDpToPixels(Context context, float dp) {
        // For example, 16 dp at density 2.0 gives 32.0, which rounds to 32, and 10.5 dp at 1.5
        // gives 15.75, which rounds to 16.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
