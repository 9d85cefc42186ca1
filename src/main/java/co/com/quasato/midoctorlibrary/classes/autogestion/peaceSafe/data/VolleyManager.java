/*
 * Sends two self-management backend requests through the shared Volley setup of BaseVolleyManager.
 * One is a GET that lists a person's contracts by document number. The other is a POST that asks
 * for a report name for one document and contract. Both report only through OnManagerResponse,
 * passing the payload on success and null on network errors and on the input and response failures
 * handled below, so callers check for null. The host, headers, retry policy and request queue come
 * from the base class.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.peaceSafe.data;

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

public class VolleyManager extends BaseVolleyManager {
    public VolleyManager(Context context) {
        super(context);
    }

    public void getContracts(final String numDocument, final OnManagerResponse onManagerResponse) {
        // The document number goes straight into the URL path, so "123" gives
        // <servicesHost>/selfManagement/getContracts/123.
        String url = String.format("%s/selfManagement/getContracts/%s", servicesHost, numDocument);

        // The response object is passed up as it came in, and any decoding of its content is left
        // to the caller.
        executeRequest(Request.Method.GET, url, true, null, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                onManagerResponse.onResponse(response);
            }

            @Override
            public void onError(VolleyError error) {
                Log.e("CONTRACTS", "VolleyError: " + error);

                onManagerResponse.onResponse(null);
            }
        });

    }

    public void getNamePdf(final String numDocument, final String numContract, final OnManagerResponse<String> onManagerResponse) {
        // Unlike getContracts, the identifiers travel in a JSON body that is posted to the bare
        // selfManagement path.
        String url = String.format("%s/selfManagement", servicesHost);

        JSONObject jsonRequest = new JSONObject();
        // Example: "123" and "45" produce {"idReporte":7,"numDoc":123,"contrato":45}. A
        // JSONException here is only logged, and the request is still built from whatever fields
        // were added.
        try {
            jsonRequest.put("idReporte", 7);
            // Both numbers must be plain digits: Long.parseLong throws NumberFormatException,
            // reported as null below, for empty, null or non-numeric text.
            jsonRequest.put("numDoc", Long.parseLong(numDocument));
            jsonRequest.put("contrato", Long.parseLong(numContract));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            onManagerResponse.onResponse(null);
            return;
        }
        Log.d("TEST_JSON", "Json Enviado: " + jsonRequest.toString());

        // MyJsonArrayRequest posts a JSON object but parses the reply as a JSON array, which the
        // listener below reads.
        MyJsonArrayRequest request = new MyJsonArrayRequest(Request.Method.POST, url, jsonRequest, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // Only the first array element is used; an empty array throws JSONException
                    // here, which is logged, and the callback receives null.
                    onManagerResponse.onResponse(response.getString(0));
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
            // The headers are built each time Volley asks for them, through the base class's
            // getSavedHeaders(true).
            @Override
            public Map<String, String> getHeaders() {
                return getSavedHeaders(true);
            }
        };


        request.setRetryPolicy(getRetryPolicy());
        addToRequestQueue(request);
    }
}
