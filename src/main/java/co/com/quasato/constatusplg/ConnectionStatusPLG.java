/*
 * Cordova plugin that gives JavaScript three actions: startTest builds a ConnectionStatus from
 * sessionId, token and apiKey and starts it, registerUpdateCallback keeps one callback open for
 * status updates, and cancel stops the running test. The stored callback and the cancel flag are
 * shared by all three. Updates reach JavaScript only if a callback was registered and no cancel
 * has happened since the last startTest, so registering first is needed to see results.
 */
package co.com.quasato.constatusplg;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import co.com.quasato.constatusplg.util.StatusCallback;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionStatusPLG extends CordovaPlugin {

    String TAG="ConnectionStatusPLG";
    private ConnectionStatus connectionStatus;
    private Context context;
    private Activity activity;
    private CallbackContext callback;
    /**
     * Cleared at the start of startTest and set by cancel; the status listener checks it so
     * updates arriving after cancel are dropped.
     */
    private boolean cancel=false;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        context=cordova.getActivity().getApplicationContext();
        activity=this.cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext){
        if(action.equals("startTest")){
            startTest(data,callbackContext);
            return true;
        }
        else if(action.equals("registerUpdateCallback")){
            registerUpdateCallback(callbackContext);
            return true;
        }
        else if(action.equals("cancel")){
            cancel();
            return true;
        }
        // Returning false tells Cordova the action is unknown.
        return false;
    }

    private void cancel(){
        cancel=true;
        if(connectionStatus!=null)connectionStatus.cancel();
        if(callback!=null) {
            // Sends the integer 2 on the update callback, kept open so a later test can reuse it.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,2);
            pluginResult.setKeepCallback(true);
            callback.sendPluginResult(pluginResult);
        }
        // Dropping the reference means a second cancel does not call cancel on the same test
        // again.
        connectionStatus=null;
    }

    private void registerUpdateCallback(CallbackContext callbackContext){
        callback=callbackContext;
        // NO_RESULT with keepCallback leaves the JavaScript callback pending, so later results can
        // still be delivered through it.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callback.sendPluginResult(pluginResult);
    }

    private void startTest(JSONArray data, CallbackContext callbackContext){
        cancel=false;
        try {
            // A missing array entry or key throws JSONException and lands in the catch below.
            JSONObject args=data.getJSONObject(0);
            String sessionId=args.getString("sessionId");
            String token=args.getString("token");
            String apiKey=args.getString("apiKey");

            // Present but empty values are rejected before any test object is created.
            if(sessionId.equals("") || token.equals("")||apiKey.equals("")){
                callbackContext.error("Error: Faltan parametros");
                return;
            }
            connectionStatus=new ConnectionStatus(context,activity);
            connectionStatus.setData(sessionId,token,apiKey);
            connectionStatus.setStatusCallback(new StatusCallback() {
                @Override
                public void onStatus(boolean effective, JSONObject message) {
                    if(callback!=null && !cancel) {
                        try {
                            // Adds the flag as a number, so true becomes "effective":1.
                            message.put("effective",effective?1:0);
                        } catch (JSONException e) {
                            Log.e(TAG,"onStatus: Json Error effective", e.fillInStackTrace());
                        }
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,message);
                        pluginResult.setKeepCallback(true);
                        callback.sendPluginResult(pluginResult);
                    }
                }
            });
            connectionStatus.start();
            // Only acknowledges the start; results arrive through the registered update callback.
            callbackContext.success();
        } catch (JSONException e) {
            Log.e(TAG,"startTest: Error ", e.fillInStackTrace());
            callbackContext.error("Error: Faltan parametros");
            // Also reports the failure on the update callback, if one is registered.
            if(callback!=null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);
            }
        }
    }
}
