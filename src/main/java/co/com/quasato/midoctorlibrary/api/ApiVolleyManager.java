/*
 * Sends JSON GET requests to the host read from the servicesHost string resource and passes the
 * parsed body or the error to an OnVolleyResponse. getPublicKeyDevice builds the URL, requestGet
 * wraps it in a JsonObjectRequest with headers and a retry policy, and every request goes onto one
 * lazily created queue.
 */
package co.com.quasato.midoctorlibrary.api;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiVolleyManager {

    private RequestQueue mRequestQueue;
    private Context mContext;
    private static final String charsetName = "utf-8";
    private String servicesHost;
    private String mToken = "";

    public ApiVolleyManager(Context mContext){
        this.mContext = mContext;
        servicesHost = this.mContext.getString(R.string.servicesHost);
    }

    /**
     * llamado asincronico
     * @param deviceID id del dispositivo
     * @param response bloque de codigo que maneja la respuesta
     */
    public void getPublicKeyDevice(String deviceID, final OnVolleyResponse response){
        // With device ID "d1" the URL is the host followed by "/security/publicKey/d1".
        String url = String.format("%s/security/publicKey/%s", servicesHost, deviceID);
        requestGet(response, url);
    }





    //////////////////////////////////////////////////////////////HTTP METHODS///////////////////////////////////////////////////////////////
    private void requestGet(final OnVolleyResponse callback, String url) {
        // A null body makes Volley send a GET; each request reaches the callback through one of
        // the two listeners.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {//Cuando la respuesta es exitosa
                callback.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {//Cuando la respuesta es fallida
                callback.onError(error);
            }

        }){
            //Se setean los headers para añadir el token para comunicarnos con los servicios.
            @Override
            public Map<String, String> getHeaders() {
                // Headers are rebuilt for each request, so the token held at send time is used.
                return getSavedHeaders();
            }
        };
        //Se setea el reintento
        jsObjRequest.setRetryPolicy(getRetryPolicy());

        addToRequestQueue(jsObjRequest);
    }


    //Encola las peticiones
    private <T> void addToRequestQueue(Request<T> req) {
        getmRequestQueue().add(req);
    }

    private RequestQueue getmRequestQueue() {
        //Si no existe se crea una nueva
        if (mRequestQueue == null) {
            // Built from the application context rather than mContext, so the queue is not tied to
            // the lifetime of the context passed in.
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        return mRequestQueue;
    }

    private Map<String, String> getSavedHeaders(){
        Map<String, String> params = new HashMap<>();
        // Both branches put the same Authorization value; the check only selects which log line is
        // written.
        if(mToken == null || mToken.length() <= 1){
            params.put("Authorization", mToken);
            Log.e("VOLLEYMANAGER", "getSavedHeaders: NO TOKEN!!!!!!!!!!");
        } else {
            params.put("Authorization", mToken);
            Log.d("TokenFire", "getSavedHeaders: token set");
        }
        params.put("Content-Type", "application/json");
        return params;
    }
    private RetryPolicy getRetryPolicy(){
        // Volley waits 25000 ms, allows one retry, and with multiplier 1.0 the retry's timeout
        // grows to 50000 ms, so a request can take about 75 s before failing.
        return new DefaultRetryPolicy ( 25000 , 1 , 1.0f);
    }


}
