/*
 * Loads the data for the affiliate-certificate screen and turns the user's choice into a
 * certificate request. start first fetches the user's document number, then startVolley fetches
 * and decrypts the contract list; only when that list is non-empty does it fetch the
 * beneficiaries, and both lists reach the view with a placeholder entry at the front. numDocument
 * is the state these steps share, so both lookups run after the document-number callback sets it.
 * When the view calls getNameContract, the returned PDF name becomes the arguments of a
 * ServiceRequestVW that the view navigates to.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.affiliateCertificate;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.autogestion.affiliateCertificate.data.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.autogestion.data.AutogestionGeneralVolley;
import co.com.quasato.midoctorlibrary.classes.autogestion.model.Contract;
import co.com.quasato.midoctorlibrary.classes.autogestion.model.TypeCertificate;
import co.com.quasato.midoctorlibrary.classes.autogestion.serviceRequest.ServiceRequestVW;
import co.com.quasato.midoctorlibrary.classes.autogestion.travelerLetter.model.Beneficiaries;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.security.Crypto;
import co.com.quasato.midoctorlibrary.tools.DataTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AffiliateCertificatePT implements AffiliateCertificateCT.Presenter {

    private AffiliateCertificateCT.View view;
    private FirebaseManager firebaseManager;
    /**
     * Null until the document-number callback in start runs; both the contract and the beneficiary
     * lookups send it.
     */
    String numDocument;
    private AutogestionGeneralVolley volleyManager;
    private Context mContext;
    /**
     * Holds the last list received, including the placeholder inserted at index 0.
     */
    private List<Beneficiaries> beneficiaries;

    AffiliateCertificatePT(AffiliateCertificateCT.View view, Context context){
        this.view = view;
        this.mContext = context;
        firebaseManager = new FirebaseManager();
        volleyManager = new AutogestionGeneralVolley(mContext);
    }

    @Override
    public void start() {
        // The contract lookup is started from inside this callback, so it never runs before
        // numDocument is set.
        firebaseManager.getDocumentNumber(new OnFirebaseValue<String>() {
            @Override
            public void onResponse(String result) {
                numDocument = result;
                startVolley();
            }
        });
    }

    public void startVolley() {
        volleyManager.getContracts(numDocument, new OnManagerResponse<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                if (result != null) {
                    // A missing data or tag field becomes "" through getString, so such a response
                    // still goes to decryption rather than failing here.
                    String encryptedData = getString(result, "data");
                    String tag = getString(result, "tag");
                    String decryptedData = MiDoctor.getInstance().decryptSymmetricFinal(
                            encryptedData,
                            tag
                    );
                    // The literal "error" is the text this code treats as a failed decryption, and
                    // it is reported as a general error.
                    if (decryptedData.equals("error")) {
                        view.showError(
                                R.string.mdl_general_error_title,
                                R.string.mdl_general_error
                        );
                    } else {
                        try {
                            // The decrypted text is turned into bytes and read back as a String in
                            // the platform default charset, which must hold a JSON array.
                            String data = new String(Crypto.decodeStringToByte(decryptedData));
                            JSONArray response = new JSONArray(data);
                            ArrayList<Contract> models = getModelsDoctor(response);

                            if (!models.isEmpty()) {
                                // Placeholder entry shown first in the spinner
                                if (!models.get(0).getPolicyContract().equals("Selecciona un contrato")) {
                                    // The placeholder has rmtCont 0 and no creation date. Example:
                                    // contracts A and B from the server give the spinner
                                    // [placeholder, A, B], so position 0 is never a real contract
                                    // unless the server's first entry already has the placeholder
                                    // text.
                                    Contract contractDefault = new Contract();
                                    contractDefault.setPolicyContract("Selecciona un contrato");
                                    contractDefault.setRmtCont(0L);
                                    contractDefault.setCreationDate(null);
                                    models.add(0, contractDefault);
                                }
                                // Beneficiaries are requested only after a non-empty contract
                                // list, so an empty list stops the flow at the advice dialog with
                                // no beneficiary spinner.
                                getBeneficiaries();
                                view.showSpinner(models);

                            } else {
                                view.showError(
                                        R.string.mdl_general_advice_title,
                                        R.string.mdl_general_advice_message
                                );
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            view.showError(
                                    R.string.mdl_general_error_title,
                                    R.string.mdl_general_error
                            );
                        }
                    }
                } else {
                    view.showError(
                            R.string.mdl_general_error_title,
                            R.string.error_try_again
                    );
                }
            }
        });
    }

    /**
     * Fetches the beneficiaries for numDocument and hands them to the view with a placeholder in
     * front; an empty or null result and any exception in handling become an error dialog.
     */
    public void getBeneficiaries() {
        volleyManager.getBeneficiaries(numDocument, new OnManagerResponse<List<Beneficiaries>>() {
            @Override
            public void onResponse(List<Beneficiaries> result) {
                if (result != null) {
                    // The broad catch below also turns runtime failures in this block into the
                    // general error, for example a null nombre on the first entry.
                    try {
                        beneficiaries = result;
                        for (int i = 0; i < beneficiaries.size(); i++){
                            Log.d("TEST_BENEFICIARY", "Beneficiarios nuevo: " + beneficiaries.get(i).nombre + " " + beneficiaries.get(i).documento);
                        }

                        if (!beneficiaries.isEmpty()) {
                            if (!beneficiaries.get(0).nombre.equals("Selecciona un beneficiario")) {
                                Beneficiaries beneficiariesDefault = new Beneficiaries("Selecciona un beneficiario", "");

                                // The placeholder, with an empty document, goes into the list the
                                // volley manager returned, which is also the list kept in the
                                // field.
                                beneficiaries.add(0, beneficiariesDefault);
                            }

                            view.showSpinnerBeneficiaries(beneficiaries);

                        } else {
                            // An empty beneficiary list is treated as an error with its own
                            // message, not shown as a list holding only the placeholder.
                            view.showError(R.string.mdl_general_error_title,
                                    R.string.mdl_error_try_again_beneficiaries);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        view.showError(
                                R.string.mdl_general_error_title, R.string.mdl_general_error
                        );
                    }
                } else {
                    view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                }
            }
        });
    }

    @Override
    public void getNameContract(String selectedItemContractPoliza, String documentNumber) {
        volleyManager.getNamePdf(documentNumber, selectedItemContractPoliza,
                TypeCertificate.AFFILIATE_CERTIFICATE, new OnManagerResponse<String>() {
                    @Override
                    public void onResponse(String result) {
                        if (result != null) {
                            continueDoctor(result);
                        } else {
                            view.showError(
                                    R.string.mdl_general_error_title, R.string.mdl_general_error);
                        }
                    }
                });
    }

    /**
     * Returns the value for key, or "" when the key is absent or getString throws, so callers
     * never get null or an exception from it.
     */
    private String getString(JSONObject jsonObject, String key) {
        if (jsonObject.has(key)) {
            try {
                return jsonObject.getString(key);
            } catch (JSONException exception) {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Builds one Contract per JSON object with its policy contract and a creation date parsed with
     * the pattern yyyy-MM-dd'T'HH:mm:ss; an element that is not a JSON object is logged and
     * skipped while the loop continues.
     */
    public ArrayList<Contract> getModelsDoctor(JSONArray jsonArray) {
        ArrayList<Contract> contracts = new ArrayList<>();

        for (int index = 0; index < jsonArray.length(); index++) {
            try {
                Contract drAux = new Contract();

                JSONObject jsonObject = jsonArray.getJSONObject(index);

                drAux.setPolicyContract(getString(jsonObject, "CONTRATO_POLIZA"));

                drAux.setCreationDate(DataTools.stringToDate(
                        getString(jsonObject, "FECHA_CREACION"),
                        "yyyy-MM-dd'T'HH:mm:ss")
                );

                contracts.add(drAux);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return contracts;
    }

    /**
     * Passes the PDF name and the certificate kind to ServiceRequestVW as its fragment arguments,
     * then asks the view to navigate there.
     */
    public void continueDoctor(String namePdf) {
        Bundle arguments = new Bundle();
        arguments.putString("namePdf", namePdf);
        arguments.putString("certiticate", "AffiliateCertificate");

        ServiceRequestVW fragmentRequest = new ServiceRequestVW();
        fragmentRequest.setArguments(arguments);
        view.navigateTo(fragmentRequest);
    }
}
