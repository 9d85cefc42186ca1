/*
 * Cordova plugin whose "sign" action opens SignActivity and later completes the JavaScript
 * callback with whatever string that activity passes to guardarSign. pluginInitialize publishes
 * the plugin as the static instance that SignActivity calls back into, so it must run before any
 * signing screen opens.
 */
package co.com.ixlanex.signplg;

import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class SignPLG extends CordovaPlugin {
    public static SignPLG instance;
    /**
     * Callback from the most recent sign call; each new call replaces it.
     */
    CallbackContext callback;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        SignPLG.instance = this;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("sign")) {
            sign(callbackContext);
            return true;
        }
        // Unknown actions return false, which Cordova reports to JavaScript as an invalid action.
        return false;
    }

    private void sign (final CallbackContext callbackContext) {
        this.callback = callbackContext;
        // A NO_RESULT with keepCallback set holds the JavaScript callback open, so guardarSign can
        // answer it after the activity finishes.
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

        Intent sign = new Intent(this.cordova.getActivity(),SignActivity.class);
        this.cordova.getActivity().startActivity(sign);
    }

    public void guardarSign(String b64){

        // The callback is null only if guardarSign runs before any sign call.
        if (this.callback != null) {
            this.callback.success(b64);
            Log.i("FIRMA","FIRMA: SEND");
        } else {
            Log.e("FIRMA","FIRMA: NO CALLBACK CONTEXT");
        }
    }
}
