package co.com.quasato.midoctorlibrary.classes.autogestion.affiliateCertificate.data;

import android.content.Context;
import android.util.Log;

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
 * Every request takes servicesHost, headers, retry policy and queue from BaseVolleyManager.
 */
public class VolleyManager extends BaseVolleyManager {


    /**
     * Constructor de la clase, con esto podremos usar todo los métodos de BaseVolleyManager
     *
     * @param context - Contexto de la aplicación necesario para crear una solicitud (request) con volley.
     */
    public VolleyManager(Context context) {
        super(context);
    }

    /**
     * Obtiene todos los contratos del paciente.
     * @param documentNumber (String): Número del documento del paciente logueado.
     * @param onManagerResponse (OnManagerResponse<JSONObject>): Interfaz para capturar datos exitosos o nulo
     */
    public void getContracts(String documentNumber, final OnManagerResponse onManagerResponse){
        // The document number goes into the URL path unescaped, so characters such as '/' change
        // the route.
        String url = String.format("%s/selfManagement/getContracts/%s"  , servicesHost, documentNumber);
        // The true flag and null body are passed through to executeRequest; the body of a
        // successful response is handed on untouched, still encrypted.
        executeRequest(Request.Method.GET, url, true, null, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                //Datos en jsonObject (encryptado)
                onManagerResponse.onResponse(response);
            }

            // Any network or HTTP error becomes a null response, which callers treat as "no
            // contracts".
            @Override
            public void onError(VolleyError error) {
                Log.e("CONTRACTS", "VolleyError: "+error);
                //No hay datos
                onManagerResponse.onResponse(null);
            }
        });
    }

    /**
     * Obtiene el nombre del documento pdf del paciente.
     * @param documentNumber (String): Número del documento del paciente logueado.
     * @param contractNumber (String): Número del contrato para saber que póliza se va a mostrar.
     * @param onManagerResponse (OnManagerResponse<String>): Interfaz para capturar datos exitosos o nulo
     */
    public void getNamePdf(String documentNumber, String contractNumber, final OnManagerResponse<String> onManagerResponse){
        // The report request is a POST to the base selfManagement route, with the report choice
        // carried in the body.
        String url = String.format("%s/selfManagement", servicesHost);
        JSONObject json = new JSONObject();
        try {
            // idReporte 1 selects the report this endpoint returns; the other fields are sent as
            // numbers, not strings.
            json.put("idReporte", 1);
            // Long.parseLong throws NumberFormatException, not JSONException, so a non-numeric or
            // null document number escapes this catch and no request is sent.
            json.put("numDoc", Long.parseLong(documentNumber));
            json.put("contrato", Long.parseLong(contractNumber));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("TEST_JSON", "Json Enviado: "+json.toString());
        // The response is a JSON array, which is why this uses MyJsonArrayRequest instead of
        // executeRequest.
        MyJsonArrayRequest request = new MyJsonArrayRequest(Request.Method.POST, url, json,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        //response sería la respuesta del servidor
                        try {
                            // Only the first element is used as the PDF name; an empty array
                            // throws here and the callback receives null.
                            onManagerResponse.onResponse(response.getString(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onManagerResponse.onResponse(null);
                        }
                    }
                }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TEST_PDF", "VolleyError: "+error);
                //No hay datos
                onManagerResponse.onResponse(null);
            }
        }){
            // Headers come from the shared saved set so this request authenticates like the
            // others.
            @Override
            public Map<String, String> getHeaders() {
                return getSavedHeaders(true);
            }
        };
        request.setRetryPolicy(getRetryPolicy());
        addToRequestQueue(request);
    }
}
