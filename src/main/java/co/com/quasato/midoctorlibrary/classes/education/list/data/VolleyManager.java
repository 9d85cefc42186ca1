/*
 * Sends authenticated GET requests for JSON objects through Volley to a host read from the
 * servicesHost string resource. The constructor creates the request queue, reads the host and
 * starts a Firebase token refresh, whose callback stores the token in mToken. Headers are built
 * only when Volley asks for them, so each request carries whatever mToken holds at that moment,
 * which is null until the callback has run. Every request shares the same retry policy and reports
 * its response or error to an OnVolleyResponse.
 */
package co.com.quasato.midoctorlibrary.classes.education.list.data;

import android.content.Context;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VolleyManager {

    private Context mContext;
    private RequestQueue mRequestQueue;
    private String servicesHost;
    private String mToken;
    FirebaseAuthHelper authHelper;

    public VolleyManager(Context context) {

        this.mContext = context;
        mRequestQueue = getmRequestQueue();

        servicesHost = mContext.getString(R.string.servicesHost);

        // The token arrives asynchronously; the callback's error argument is ignored, so a failed
        // refresh can leave mToken null.
        authHelper = new FirebaseAuthHelper(mContext, new OnTokenComplete() {
            @Override
            public void onComplete(String token, String error) {
                mToken = token;
            }
        });

        authHelper.refreshToken();
    }

    /**
     * Builds <host>/education/content/<groupId>/view and sends it as a GET; the groupId parameter
     * fills the content id slot of the path.
     */
    public void registerView(String groupId, OnVolleyResponse onVolleyResponse) {

        String uri = String.format("%s/education/content/%s/view",
                servicesHost, groupId);

        requestGet(onVolleyResponse, uri);

    }

    /**
     * Created lazily from the application context, so the queue does not keep the calling Activity
     * alive.
     */
    public RequestQueue getmRequestQueue() {
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        return mRequestQueue;
    }

    public void requestGet(final OnVolleyResponse onVolleyResponse, String uri) {

        // With a null request body, this JsonObjectRequest constructor issues a GET.
        JsonObjectRequest mRequest = new JsonObjectRequest(uri,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onVolleyResponse.onResponse(response); // return the response
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onVolleyResponse.onError(error);
                    }
                }
        ) {
            // Overridden on each request so the headers reflect mToken at send time, not at
            // construction.
            @Override
            public Map<String, String> getHeaders() {
                return getSavedHeaders(); // return the headers
            }
        };

        mRequest.setRetryPolicy(getRetryPolicy());

        VolleyManager.this.addToRequestQueue(mRequest);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getmRequestQueue().add(req);
    }

    private Map<String, String> getSavedHeaders() {

        HashMap<String, String> headers = new HashMap<>();

        if (mToken != null && mToken.length() > 1) {
            // The token goes into Authorization as it is, with no scheme prefix.
            headers.put("Authorization", this.mToken);
        } else {
            headers.put("Authorization", mToken);
        }

        headers.put("Content-Type", "application/json");

        return headers;
    }

    private RetryPolicy getRetryPolicy() {

        // Initial timeout of 25000 ms, one retry, and a backoff multiplier of 1, so the retry also
        // waits 25 s.
        return new DefaultRetryPolicy(25000, 1, 1.f);
    }

}
