/*
 * Cordova plugin with two actions: getUniqueId returns the device's ANDROID_ID, and echo returns
 * the app's versionName. getUniqueId reads the setting on Cordova's thread pool through the
 * application context stored by pluginInitialize, caches the value in a static field and answers
 * the callback from that thread. echo does not send the message back: it rejects an empty message,
 * logs a Firebase select_content event and replies with the version name.
 */
package co.com.quasato.utilplg;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class UtilPLG extends CordovaPlugin {
    /**
     * Overwritten on every getUniqueId call, and shared by all plugin instances because it is
     * static.
     */
    private static String deviceId=null;
    private Context context;


    @Override
    protected void pluginInitialize(){
        // Application context kept for the background task in getUniqueId.
        context= cordova.getActivity().getApplicationContext();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (action.equals("getUniqueId")){
            getUniqueId(callbackContext);
            return true;
        }else if ("echo".equals(action)){
            try {
                // A missing first argument throws JSONException out of execute.
                String message = args.getString(0);
                echo(message,callbackContext);

            } catch (PackageManager.NameNotFoundException e) {
                // A NameNotFoundException from the version lookup is only printed; the callback
                // gets no reply, and execute still returns true.
                e.printStackTrace();
            }

            return true;
        }


        return false;
    }

    private void getUniqueId(final CallbackContext callbackContext){
        Log.i(null," getUniqueId11111111111111 ");

        // Runs off the WebView thread; CallbackContext replies are allowed from any thread.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Log.i(null," getUniqueId22222222222222222 ");
                try{
                    deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    Log.i(null,"device id: "+deviceId);
                    callbackContext.success(deviceId);
                }catch (Exception e){
                    Log.i(null,"error unique id"+e.getMessage());
                    // Any failure while reading the setting goes to the error callback with the
                    // exception message.
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }


    private void echo(String message, CallbackContext callbackContext) throws PackageManager.NameNotFoundException {

        PackageManager manager = cordova.getActivity().getPackageManager();


        // Null or empty input is rejected before the analytics event or the version lookup runs.
        if (message == null || message.length() == 0) {
            callbackContext.error("Empty message!");
        } else {

            // Obtain the FirebaseAnalytics instance.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance( cordova.getActivity() );

            Bundle analyticsbundle = new Bundle();
            // The item values are fixed, so the logged event is the same whatever the message
            // says.
            analyticsbundle.putString( FirebaseAnalytics.Param.ITEM_ID, "01");
            analyticsbundle.putString( FirebaseAnalytics.Param.ITEM_NAME, "image");
            analyticsbundle.putString( FirebaseAnalytics.Param.CONTENT_TYPE, "image" );
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsbundle);

            // Flags 0 ask for only the basic PackageInfo of this app's own package.
            PackageInfo info = manager.getPackageInfo(cordova.getActivity().getPackageName(), 0);
            String versionName = info.versionName;

            callbackContext.success(versionName);
        }
    }
}
