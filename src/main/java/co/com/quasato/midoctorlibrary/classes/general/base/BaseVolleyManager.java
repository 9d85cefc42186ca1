/*
 * Base for services that send JSON requests through Volley, adding a Firebase-issued token as the
 * Authorization header when a call needs it. The constructor starts an asynchronous token refresh,
 * so early calls may find no token. Each executeRequest variant checks the token first and, if it
 * is missing, refreshes it and replays itself from the refresh callback. Requests go into one
 * lazily created queue per manager with a 90-second timeout and no retries. Results reach the
 * caller only through OnVolleyResponse or OnArrayVolleyResponse.
 */
package co.com.quasato.midoctorlibrary.classes.general.base;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.autogestion.affiliateCertificate.data.MyJsonArrayRequest;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnArrayVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.VisionJsonRequest;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.FirebaseAuthHelper;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.OnTokenComplete;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseVolleyManager {

    protected static final String TAG = "VolleyManager";
    public static final String charsetName = "utf-8";

    protected Context mContext;
    private RequestQueue mRequestQueue;
    /**
     * Null until a token refresh completes; every refresh callback stores its result through
     * setToken.
     */
    protected String mToken;
    /**
     * Base URL read from the servicesHost string resource when the manager is built.
     */
    protected String servicesHost;

    /**
     * Replaced on every getToken call, so only the latest helper is referenced here.
     */
    private FirebaseAuthHelper authHelper;

    public BaseVolleyManager(Context context) {
        mContext = context;
        servicesHost = mContext.getString(R.string.servicesHost);
        // Runs asynchronously; the constructor returns before the token is stored.
        getToken(new OnTokenComplete() {
            @Override
            public void onComplete(String token, String msg) {
                setToken(token);
            }
        });
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    /**
     * Each call builds a new helper bound to the given callback and starts a refresh; the
     * callback, not this method, delivers the token.
     */
    protected void getToken(OnTokenComplete callback) {
        authHelper = new FirebaseAuthHelper(mContext, callback);
        authHelper.refreshToken();
    }

    protected RequestQueue getRequestQueue() {
        // Created on first use from the application context and reused for every later request of
        // this manager.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        return mRequestQueue;
    }

    protected <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    protected Map<String, String> getSavedHeaders(boolean useToken) {
        HashMap<String, String> headers = new HashMap<>();
        if (useToken) {
            // A token must be longer than one character to be sent; otherwise the header is left
            // out and only an error is logged.
            if (mToken != null && mToken.length() > 1) {
                headers.put("Authorization",this.mToken);
                Log.d("TokenFire", "getSavedHeaders: token added");
            } else {
                Log.e("VOLLEYMANAGER", "getSavedHeaders: NO TOKEN!!!!!!!!!!");
            }
        }
        headers.put("Content-Type", "application/json");
        return headers;
    }

    protected RetryPolicy getRetryPolicy() {
        // A 90000 ms timeout, zero retries and a backoff multiplier of 1.0, so a request that
        // times out fails once with no second attempt.
        return new DefaultRetryPolicy(90000, 0, 1.0f);
    }

    protected boolean isTokenValid() {
        // Any non-empty token passes here, including a one-character token that getSavedHeaders
        // will not send.
        return mToken != null && !mToken.isEmpty();
    }

    protected void executeRequest(int method, String url, final boolean isAuthenticated, final JSONObject json,
                                  final OnVolleyResponse callback) {

        // When a token is required but missing, refresh it and re-run the same request from the
        // callback. If the refresh yields an empty token, the callback receives an error instead.
        if (isAuthenticated && !isTokenValid()) {
            getToken(new OnTokenComplete() {
                @Override
                public void onComplete(String token, String msg) {
                    setToken(token);
                    if (!isTokenValid()) {
                        callback.onError(new VolleyError(msg));
                        return;
                    }
                    // Replays with the same arguments; the token is now non-empty, so this second
                    // call goes straight to building the request.
                    executeRequest(method, url, isAuthenticated, json, callback);
                }
            });
            return;
        }
        JsonObjectRequest jsObjRequest = new VisionJsonRequest(method, url, json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    // networkResponse is null when no HTTP response arrived, for example on a
                    // timeout; that throws here and is caught by the generic handler, and either
                    // way the callback below still gets the error.
                    Log.e(TAG,"onErrorResponse"+new String(error.networkResponse.data,"utf-8"));

                }catch(UnsupportedEncodingException e){
                    Log.e(TAG,"onErrorResponse"+e.getMessage());
                }catch (Exception ex){Log.e(TAG,"Exeption"+ex);}

                callback.onError(error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Volley calls this when the request is sent, so it uses the token held at that
                // moment.
                return getSavedHeaders(isAuthenticated);
            }
        };
        jsObjRequest.setRetryPolicy(getRetryPolicy());
        addToRequestQueue(jsObjRequest);
    }

    protected void executeRequest(int method, String url, final boolean isAuthenticated, final JSONObject json,
                                  final OnArrayVolleyResponse callback) {

        if (isAuthenticated && !isTokenValid()) {
            getToken(new OnTokenComplete() {
                @Override
                public void onComplete(String token, String msg) {
                    setToken(token);
                    if (!isTokenValid()) {
                        callback.onError(new VolleyError(msg));
                        return;
                    }
                    executeRequest(method, url, isAuthenticated, json, callback);
                }
            });
            return;
        }
        // The response body is parsed as a JSONArray instead of a JSONObject; otherwise the flow
        // matches the object variant above.
        MyJsonArrayRequest jsObjRequest = new MyJsonArrayRequest(method, url, json,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        callback.onResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY_ERROR", "error: " + error.getMessage());
                callback.onError(error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Asks for the token header whatever isAuthenticated is, so a held token is sent
                // on unauthenticated calls too.
                return getSavedHeaders(true);
            }
        };
        jsObjRequest.setRetryPolicy(getRetryPolicy());
        addToRequestQueue(jsObjRequest);
    }

}
