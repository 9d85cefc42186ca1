/*
 * Checks the Cordova host activity. On start it loads the bundled index page, stays in front, and
 * sets badges to 0 and stateapp to 1 in the default preferences. Going home sets stateapp to 0,
 * and returning sets it back to 1 and clears badges again. A launch with cdvStartInBackground
 * moves the task back but still loads the page.
 */
package co.go.talrerex;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePageAndKeepsBadgesAndForegroundState() {
        AppHost host = new AppHost();
        MainActivity activity = host.main.get();
        assertEquals("file:///android_asset/www/index.html", host.bridge.shadow.getLastLoadedUrl());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(0, prefs.getInt("badges", -1));
        assertEquals(1, prefs.getInt("stateapp", -1));

        // apply updates the in-memory preferences at once, so the badge count of 3 is what the
        // return to the front has to reset to 0.
        prefs.edit().putInt("badges", 3).apply();
        host.home();
        assertEquals(0, prefs.getInt("stateapp", -1));
        host.front();
        assertEquals(1, prefs.getInt("stateapp", -1));
        assertEquals(0, prefs.getInt("badges", -1));
        host.close();
    }

    @Test
    public void launchInTheBackgroundMovesTheTaskBack() {
        Bundle extras = new Bundle();
        extras.putBoolean("cdvStartInBackground", true);
        AppHost host = new AppHost(extras);
        assertTrue(shadowOf(host.main.get()).isTaskMovedToBack());
        assertEquals("file:///android_asset/www/index.html", host.bridge.shadow.getLastLoadedUrl());
        host.close();
    }
}
