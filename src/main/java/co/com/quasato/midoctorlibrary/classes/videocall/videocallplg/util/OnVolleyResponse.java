/*
 * Callback pair for a request: the JSON response on success, or the VolleyError.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface OnVolleyResponse {
    void onResponse(JSONObject response);

    void onError(VolleyError error);
}
