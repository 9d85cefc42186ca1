/*
 * A process-wide singleton wraps one Volley RequestQueue and sends JSON requests for the video
 * call service. Because getInstance clears the call and convenio fields on every call, setData
 * must come after getInstance and before a request is built. getJsonObject turns those fields into
 * the standard body, which basicRequest, chargeRequest and endCall send, while postRequest sends a
 * caller's body and requestGet sends none. Every request carries the same saved headers and retry
 * policy, and results reach the OnVolleyResponse callback.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.managers;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.VisionJsonRequest;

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

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyManager {

    //region Propiedades.
    public static final String TAG = VolleyManager.class.getCanonicalName();
    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls still build
     * only one instance.
     */
    private static VolleyManager mInstance;
    /**
     * Keeps the context from the first getInstance call; contexts passed later are ignored.
     */
    private static Context mCtx;
    private RequestQueue mRequestQueue;
    private String mVideoCallID;

    /**
     * True only after the four-argument setData, and it adds the BA object to the body.
     */
    private Boolean isConvenio = false;
    private String mConvenioID;
    private String mConvenioCAT;
    /**
     * Not cleared by resetData, so it keeps the last value set across getInstance calls.
     */
    private String mUserId;
    private String mToken;
    //endregion

    //region Constructor.

    private VolleyManager(Context context) {
        mCtx = context;
        // Creates the queue now through getRequestQueue, so later calls reuse it.
        mRequestQueue = getRequestQueue();
    }

    //endregion

    public void setToken(String token) {
        mToken = token;
    }

    /**
     * Switches the body into convenio mode; the one-argument overload below sets only the call id
     * and leaves isConvenio as it is.
     */
    public void setData(String videoCallID, String convenioID, String convenioCAT, String idUser) {
        isConvenio = true;
        mVideoCallID = videoCallID;
        mConvenioCAT = convenioCAT;
        mConvenioID = convenioID;
        mUserId = idUser;

    }

    public void setData(String videoCallID) {
        mVideoCallID = videoCallID;
    }



    //region API de clase.
    public static synchronized VolleyManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleyManager(context);
        }
        // Runs on every call, so data set before a later getInstance call is lost.
        mInstance.resetData();
        return mInstance;
    }

    private void resetData() {
        isConvenio = false;
        mVideoCallID = null;
        mConvenioCAT = null;
        mConvenioID = null;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // The application context keeps the long-lived queue from holding an Activity.
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public void basicRequest(final OnVolleyResponse callback, String url) {
        // POST whose body is built from whatever fields are set at this moment.
        JSONObject jsonObject = getJsonObject();

        VisionJsonRequest jsObjRequest = new VisionJsonRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return getSavedHeaders();

            }
        };
        jsObjRequest.setRetryPolicy(getRetryPolicy());
        // Access the RequestQueue through your singleton class.
        addToRequestQueue(jsObjRequest);
    }

    public void postRequest(final OnVolleyResponse callback, String url, JSONObject jsonObject) {

        VisionJsonRequest jsObjRequest = new VisionJsonRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return getSavedHeaders();
            }
        };

        jsObjRequest.setRetryPolicy(getRetryPolicy());
        // Access the RequestQueue through your singleton class.
        addToRequestQueue(jsObjRequest);

    }

    public void requestGet(final OnVolleyResponse callback, String url) {
        // A null body makes JsonObjectRequest use GET.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return getSavedHeaders();
            }
        };
        jsObjRequest.setRetryPolicy(getRetryPolicy());
        // Access the RequestQueue through your singleton class.
        addToRequestQueue(jsObjRequest);
    }

    public void chargeRequest(final OnVolleyResponse callback, String url, Integer serviceQuantity) {

        JSONObject jsonObject = getJsonObject();

        if (jsonObject == null) {
            callback.onError(null);
            return;
        }
        try {
            // Extends the standard body, for example {"idVideoCall": ..., "idPatient": ...,
            // "serviceQuantity": 2}.
            jsonObject.put("serviceQuantity", serviceQuantity);
        } catch (JSONException e) {
            Log.e(TAG, "chargeRequest: JSONException Error put serviceQuantity", e.fillInStackTrace());
            return;
        }

        VisionJsonRequest jsObjRequest = new VisionJsonRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return getSavedHeaders();
            }
        };
        jsObjRequest.setRetryPolicy(getRetryPolicy());
        // Access the RequestQueue through your singleton class.
        addToRequestQueue(jsObjRequest);
    }

    public void endCall(boolean normalizarStatus, OnVolleyResponse calback) {
        // The endpoint is the servicesHost resource plus "/videoCall/end", and status 5 is added
        // only when normalizarStatus is true.
        String url = String.format("%s/videoCall/end", mCtx.getString(R.string.servicesHost));
        JSONObject data = getJsonObject();
        if (normalizarStatus) {
            try {
                data.put("status", 5);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        postRequest(calback, url, data);
    }


    //endregion

    //region métodos de clase

    private RetryPolicy getRetryPolicy() {
        // Each attempt waits 7500 ms at first, with Volley's default retry count and backoff
        // multiplier.
        return new DefaultRetryPolicy(7500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    private JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            // org.json drops a key whose value is null, so an unset call id or user id is left out
            // of the body.
            jsonObject.put("idVideoCall", mVideoCallID);
            jsonObject.put("idPatient", mUserId);
        } catch (JSONException e) {
            Log.e(TAG, "getJsonObject: ", e.fillInStackTrace());
        }
        // Nests the convenio id and category under "BA".
        if (isConvenio) {
            try {
                JSONObject convenio = new JSONObject();
                convenio.put("id", mConvenioID);
                convenio.put("category", mConvenioCAT);
                jsonObject.put("BA", convenio);
            } catch (JSONException e) {
                Log.e(TAG, "getJsonObject: ", e.fillInStackTrace());
            }
        }

        return jsonObject;
    }

    private Map<String, String> getSavedHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The header is put in both branches; the else branch only adds a log line when the token
        // is null or at most one character long.
        if (mToken != null && mToken.length() > 1) {
            headers.put("Authorization", mToken);
        } else {
            headers.put("Authorization", mToken);
            Log.e(TAG, "getSavedHeaders: NO TOKEN!!!!!!!!!!");
        }
        headers.put("Content-Type", "application/json");

        return headers;
    }

    //endregion
}
