/*
 * Sends two self-management file requests as JSON POSTs to servicesHost through the inherited
 * executeRequest: one fetches a named PDF and one emails it. Each method builds a small JSON body
 * and posts it. Both outcomes go to a single OnManagerResponse callback, with a null argument
 * standing for any network error.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.serviceRequest.data;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.general.base.BaseVolleyManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyManager extends BaseVolleyManager {

    public VolleyManager(Context context) {
        super(context);
    }

    /**
     * Posts {"nameFile": namePdf} to <servicesHost>/selfManagement/getFileByName and passes the
     * JSON reply through unchanged. On a Volley error the caller gets null, so a null check is how
     * it tells failure from success.
     */
    public void downloadPdf(String namePdf, final OnManagerResponse<JSONObject> onManagerResponse) {
        String url = String.format("%s/selfManagement/getFileByName", servicesHost);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("nameFile", namePdf);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        executeRequest(Request.Method.POST, url, true, jsonObject, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                onManagerResponse.onResponse(response);
            }

            @Override
            public void onError(VolleyError error) {
                Log.e("DOWNLOAD_PDF", "VolleyError: " + error);
                onManagerResponse.onResponse(null);
            }
        });
    }

    /**
     * Works like downloadPdf but posts to sendEmailFile with the body {"nameFile": namePdf,
     * "emailToSend": email}. The reply is forwarded as it is, and a Volley error becomes null.
     */
    public void senddPdf(String namePdf, String email, final OnManagerResponse<JSONObject> onManagerResponse) {
        String url = String.format("%s/selfManagement/sendEmailFile", servicesHost);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("nameFile", namePdf);
            jsonObject.put("emailToSend", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("TEST_EMAIL", "JsonObject: " + jsonObject);
        executeRequest(Request.Method.POST, url, true, jsonObject, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                onManagerResponse.onResponse(response);
            }

            @Override
            public void onError(VolleyError error) {
                Log.e("SEND_PDF", "VolleyError: " + error);
                onManagerResponse.onResponse(null);
            }
        });
    }
}
