/*
 * Sends the self-management requests for the membership card flow through the shared Volley setup
 * of BaseVolleyManager. getContracts does a GET keyed by document number and passes the JSON
 * object straight through. getNamePdf POSTs a report request and takes the first string of the
 * reply array. Both report failure to the caller as a null response rather than as an exception.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.requestMembershipCard.data;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.autogestion.affiliateCertificate.data.MyJsonArrayRequest;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.general.base.BaseVolleyManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class to manage the volley request
 */
public class VolleyManager extends BaseVolleyManager {

    public VolleyManager(Context context) {
         super(context);
    }

    public void getContracts(String documentNumber, final OnManagerResponse onManagerResponse) {
        // servicesHost comes from the base class, and the document number is appended as a raw
        // path segment with no encoding.
        String urlEnvioMail = String.format("%s/selfManagement/getContracts/%s", servicesHost, documentNumber);
        executeRequest(Request.Method.GET, urlEnvioMail, true, null, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                onManagerResponse.onResponse(response);
            }

            @Override
            public void onError(VolleyError error) {
                Log.e("CONTRACTS", "VolleyError: " + error);
                // Errors are logged and turned into null, so the caller must null-check the
                // response.
                onManagerResponse.onResponse(null);

            }
        });
    }

    public void getNamePdf(String documentNumber, String contract, final OnManagerResponse<String> onManagerResponse) {
        String path = String.format("%s/selfManagement", servicesHost);

        JSONObject json = new JSONObject();
        try {
            // The body sends report id 3, with the document number and contract as numbers. Both
            // strings must parse as a long: Long.parseLong throws NumberFormatException, and the
            // JSONException catch below does not handle it.
            json.put("idReporte", 3);
            json.put("numDoc", Long.parseLong(documentNumber));
            json.put("contrato", Long.parseLong(contract));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("TEST_JSON", "Json Enviado: " + json.toString());
        // MyJsonArrayRequest is used because the reply is read as a JSON array, not an object.
        MyJsonArrayRequest request = new MyJsonArrayRequest(Request.Method.POST, path, json, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {

                try {
                    // An empty reply array makes getString(0) throw; the catch logs it and the
                    // callback fires with null, as on a network error.
                    onManagerResponse.onResponse(jsonArray.getString(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                    onManagerResponse.onResponse(null);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TEST_PDF", "VolleyError: " + error);
                onManagerResponse.onResponse(null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The headers come from the enclosing manager. It is reached through
                // VolleyManager.this because this anonymous request subclass has its own members.
                return VolleyManager.this.getSavedHeaders(true);
            }
        };

        // The base retry policy is set before the request is queued, and queuing is what sends it.
        request.setRetryPolicy(getRetryPolicy());
        addToRequestQueue(request);
    }

}
