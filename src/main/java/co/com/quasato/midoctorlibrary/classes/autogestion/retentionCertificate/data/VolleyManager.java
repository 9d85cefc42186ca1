/*
 * Wraps two backend calls for retention certificates, both using BaseVolleyManager's host, saved
 * headers, retry policy and request queue. getContracts fetches a document's contracts with a GET.
 * getNamePdf POSTs a report request and reads one string from the returned array. Each failure
 * path shown here ends by calling the callback with null, so callers must check the response for
 * null before using it.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.retentionCertificate.data;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.autogestion.affiliateCertificate.data.MyJsonArrayRequest;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.general.base.BaseVolleyManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolleyManager extends BaseVolleyManager {

    FirebaseDatabase database;

    public VolleyManager(Context context) {
        super(context);
    }

    /**
     * The document number goes into the URL path as given, for example
     * host/selfManagement/getContracts/123, and any JSON object response is passed on unchanged.
     */
    public void getContracts(String documentNumber, final OnManagerResponse onManagerResponse){
        String url = String.format("%s/selfManagement/getContracts/%s", servicesHost,documentNumber);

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
    public void getNamePdf(String _numeroCedula,String _contrato, String _anioGravable, final OnManagerResponse<String> onManagerResponse) {
        String url = String.format("%s/selfManagement", servicesHost);
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("idReporte", 5);
            // Both numeric fields are parsed as long, so a non-numeric or empty value throws
            // NumberFormatException here, reported as null before any request is made.
            jsonBody.put("numDoc", Long.parseLong(_numeroCedula));
            jsonBody.put("anioGravable", _anioGravable);
            jsonBody.put("contrato", Long.parseLong(_contrato));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            onManagerResponse.onResponse(null);
            return;
        }
        Log.d("TEST_JSON","Json Enviado: " + jsonBody.toString());
        // The body is a JSON object but the listener expects a JSON array, so MyJsonArrayRequest
        // is used to pair the two.
        MyJsonArrayRequest request = new MyJsonArrayRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // If the array is empty or its first element cannot be read, the exception is
                    // printed and the callback gets null.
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
            // Headers come from getSavedHeaders(true) each time Volley asks for them.
            @Override
            public Map<String, String> getHeaders() {
                return getSavedHeaders(true);
            }
        };

        // The retry policy is set before queuing because the queue may dispatch the request as
        // soon as it is added.
        request.setRetryPolicy(getRetryPolicy());
        addToRequestQueue(request);
    }

}
