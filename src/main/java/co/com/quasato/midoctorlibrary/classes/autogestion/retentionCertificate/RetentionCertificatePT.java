/*
 * Drives the retention certificate screen. It first fetches the user's document number, then loads
 * that user's contracts, decrypts the reply and fills the contract spinner with a prompt entry on
 * top. When the view reports a chosen contract's creation year, it builds the list of selectable
 * years. When the user asks for a certificate, it requests the PDF name and opens the service
 * request screen with it. The document number is kept in numDocyment between these calls, so
 * startVolley and getNameContrac depend on start having delivered it first.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.retentionCertificate;

import android.content.Context;
import android.os.Bundle;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.autogestion.retentionCertificate.data.VolleyManager;
import co.com.quasato.midoctorlibrary.classes.autogestion.retentionCertificate.model.ContractsRetention;
import co.com.quasato.midoctorlibrary.classes.autogestion.serviceRequest.ServiceRequestVW;
import co.com.quasato.midoctorlibrary.classes.autogestion.taxCertificate.data.FirebaseManager;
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

public class RetentionCertificatePT implements RetentionCertificateCT.Presenter {

    private RetentionCertificateCT.View view;
    private Context mContext;
    private VolleyManager volleyManager;
    private FirebaseManager firebaseManager;
    /**
     * Set only from the Firebase callback in start. It is null until that callback runs, and stays
     * null if the lookup returns null.
     */
    String numDocyment;

    RetentionCertificatePT(RetentionCertificateCT.View view, Context mContext) {
        this.view = view;
        this.mContext = mContext;
        firebaseManager = new FirebaseManager();
        volleyManager = new VolleyManager(mContext);
    }

    public void start() {
        firebaseManager.getDocumentNumber(new OnFirebaseValue<String>() {
            @Override
            public void onResponse(String response) {
                numDocyment = response;
                // Contracts are loaded only after the document number arrives, because the request
                // needs it. A null document number still starts the load.
                startVolley();
            }
        });
    }

    public void startVolley(){
        volleyManager.getContracts(numDocyment, new OnManagerResponse<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
               if(response != null){

                   // Missing keys become empty strings through getString, and those are what reach
                   // the decrypt call.
                   String data = getString(response, "data");
                   String tag = getString(response, "tag");
                   String description = MiDoctor.getInstance().decryptSymmetricFinal(data, tag);

                   // A decrypted value of exactly "error" is treated as a failure and shows the
                   // general error dialog.
                   if(description.equals("error")){
                       view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                   }else{
                       try {
                           // The decrypted text is decoded again to bytes with Crypto and turned
                           // into a string in the platform default charset. That string must hold
                           // a JSON array of contracts.
                           String decry = new String(Crypto.decodeStringToByte(description));
                           JSONArray jsonArray = new JSONArray(decry);
                           ArrayList<ContractsRetention> modelsRetention = getmodelsDoctor(jsonArray);
                           if(!modelsRetention.isEmpty()){
                               // A placeholder contract with no date is put at index 0 unless one
                               // is already there. This makes the spinner open on a prompt, and
                               // the view treats position 0 as no choice.
                               if(!modelsRetention.get(0).getPolicyContract().equals("Selecciona un contrato")){
                                   ContractsRetention retention = new ContractsRetention();
                                   retention.setPolicyContract("Selecciona un contrato");
                                   retention.setCreationDate(null);
                                   modelsRetention.add(0,retention);
                               }

                               view.showSpinner(modelsRetention);
                           }else{
                               // An empty contract list shows the advice dialog instead of the
                               // error dialog.
                               view.showError(R.string.mdl_general_advice_title, R.string.mdl_general_advice_message);
                           }
                       } catch (JSONException e) {
                           e.printStackTrace();
                           view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                       }

                   }
               }else{
                   // A null reply shows the error that asks the user to try again.
                   view.showError(R.string.mdl_general_error_title, R.string.error_try_again);
               }

            }
        });

    }

    /**
     * poliza and year are the spinners' selected texts. A non-null PDF name moves on to the
     * request screen; null shows the general error.
     */
    public void getNameContrac(String poliza, String year){
        volleyManager.getNamePdf(numDocyment, poliza, year, new OnManagerResponse<String>() {
            @Override
            public void onResponse(String response) {
                if(response != null){
                    continueDoctor(response);
                }else {
                    view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                }
            }
        });
    }

    /**
     * Builds one model per array element from CONTRATO_POLIZA and FECHA_CREACION. An element that
     * is not an object is logged and skipped, so the result can be shorter than the array.
     */
    public ArrayList<ContractsRetention> getmodelsDoctor(JSONArray jsonArray){
        ArrayList<ContractsRetention> retentionArrayList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                ContractsRetention retention = new ContractsRetention();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                retention.setPolicyContract(getString(jsonObject,"CONTRATO_POLIZA"));

                String dateString = getString(jsonObject,"FECHA_CREACION");
                Date date = DataTools.stringToDate(dateString, "yyyy-MM-dd'T'HH:mm:ss");

                retention.setCreationDate(date);

                retentionArrayList.add(retention);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return retentionArrayList;
    }

    /**
     * Returns an empty string when the key is absent or its value cannot be read, so callers never
     * get null from here.
     */
    private String getString(JSONObject jsonObject, String key) {
        if(jsonObject.has(key)) {
            try {
                return jsonObject.getString(key);
            } catch (JSONException e) {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Continuar con el solicitar
     */
    public void continueDoctor(String namePdf){
        // The PDF name and a tag naming this certificate type go to ServiceRequestVW as fragment
        // arguments under these exact keys.
        Bundle bundle = new Bundle();
        bundle.putString("namePdf", namePdf);
        bundle.putString("certiticate", "retentionCertificate");
        ServiceRequestVW requestVW = new ServiceRequestVW();
        requestVW.setArguments(bundle);
        view.navigateTo(requestVW);
    }

    @Override
    public void setTaxableYear(int taxableYear) {
        // Years run from the contract's creation year up to, but not including, the current year.
        // For example, creation year 2019 with current year 2022 gives 2019, 2020, 2021. A
        // taxableYear of 0, sent for the prompt entry, leaves only the prompt. So does any year
        // not earlier than the current one.
        Calendar calendar = Calendar.getInstance();
        int yearCurrent = calendar.get(Calendar.YEAR);
        ArrayList<String > stringArrayList = new ArrayList<>();
        if (taxableYear != 0){
            for (int i = taxableYear; i < yearCurrent; i++) {
                stringArrayList.add(String.valueOf(i));
            }
        }

        // The prompt goes in at index 0 so the view can treat position 0 as no year chosen.
        stringArrayList.add(0, "Selecciona un a\u00f1o");
        view.showSpinnerYear(stringArrayList);
    }

    /**
     * Does nothing. Navigation goes through continueDoctor(String) instead.
     */
    @Override
    public void continueDoctor() {

    }
}
