/*
 * Callback pair for a Volley request that yields a JSON array or an error.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.util;

import com.android.volley.VolleyError;

import org.json.JSONArray;

public interface OnArrayVolleyResponse {
    void onResponse(JSONArray response);
    void onError(VolleyError response);
}
