/*
 * Callback pair for a network call: the parsed JSON object on success, or the Volley error on
 * failure.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.chatplg.util;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface OnVolleyResponse {
    void onResponse(JSONObject response);
    void onError(VolleyError error);
}
