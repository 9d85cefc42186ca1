/*
 * Stand-in for io.fabric.sdk.android.Fabric (not served by any registry here): with() keeps the kits
 * and logs them; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {
    private static Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    /**
     * Ignores context and only logs the kits; the real Fabric starts each kit.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
            Log.i("Fabric", "Initializing Fabric with " + Arrays.toString(kits));
        }
        return singleton;
    }
}
