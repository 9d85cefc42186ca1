/*
 * Loads the patient's contracts, offers the tax years each contract allows, and turns the chosen
 * pair into a PDF name before opening the service-request screen. start must run first: it stores
 * the document number from Firebase and only then calls startVolley, and getNameContrac reuses
 * that number. Failures end in view.showError, not in an exception.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.taxCertificate;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.autogestion.model.Contract;
import co.com.quasato.midoctorlibrary.classes.autogestion.serviceRequest.ServiceRequestVW;
import co.com.quasato.midoctorlibrary.classes.autogestion.taxCertificate.data.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.autogestion.taxCertificate.data.VolleyManager;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.security.Crypto;
import co.com.quasato.midoctorlibrary.tools.DataTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxCertificatePT implements TaxCertificateCT.Presenter {

    private TaxCertificateCT.View view;

    /**
     * Patient document number, written by start's Firebase callback. It is null until then and is
     * sent with both the contracts request and the PDF-name request.
     */
    String numDocument;

    private Context mContext;

    private FirebaseManager firebaseManager;
    private VolleyManager volleyManager;

    TaxCertificatePT(TaxCertificateCT.View view, Context context) {
        this.view = view;
        mContext = context;
        firebaseManager = new FirebaseManager();
        volleyManager = new VolleyManager(mContext);
    }

    public void start() {
        firebaseManager.getDocumentNumber(new OnFirebaseValue<String>() {
            @Override
            public void onResponse(String object) {
                numDocument = object;
                startVolley();
            }
        });
    }

    /**
     * The reply carries encrypted "data" plus its "tag". If decryption returns the literal
     * "error", that means failure. Otherwise the text is decoded to bytes, made into a String with
     * the platform default charset and parsed as a JSON array of contracts. A null reply, a failed
     * decryption, a parse error and an empty list each lead to a dialog.
     */
    public void startVolley() {
       volleyManager.getContracts(numDocument, new OnManagerResponse<JSONObject>() {
           @Override
           public void onResponse(JSONObject object) {
               if (object != null) {
                   String data = getString(object, "data");
                   String tag = getString(object, "tag");
                   String message = MiDoctor.getInstance().decryptSymmetricFinal(data, tag);
                   if (message.equals("error")) {
                       view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                   } else {
                       try {
                           byte[] dataDecoded = Crypto.decodeStringToByte(message);
                           String json = new String(dataDecoded);
                           JSONArray jsonArray = new JSONArray(json);
                           ArrayList<Contract> contractModels = getModelsDoctor(jsonArray);

                           // Puts a placeholder contract at index 0, with rmtCont 0 and no
                           // creation date, unless the first entry already is one. This lets the
                           // view treat position 0 as nothing chosen.
                           if (!contractModels.isEmpty()) {
                               if (!contractModels.get(0).getPolicyContract().equals("Selecciona un contrato")) {
                                   Contract contract = new Contract();
                                   contract.setPolicyContract("Selecciona un contrato");
                                   contract.setRmtCont(0L);
                                   contract.setCreationDate(null);

                                   contractModels.add(0, contract);
                               }
                               view.showSpinner(contractModels);
                           } else {
                               view.showError(R.string.mdl_general_advice_title, R.string.mdl_general_advice_message);
                           }
                       } catch (JSONException e) {
                           e.printStackTrace();
                           view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                       }
                   }
               } else {
                   view.showError(R.string.mdl_general_error_title, R.string.error_try_again);
               }
           }
       });
    }

    /**
     * Asks for the PDF name of the selected contract and year. A non-null name moves on to
     * continueDoctor, and null shows the generic error.
     */
    public void getNameContrac(String numberPolicy, String year) {
        volleyManager.getNamePdf(numDocument, numberPolicy, year, new OnManagerResponse<String>() {
            @Override
            public void onResponse(String object) {
                if (object != null) {
                    continueDoctor(object);
                } else {
                    view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                }
            }
        });
    }

    /**
     * Builds one Contract per element from CONTRATO_POLIZA and from FECHA_CREACION, parsed without
     * a time zone. An element that is not a JSON object is skipped and the rest still load, so the
     * result can be shorter than the array.
     */
    public ArrayList<Contract> getModelsDoctor(JSONArray jsonArray) {
        Log.d("TEST_CONTRACT", "JSONArray:" + jsonArray.length());
        ArrayList<Contract> contractModels = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                Contract contractModel = new Contract();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                contractModel.setPolicyContract(getString(jsonObject, "CONTRATO_POLIZA"));
                Date creationDate = DataTools.stringToDate(getString(jsonObject, "FECHA_CREACION"), "yyyy-MM-dd'T'HH:mm:ss");
                contractModel.setCreationDate(creationDate);
                Log.d("TEST_CONTRACT", "contract:" + contractModel);
                contractModels.add(contractModel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return contractModels;
    }

    /**
     * Returns the value for key, or an empty string when the key is missing or cannot be read, so
     * callers get a string instead of an exception.
     */
    private String getString(JSONObject jsonObject, String key) {
        try {
            if (jsonObject.has(key)) {
                try {
                    return jsonObject.getString(key);
                } catch (JSONException e) {
                    Log.e("TEST_TAX_CERTIFICATE", "Error: " + e);
                    return "";
                }
            }
        } catch (Exception e) {
            Log.e("TEST_TAX_CERTIFICATE", "Error: " + e);
        }
        return "";
    }

    /**
     * Puts the PDF name and a certificate type of "taxCertificate" into the arguments of a new
     * ServiceRequestVW, then navigates there. These key strings are what the receiving fragment
     * finds in its arguments.
     */
    public void continueDoctor(String namePdf) {
        Bundle arguments = new Bundle();
        arguments.putString("namePdf", namePdf);
        arguments.putString("certiticate", "taxCertificate");
        ServiceRequestVW serviceRequestVW = new ServiceRequestVW();
        serviceRequestVW.setArguments(arguments);
        view.navigateTo(serviceRequestVW);
    }

    @Override
    public void setTaxableYear(int creationDate) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        ArrayList<String> years = new ArrayList<>();
        if (creationDate != 0) {
            for (int i = creationDate; i < year; i++) {
                years.add(String.valueOf(i));
            }
        }
        years.add(0, "Selecciona un a\u00f1o");
        view.showSpinnerYear(years);
    }
}
