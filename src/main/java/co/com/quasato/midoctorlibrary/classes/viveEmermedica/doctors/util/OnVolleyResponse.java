/*
 * Callback that receives either a JSON array result or a Volley error.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors.util;

import com.android.volley.VolleyError;

import org.json.JSONArray;

public interface OnVolleyResponse {
    void onResponse(JSONArray response);

    void onError(VolleyError error);
}
