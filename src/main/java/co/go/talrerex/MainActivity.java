/*
 * Cordova host activity that loads the launch URL and keeps two preference values and the launcher
 * badge in step with its lifecycle. "badges" is reset to 0 on create and on resume. "stateapp" is
 * set to 1 on resume and to 0 on stop, and the ShortcutBadger count is cleared on resume, pause
 * and stop. Every write goes to the default SharedPreferences through apply, so it is saved
 * asynchronously.
 */
package co.go.talrerex;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    public static MainActivity instance;
    public SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        // The cdvStartInBackground extra sends the task to the back right after creation, while
        // the page still loads.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("badges",0);
        editor.apply();

        loadUrl(launchUrl);
    }


    @Override
    public void onResume(){
        super.onResume();

        Log.i(null, "resume !!!!!!!!");
        // The preferences are fetched again in each callback instead of reusing the field.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("stateapp",1);
        editor.putInt("badges",0);
        editor.apply();

        // Sets the badge count to zero and then removes the badge.
        ShortcutBadger.applyCount(this, 0);
        ShortcutBadger.removeCount(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        ShortcutBadger.applyCount(this, 0);
        Log.i(null, "pause !!!!!!!!");


    }

    @Override
    public void onStop() {
        super.onStop();

        ShortcutBadger.applyCount(this, 0);
        ShortcutBadger.removeCount(this);
        Log.i(null, "stop !!!!!!!!");

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("stateapp",0);
        editor.apply();
    }


}
