/*
 * Talks to the services host over Volley for beneficiary lookup, family-patient creation and
 * onboarding content, returning results through OnManagerResponse with null standing for a
 * failure. The beneficiary lookup is the enciphered path. The document is enciphered with
 * MiDoctor's symmetric helper and posted. The reply is then deciphered twice, first the whole list
 * and then each entry's nested newChiper block, before Beneficiary objects are built. Creation and
 * onboarding send and read plain JSON.
 */
package co.com.quasato.midoctorlibrary.classes.chat.beneficiary.data;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.chat.beneficiary.data.model.Beneficiary;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.general.base.BaseVolleyManager;
import co.com.quasato.midoctorlibrary.classes.security.Crypto;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolleyManager extends BaseVolleyManager {

    private static final String TAG = "VolleyManager";

    public VolleyManager(Context context) {
        super(context);
    }

    /**
     * The callback gets the parsed list, possibly empty when no entry could be read. It gets null
     * when encoding, ciphering, the request or the reply envelope fails.
     */
    public void getBeneficiaries(String document, OnManagerResponse<List<Beneficiary>> onManagerResponse) {
        JSONObject documentJson = new JSONObject();
        try {
            documentJson.put("document", document);
        } catch (JSONException e) {
            Log.e(TAG, "getBeneficiaries: ", e.fillInStackTrace());
            onManagerResponse.onResponse(null);
            return;
        }
        Log.i(TAG, "getBeneficiaries: Json To Cipher");
        Map<String, String> mapEncrypt = MiDoctor.getInstance().encryptSymmetricFinal(documentJson.toString().getBytes());
        // An empty map is how the cipher helper signals failure here. Otherwise the map's entries
        // become the request body fields as they are.
        if (mapEncrypt.isEmpty()) {
            Log.e(TAG, "getBeneficiaries: Error ciphering");
            onManagerResponse.onResponse(null);
            return;
        }
        final JSONObject toEnv = new JSONObject(mapEncrypt);
        String url = String.format("%s/emermedica/searchBeneficiary", servicesHost);
        executeRequest(Request.Method.POST, url, true, toEnv, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject json) {
                Log.i(TAG, "onResponse: " + json.toString());
                try {
                    boolean status = json.getBoolean("status");
                    // The reply must carry status true plus both data and tag, which are the
                    // ciphertext and tag that decryptSymmetricFinal needs.
                    if (!status || !json.has("data") || !json.has("tag")) {
                        onManagerResponse.onResponse(null);
                        return;
                    }
                    String data = json.getString("data");
                    String tag = json.getString("tag");
                    parseBeneficiariesData(data, tag, onManagerResponse);
                } catch (JSONException e) {
                    Log.e(TAG, "onError: ", e.fillInStackTrace());
                    onManagerResponse.onResponse(null);
                }

            }

            @Override
            public void onError(VolleyError error) {
                Log.e(TAG, "onError: ", error.fillInStackTrace());
                onManagerResponse.onResponse(null);
            }
        });
    }

    /**
     * Deciphers the list payload and turns the text into bytes with Crypto.decodeStringToByte.
     * Those bytes are read as a JSON array and each element is converted. Elements that are not
     * objects or fail to convert are skipped, so a reply of three entries with one broken yields a
     * list of two.
     */
    private void parseBeneficiariesData(String data, String tag, OnManagerResponse<List<Beneficiary>> response) {
        String dec = MiDoctor.getInstance().decryptSymmetricFinal(data, tag);
        // decryptSymmetricFinal returns the literal string error on failure, so this is checked
        // before decoding.
        if (dec.equals("error")) {
            response.onResponse(null);
            return;
        }
        String dataDecrypted = new String(Crypto.decodeStringToByte(dec));
        List<Beneficiary> beneficiaries = new ArrayList<>();
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(dataDecrypted);
        } catch (JSONException e) {
            Log.e(TAG, "parseBeneficiariesData: parsing jsonArray JSONException", e);
            response.onResponse(null);
            return;
        }
        Log.i(TAG, "parseBeneficiariesData: " + jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject benefJson = jsonArray.getJSONObject(i);
                Beneficiary beneficiary = getBeneficiary(benefJson);
                if (beneficiary != null) {
                    beneficiaries.add(beneficiary);
                }
            } catch (JSONException e) {
                Log.e(TAG, "parseBeneficiariesData: parsing beneficiary data JSONException", e);
            }
        }
        // Called even when the array is empty, which gives an empty list rather than null.
        response.onResponse(beneficiaries);
        Log.i(TAG, "onComplete: " + beneficiaries.size());
    }

    /**
     * Returns null when the newChiper block is missing, lacks data or tag, fails to decipher, or
     * does not decode to a JSON object. The outer element becomes completeData and the deciphered
     * object becomes personalData.
     */
    private Beneficiary getBeneficiary(JSONObject json) {
        try {

            if (!json.has("newChiper"))
                return null;
            JSONObject newChipher = json.getJSONObject("newChiper");
            String data = newChipher.getString("data");
            String tag = newChipher.getString("tag");
            String dec = MiDoctor.getInstance().decryptSymmetricFinal(data, tag);
            if (dec.equals("error")) {
                Log.i(TAG, "getBeneficiary: Error deciphering");
                return null;
            }
            String decryptedBeneficiary = new String(Crypto.decodeStringToByte(dec));
            JSONObject beneficiaryJson = new JSONObject(decryptedBeneficiary);
            return Beneficiary.getBeneficiary(json, beneficiaryJson);
        } catch (JSONException e) {
            Log.e(TAG, "getBeneficiary: JSONException", e);
        }
        return null;
    }

    public void createBeneficiary(Beneficiary beneficiary, boolean isBPO, OnManagerResponse<JSONObject> onManagerResponse) {
        // This is the beneficiary's own completeData object, not a copy. The type key written
        // below (chatBot when isBPO is false, appointmentBPO when true) stays on the beneficiary
        // after the call. The body is posted without the symmetric cipher used by
        // getBeneficiaries.
        JSONObject completeData = beneficiary.completeData;
        final JSONObject body = new JSONObject();
        try {
            if (!isBPO)
                completeData.put("type", "chatBot");
            else
                completeData.put("type", "appointmentBPO");
            body.put("userData", completeData);
            body.put("isFamily", true);
        } catch (JSONException e) {
            Log.e(TAG, "createBeneficiary: ", e);
            onManagerResponse.onResponse(null);
            return;
        }
        String url = String.format("%s/emermedica/createFamilyPatient", servicesHost);
        executeRequest(Request.Method.POST, url, true, body, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject json) {
                Log.i(TAG, "onResponse createBeneficiary: " + json);
                try {
                    // Success means a non-empty contacId, and on success the whole reply is passed
                    // on. A missing key throws and is reported as null.
                    String idPatient = json.getString("contacId");
                    if (!idPatient.isEmpty()) {
                        onManagerResponse.onResponse(json);
                    } else {
                        onManagerResponse.onResponse(null);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onResponse: ", e);
                    onManagerResponse.onResponse(null);
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.e(TAG, "onError: ", error);
                onManagerResponse.onResponse(null);
            }
        });
    }

    public void getOnBoarding(OnManagerResponse<Category> onManagerResponse) {
        // Fixed category, placed as the last URL path segment.
        String category = "appointmentBPO";

        String url = String.format("%s/onboarding/getOnboardingClient/%s", servicesHost, category);

        // On error null is reported, so the callback is always called for a failed request.
        executeRequest(Request.Method.GET, url, true, null, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject json) {
                // A title field marks a usable onboarding reply; anything else becomes null.
                if (json.has("title")) {

                    Category categoy = Category.getCategoy(json);

                    onManagerResponse.onResponse(categoy);
                } else {
// error
                    onManagerResponse.onResponse(null);
                }


            }

            @Override
            public void onError(VolleyError error) {
                Log.e(TAG, "onError: ", error);
                onManagerResponse.onResponse(null);
            }
        });
    }
}
