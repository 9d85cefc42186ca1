/*
 * Turns a job's PersistableBundle, which may be null, into a Bundle through one static helper that
 * keeps no state.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util;

import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * Converts the extras of a scheduled job into the Bundle form the call code reads.
 */
public class BundleUtil {

    /**
     * Returns a Bundle holding every mapping of the given PersistableBundle, or an empty Bundle
     * when there is none.
     */
    public static Bundle toBundle(PersistableBundle persistableBundle) {
        // Because of this branch callers always get a non-null Bundle and can read extras from it
        // without a null check.
        if (persistableBundle == null) {
            return new Bundle();
        }
        return new Bundle(persistableBundle);
    }
}
