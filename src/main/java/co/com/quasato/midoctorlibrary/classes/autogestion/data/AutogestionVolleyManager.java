/*
 * Makes the invoice calls: the contract list, the last bills of a contract and the PDF name of one
 * invoice, all posted or fetched against servicesHost through executeRequest. getContracts and
 * getInvoiceList pass the raw JSONObject reply or null to an OnManagerResponse. getNamePdf instead
 * forwards the whole JSONArray reply and any error to an OnArrayVolleyResponse.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.data;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnArrayVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.general.base.BaseVolleyManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutogestionVolleyManager extends BaseVolleyManager {


    public AutogestionVolleyManager(Context context) {
        super(context);
    }

    /**
     * Método que ontiene la lista de contratos
     * @param rmtStr
     */
    public void getContracts(String rmtStr, OnManagerResponse jsonResponse){
        String strUrl = String.format("%s/selfManagement/getContracts/%s",servicesHost, rmtStr);

        executeRequest(Request.Method.GET, strUrl,true, null, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                jsonResponse.onResponse(response);
            }

            @Override
            public void onError(VolleyError error) {
                Log.e("ERROR_VOLLEY", "error: " + error);
                jsonResponse.onResponse(null);
            }
        });
    }

    /**
     * numDocumento is sent as the string it arrives as, while rmtCont is sent as a Long. If
     * building the body throws, the exception is only printed and the request still goes out with
     * whatever fields were set.
     */
    public void getInvoiceList(String rmtStr, Long contract, OnManagerResponse jsonResponse){
        String strUrl = String.format("%s/selfManagement/obtainLastsBills",servicesHost);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("numDocumento",rmtStr);
            jsonObject.put("rmtCont",contract);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        executeRequest(Request.Method.POST, strUrl,true, jsonObject, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                jsonResponse.onResponse(response);
            }

            @Override
            public void onError(VolleyError error) {
                Log.e("VolleyManager", "onError: ", error.fillInStackTrace());
                jsonResponse.onResponse(null);
            }
        });
    }

    /**
     * Posts idReporte 8 with the document and contract parsed as longs and the invoice number as
     * given. A parse or JSON failure calls onError(null), so the caller's onError must accept a
     * null error.
     */
    public void getNamePdf(String contract,Long noFactura, String rmtStr,OnArrayVolleyResponse jsonResponse){
        String strUrl = String.format("%s/%s",servicesHost,"selfManagement");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("idReporte",8);
            jsonObject.put("numDoc",Long.parseLong(rmtStr));
            jsonObject.put("contrato",Long.parseLong(contract));
            jsonObject.put("numFactura",noFactura);
            Log.d("TEST_BENEFICIARY", "JsonObject: " + jsonObject);
            executeRequest(Request.Method.POST,strUrl, true, jsonObject, new OnArrayVolleyResponse() {
                @Override
                public void onResponse(JSONArray response) {
                    Log.d("TEST_DATA_INVOICE", "pdf: " + response.toString());
                    // The full array is handed over, and picking the element to use is left to the
                    // caller.
                    jsonResponse.onResponse(response);
                }

                @Override
                public void onError(VolleyError error) {
                    Log.e("VOLLEY_ERROR","error: " + error);
                    jsonResponse.onError(error);
                }
            });
        } catch (JSONException | NumberFormatException je) {
            je.printStackTrace();
            jsonResponse.onError(null);
        }
    }
}
