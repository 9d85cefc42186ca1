/*
 * Sends a consultation cost request: the fields of a ConsultCostModel are packed into JSON, the
 * serialized JSON is encrypted through MiDoctor, and the returned data and tag are wrapped in an
 * envelope that is POSTed through the inherited executeRequest. The server reply is passed on to
 * the caller's OnVolleyResponse. A failure while building or encrypting the body is reported as
 * onResponse(null) and no request is sent, while a network failure arrives through onError.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.data;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.base.BaseVolleyManager;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.ConsultCostModel;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyManager extends BaseVolleyManager {

    private static final String TAG = "VolleyManager";

    public VolleyManager(Context context) {
        super(context);
    }

    public void getCostModel(ConsultCostModel costModelData, OnVolleyResponse volleyResponse) {
        // servicesHost comes from BaseVolleyManager, and the format adds the slash between host
        // and path.
        String finalUrl = String.format("%s/emermedica/calculateServiceCost", servicesHost);

        JSONObject jsonObject = new JSONObject();
        try {

            // An age that is not a plain integer (e.g. the model's default "") ends here too.
            jsonObject.put("age", Integer.parseInt(costModelData.getAge()));
            jsonObject.put("document", costModelData.getDocument());

            // These are boxed Longs; the platform JSONObject.put removes the key when given null,
            // so a null amount is omitted from the body instead of being sent as null.
            jsonObject.put("rmtCont", costModelData.getRmtCont());
            jsonObject.put("rmtRcco", costModelData.getRmtRcco());
            jsonObject.put("rmtRccc", costModelData.getRmtRccc());
            jsonObject.put("rmtRccb", costModelData.getRmtRccb());

            jsonObject.put("codSede", costModelData.getCodSede());
            jsonObject.put("id_ciudad_Kh", costModelData.getIdCiudadKh());

            Log.d("TEST_COST", "JsonObject Enviado");

        } catch (JSONException | NumberFormatException ex) {
            Log.e(TAG, "getCostModel: ", ex);
            volleyResponse.onResponse(null);
            return;
        }

        Log.i(TAG, "createSession: json built");

        String json = jsonObject.toString();

        // The JSON text is encoded with the platform default charset before encryption.
        Map<String, String> encryptAlert = MiDoctor.getInstance().encryptSymmetricFinal(json.getBytes());

        Log.i(TAG, "createSession: cipher " + encryptAlert);

        // An empty result map counts as a failed encryption and reaches the caller as
        // onResponse(null), the same signal as a bad age.
        if (encryptAlert.isEmpty()) {
            Log.e(TAG, "createSession: Empty cipher");
            volleyResponse.onResponse(null);
            return;
        }

        // Only the data and tag entries of the encryption result are sent; the plain field values
        // never leave the device unencrypted.
        JSONObject endJson = new JSONObject();
        try {
            endJson.put("data", encryptAlert.get("data"));
            endJson.put("tag", encryptAlert.get("tag"));
        } catch (JSONException e) {
            Log.e(TAG, "createSession: ", e);
            volleyResponse.onResponse(null);
            return;
        }

        executeRequest(Request.Method.POST, finalUrl, true, endJson, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d("TEST_GET_COST", "JsonObject " + jsonObject);
                // The server reply is forwarded unchanged to the caller's callback.
                volleyResponse.onResponse(jsonObject);
            }

            @Override
            public void onError(VolleyError error) {
                Log.d("TEST_GET_COST", "JsonObject " + error);
                volleyResponse.onError(error);
            }
        });
    }
}
