/*
 * Callback pair for requests whose successful body is a JSON array, with a separate error path.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.taxCertificate.util;

import com.android.volley.VolleyError;

import org.json.JSONArray;

public interface OnVolleyResponseTax {

    void onResponse(JSONArray response);

    void onError(VolleyError error);
}
