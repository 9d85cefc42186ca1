/*
 * Makes the self-management network calls: beneficiary search, the traveler letter PDF name, the
 * contract list, certificate PDF names and the account statement PDF name. Every call goes through
 * BaseVolleyManager.executeRequest against servicesHost, and every failure path hands null to the
 * caller's OnManagerResponse. Beneficiary search encrypts its request body with
 * MiDoctor.encryptSymmetricFinal and decrypts the reply in two layers: first the whole array, then
 * each entry's newChiper object. The PDF calls send plain JSON with a numeric idReporte and keep
 * only the first string of the response array.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.data;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.autogestion.model.TypeCertificate;
import co.com.quasato.midoctorlibrary.classes.autogestion.travelerLetter.model.Beneficiaries;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnArrayVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.general.base.BaseVolleyManager;
import co.com.quasato.midoctorlibrary.classes.security.Crypto;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutogestionGeneralVolley extends BaseVolleyManager {

    public AutogestionGeneralVolley(Context context) {
        super(context);
    }

    /**
     * The document number is wrapped as {"document": ...}, encrypted, and posted to
     * emermedica/searchBeneficiary. The callback receives the parsed list, or null on any
     * encryption, network, status or decryption failure.
     */
    public void getBeneficiaries(String documentNumber, OnManagerResponse<List<Beneficiaries>> managerResponse) {

        JSONObject jsonBeneficiary = new JSONObject();
        try {
            jsonBeneficiary.put("document", documentNumber);
        } catch (JSONException e) {
            Log.e("VolleyManager", "getBeneficiaries: ", e.fillInStackTrace());
            managerResponse.onResponse(null);
            return;
        }

        Log.i("VolleyManager", "getBeneficiaries: Json To Cipher " + jsonBeneficiary.toString());
        Map<String, String> ciphered = MiDoctor.getInstance().
                encryptSymmetricFinal(jsonBeneficiary.toString().getBytes());
        // An empty map from encryptSymmetricFinal is how an encryption failure is reported, so no
        // request is sent in that case.
        if (ciphered.isEmpty()) {
            Log.e("VolleyManager", "getBeneficiaries: Error ciphering");
            managerResponse.onResponse(null);
        } else {
            // The entries of the cipher map become the top-level fields of the request body.
            JSONObject newJO = new JSONObject(ciphered);
            String urlToUse = String.format("%s/emermedica/searchBeneficiary", servicesHost);
            executeRequest(Request.Method.POST, urlToUse, true, newJO, new OnVolleyResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("VolleyManager", "onResponse: " + response.toString());
                    try {
                        // Success needs status true and both data and tag present; anything else
                        // gives null. If status is missing, getBoolean throws, and the catch below
                        // also gives null.
                        if (response.getBoolean("status") &&
                                response.has("data") && response.has("tag")) {
                            String data = response.getString("data");
                            String tag = response.getString("tag");
                            parseBeneficiariesData(data, tag, managerResponse);
                        } else {
                            managerResponse.onResponse(null);
                        }
                    } catch (JSONException e) {
                        Log.e("VolleyManager", "onError: ", e.fillInStackTrace());
                        managerResponse.onResponse(null);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    Log.e("VolleyManager", "onError: ", error.fillInStackTrace());
                    managerResponse.onResponse(null);
                }
            });
        }
    }

    /**
     * The data is decrypted with its tag, and the literal result "error" marks a failed
     * decryption. Otherwise the deciphered text goes through Crypto.decodeStringToByte, becomes a
     * string and is parsed as a JSON array of beneficiary entries.
     */
    private void parseBeneficiariesData(String dataS, String tagS, OnManagerResponse<List<Beneficiaries>> managerResponse) {
        MiDoctor midoctor = MiDoctor.getInstance();
        String deciphered = midoctor.decryptSymmetricFinal(dataS, tagS);
        if (deciphered.equals("error")) managerResponse.onResponse(null);
        else {
            String jsonString = new String(Crypto.decodeStringToByte(deciphered));
            JSONArray jsonArrayBen = null;
            List<Beneficiaries> list = new ArrayList<>();
            try {
                jsonArrayBen = new JSONArray(jsonString);
            } catch (JSONException e) {
                Log.e("VolleyManager", "parseBeneficiariesData: parsing jsonArray JSONException", e);
                managerResponse.onResponse(null);
                return;
            }
            Log.i("VolleyManager", "parseBeneficiariesData: " + jsonArrayBen.length());
            // Entries that throw or that getBeneficiary turns into null are skipped. For example,
            // an array of 3 with one bad entry gives a list of 2, and an empty array gives an
            // empty list rather than null.
            for (int i = 0; i < jsonArrayBen.length(); i++) {
                try {
                    JSONObject jsonObjBen = jsonArrayBen.getJSONObject(i);
                    Beneficiaries beneficiary = getBeneficiary(jsonObjBen);
                    if (beneficiary != null) {
                        list.add(beneficiary);
                    }
                } catch (JSONException e) {
                    Log.e("VolleyManager", "parseBeneficiariesData: parsing beneficiary data " +
                            "JSONException", e);
                }
            }
            managerResponse.onResponse(list);
            Log.i("VolleyManager", "onComplete: " + list.size());
        }
    }

    /**
     * An entry without newChiper, or one whose inner cipher does not decrypt or parse, gives null.
     * Beneficiaries.getBeneficiary receives both the outer entry and the decrypted inner object.
     */
    private Beneficiaries getBeneficiary(JSONObject jsonObjBen) {

        try {
            if (jsonObjBen.has("newChiper")) {
                JSONObject chiper = jsonObjBen.getJSONObject("newChiper");
                String data = chiper.getString("data");
                String tag = chiper.getString("tag");
                String decipheredBen = MiDoctor.getInstance().decryptSymmetricFinal(data, tag);
                if (decipheredBen.equals("error")) {
                    Log.i("VolleyManager", "getBeneficiary: Error deciphering");
                    return null;
                } else {
                    String jsonString = new String(Crypto.decodeStringToByte(decipheredBen));
                    JSONObject jsonData = new JSONObject(jsonString);
                    Beneficiaries beneficiary = Beneficiaries.getBeneficiary(jsonObjBen, jsonData);
                    return beneficiary;
                }
            }
        } catch (JSONException e) {
            Log.e("VolleyManager", "getBeneficiary: JSONException", e);
        }
        return null;
    }

    /**
     * Obtiene el nombre del PDF de la carta de viajero del titular y sus beneficiarios
     */
    public void getNamePdfTravelerLetter(String document, List<Beneficiaries> beneficiaries, OnManagerResponse<String> jsonResponse) {
        String strUrl = String.format("%s/%s", servicesHost, "selfManagement");
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            // This call always sends idReporte 6, while getNamePdf takes the value from
            // TypeCertificate instead.
            jsonObject.put("idReporte", 6);
            // Long.parseLong throws NumberFormatException on a non-numeric document, and that
            // exception is reported as null below.
            jsonObject.put("numDoc", Long.parseLong(document));
            // Each beneficiary's documento is parsed as a long too, so one non-numeric entry stops
            // the whole request before it is sent and the caller gets null.
            for (int i = 0; i < beneficiaries.size(); i++) {
                JSONObject beneficiary = new JSONObject();
                beneficiary.put("numDoc", Long.parseLong(beneficiaries.get(i).documento));
                beneficiary.put("name", beneficiaries.get(i).nombre);
                jsonArray.put(beneficiary);
            }
            jsonObject.put("beneficiarios", jsonArray);
            Log.d("TEST_BENEFICIARY", "JsonObject: " + jsonObject);
            executeRequest(Request.Method.POST, strUrl, true, jsonObject, new OnArrayVolleyResponse() {
                @Override
                public void onResponse(JSONArray response) {
                    try {
                        Log.d("TEST_VOLLEY", "Responde: " + response);
                        // Only the first element of the response array is used as the PDF name; if
                        // it is missing, the callback receives null.
                        jsonResponse.onResponse(response.getString(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        jsonResponse.onResponse(null);
                    }
                }
                @Override
                public void onError(VolleyError error) {
                    Log.e("TEST_PDF", "VolleyError: " + error);
                    error.printStackTrace();
                    jsonResponse.onResponse(null);
                }
            });
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            jsonResponse.onResponse(null);
        }
    }

    /**
     * Método que ontiene la lista de contratos
     *
     * @param rmtStr
     */
    public void getContracts(String rmtStr, OnManagerResponse jsonResponse) {
        String strUrl = String.format("%s/selfManagement/getContracts/%s", servicesHost, rmtStr);

        executeRequest(Request.Method.GET, strUrl, true, null, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                jsonResponse.onResponse(response);
            }

            @Override
            public void onError(VolleyError error) {
                jsonResponse.onResponse(null);
            }
        });
    }

    /**
     * Método que sirve para obtener el PDF de los certificados según el enumerador TypeCertificate
     */
    public void getNamePdf(String documentNumber, String contract, TypeCertificate typeCertificate, OnManagerResponse<String> jsonResponse) {
        String strUrl = String.format("%s/%s", servicesHost, "selfManagement");
        JSONObject jsonObject = new JSONObject();
        try {
            // The report number comes from the certificate type. Both documentNumber and contract
            // must parse as longs, or the catch at the end hands null to the caller without
            // sending anything.
            jsonObject.put("idReporte", typeCertificate.getNumericType());
            jsonObject.put("numDoc", Long.parseLong(documentNumber));
            jsonObject.put("contrato", Long.parseLong(contract));
            Log.d("TEST_JSON", "Json Enviado: " + jsonObject.toString());
            executeRequest(Request.Method.POST, strUrl, true, jsonObject, new OnArrayVolleyResponse() {
                @Override
                public void onResponse(JSONArray response) {
                    try {
                        // If the array is empty or the first element cannot be read, jsonResponse
                        // is called with null.
                        jsonResponse.onResponse(response.getString(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        jsonResponse.onResponse(null);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    Log.e("TEST_PDF", "VolleyError: " + error);
                    jsonResponse.onResponse(null);
                }
            });
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            jsonResponse.onResponse(null);
        }
    }

    /**
     * Método que sirve para obtener el PDF del estado de cuenta
     */
    public void getAccountStatusPdf(String documentNumber, OnManagerResponse<String> jsonResponse) {
        String strUrl = String.format("%s/%s", servicesHost, "selfManagement");
        JSONObject jsonObject = new JSONObject();
        try {
            // This is the same request shape as getNamePdf, but with a fixed idReporte of 4 and no
            // contrato field.
            jsonObject.put("idReporte", 4);
            jsonObject.put("numDoc", Long.parseLong(documentNumber));
            Log.d("TEST_JSON", "Json Enviado: " + jsonObject.toString());
            executeRequest(Request.Method.POST, strUrl, true, jsonObject, new OnArrayVolleyResponse() {
                @Override
                public void onResponse(JSONArray response) {
                    try {
                        // An empty response array makes getString(0) throw, which turns into null.
                        jsonResponse.onResponse(response.getString(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        jsonResponse.onResponse(null);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    Log.e("TEST_PDF", "VolleyError: " + error);
                    jsonResponse.onResponse(null);
                }
            });
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            jsonResponse.onResponse(null);
        }
    }
}
