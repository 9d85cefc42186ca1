/*
 * Callback pair for a Volley request that yields a JSON object or an error.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.util;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface OnVolleyResponse {
    void onResponse(JSONObject response);
    void onError(VolleyError response);
}
