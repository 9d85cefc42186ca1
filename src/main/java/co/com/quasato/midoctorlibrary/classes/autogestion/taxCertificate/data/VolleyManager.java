/*
 * Wraps two backend calls on top of BaseVolleyManager's host, headers, retry policy and request
 * queue. getContracts sends a GET and forwards the JSON object reply. getNamePdf POSTs a report
 * request whose reply is a JSON array, and forwards its first element as the PDF name. Both
 * methods report each failure as a null response rather than through a separate error callback, so
 * null is the caller's only failure signal.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.taxCertificate.data;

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

    /**
     * Funci√≥n que consulta los contratos disponibles del usuario
     *
     * @param documentNumber Documento del usuario
     */
    public void getContracts(String documentNumber, final OnManagerResponse onManagerResponse) {
        // The document number goes into the path as given, without encoding; for example, "123"
        // becomes "<host>/selfManagement/getContracts/123".
        String url = String.format("%s/selfManagement/getContracts/%s", servicesHost, documentNumber);
        executeRequest(Request.Method.GET, url, true, null, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                onManagerResponse.onResponse(response);
            }

            @Override
            public void onError(VolleyError error) {
                // The Volley error is dropped here, so the caller cannot tell a network failure
                // from a server error.
                onManagerResponse.onResponse(null);
            }
        });
    }

    /**
     * Funcion que solicita el nombre del PDF al backend
     */

    public void getNamePdf(String documentNumber, String contract, String anio, final OnManagerResponse<String> onManagerResponse) {

        String url = String.format("%s/selfManagement", servicesHost);

        JSONObject jsonObject = new JSONObject();

        try {
            // A fixed report identifier is sent with every request from this method.
            jsonObject.put("idReporte", 2);
            // Long.parseLong throws NumberFormatException, not JSONException, so a null or
            // non-numeric document or contract is caught separately and reported as null.
            jsonObject.put("numDoc", Long.parseLong(documentNumber));
            // The tax year is sent as a string, while the document and contract are sent as
            // numbers.
            jsonObject.put("anioGravable", anio);
            jsonObject.put("contrato", Long.parseLong(contract));

        } catch (JSONException ex) {
            // After a JSONException the request is still sent, carrying whichever fields were put
            // before the failure.
            ex.printStackTrace();
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            onManagerResponse.onResponse(null);
            return;
        }

        Log.d("TEST_JSON", "Json Enviado: " + jsonObject.toString());

        // The request body is the JSON object, while the listener is typed for a JSON array reply.
        MyJsonArrayRequest req = new MyJsonArrayRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Only the first array element is used; an empty array makes
                            // getString(0) throw, and that case is reported as null.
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
            @Override
            public Map<String, String> getHeaders() {
                // Calls the outer manager explicitly because this anonymous request subclass has
                // no getSavedHeaders of its own.
                return VolleyManager.this.getSavedHeaders(true);
            }
        };

        // The retry policy is set before the request is queued, because it must be in place before
        // Volley dispatches the request.
        req.setRetryPolicy(getRetryPolicy());
        addToRequestQueue(req);
    }

}
