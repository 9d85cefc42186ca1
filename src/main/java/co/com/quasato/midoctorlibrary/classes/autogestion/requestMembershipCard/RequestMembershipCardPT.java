/*
 * Drives the membership-card request screen. start reads the user's document number, stores it in
 * numDocument and then calls startVolley, which fetches and decrypts the contract list. Only when
 * that list is non-empty does it request beneficiaries. Both lists get a placeholder first entry
 * before they reach the view's spinners. On submit, getNameContract asks for the report name and
 * continueDoctor opens ServiceRequestVW with it. A failure at each of these stages ends in
 * view.showError.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.requestMembershipCard;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.autogestion.data.AutogestionGeneralVolley;
import co.com.quasato.midoctorlibrary.classes.autogestion.model.Contract;
import co.com.quasato.midoctorlibrary.classes.autogestion.model.TypeCertificate;
import co.com.quasato.midoctorlibrary.classes.autogestion.requestMembershipCard.data.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.autogestion.serviceRequest.ServiceRequestVW;
import co.com.quasato.midoctorlibrary.classes.autogestion.travelerLetter.model.Beneficiaries;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.security.Crypto;
import co.com.quasato.midoctorlibrary.tools.DataTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestMembershipCardPT implements RequestMembershipCardCT.Presenter {

    private Context mContext;
    private RequestMembershipCardCT.View view;
    private FirebaseManager firebaseManager;
    private AutogestionGeneralVolley volleyManager;
    private List<Beneficiaries> beneficiaries;
    /**
     * Written by start's callback and read by startVolley and getBeneficiaries, so those two must
     * run only after start has stored it.
     */
    String numDocument;

    RequestMembershipCardPT(RequestMembershipCardCT.View view, Context context) {
        this.view = view;
        this.mContext = context;
        firebaseManager = new FirebaseManager();
        volleyManager = new AutogestionGeneralVolley(mContext);
    }

    @Override
    public void start() {
        firebaseManager.getDocumentNumber(new OnFirebaseValue<String>() {
            @Override
            public void onResponse(String response) {
                numDocument = response;
                startVolley();
            }
        });
    }

    /**
     * Example: a response of [A, B] becomes [Selecciona un beneficiario, A, B], and index 0 is the
     * placeholder that the view treats as no selection. An empty list gets no placeholder and
     * shows the try-again error instead.
     */
    public void getBeneficiaries() {
        volleyManager.getBeneficiaries(numDocument, new OnManagerResponse<List<Beneficiaries>>() {
            @Override
            public void onResponse(List<Beneficiaries> response) {
                if (response != null) {
                    beneficiaries = response;
                    try {
                        for (int i = 0; i < beneficiaries.size(); i++) {
                            Log.d("TEST_BENEFICIARY", "Beneficiarios nuevo: " + beneficiaries.get(i).nombre + " " + beneficiaries.get(i).documento);
                        }
                        if (!beneficiaries.isEmpty()) {
                            // The placeholder is inserted only when the first item is not already
                            // one, so the front of the list does not get two of them.
                            if (!beneficiaries.get(0).nombre.equals("Selecciona un beneficiario")) {
                                Beneficiaries beneficiary = new Beneficiaries("Selecciona un beneficiario", "");
                                beneficiaries.add(0, beneficiary);
                            }


                            view.showSpinnerBeneficiaries(beneficiaries);
                        } else {
                            view.showError(R.string.mdl_general_error_title, R.string.mdl_error_try_again_beneficiaries);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                    }
                } else {
                    view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                }
            }
        });
    }


    /**
     * The response carries ciphertext under "data" and the key under "tag", and a missing key
     * reads as "" through getString. The plaintext from decryptSymmetricFinal is turned into bytes
     * by Crypto.decodeStringToByte, read as text in the platform default charset and parsed as a
     * JSON array of contracts.
     */
    public void startVolley() {
        volleyManager.getContracts(numDocument, new OnManagerResponse<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    String encrypted = getString(response, "data");
                    String secretKey = getString(response, "tag");
                    final String jsonResponse = MiDoctor.getInstance().decryptSymmetricFinal(encrypted, secretKey);

                    // The literal string "error" from decryptSymmetricFinal is treated as a
                    // failure and stops the flow before any parsing.
                    if (jsonResponse.equals("error")) {
                        view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                        return;
                    }

                    try {
                        JSONArray jsonArray = new JSONArray(new String(Crypto.decodeStringToByte(jsonResponse)));
                        // Obtenez la liste des contrats à partir de l'objeto JSON
                        ArrayList<Contract> contract = getmodelsDoctor(jsonArray);

                        if (!contract.isEmpty()) {
                            // Follows the same rule as for beneficiaries: a "Selecciona un
                            // contrato" entry with rmtCont 0 and no creation date goes to index 0
                            // unless one is already there.
                            if (!contract.get(0).getPolicyContract().equals("Selecciona un contrato")) {
                                Contract c = new Contract();
                                c.setPolicyContract("Selecciona un contrato");
                                c.setRmtCont(0L);
                                c.setCreationDate(null);
                                contract.add(0, c);
                            }
                            // Beneficiaries are requested only when at least one contract exists.
                            // With no contracts, the advice dialog appears and the beneficiary
                            // spinner is never filled.
                            getBeneficiaries();


                            view.showSpinner(contract);
                        } else {
                            view.showError(R.string.mdl_general_advice_title, R.string.mdl_general_advice_message);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                    }
                } else {
                    view.showError(R.string.mdl_general_error_title, R.string.error_try_again);
                }
            }
        });
    }

    @Override
    public void getNameContract(final String contract, String numDocument) {
        volleyManager.getNamePdf(numDocument, contract, TypeCertificate.REQUEST_CARD, new OnManagerResponse<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    continueDoctor(response);
                } else {
                    view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                }
            }
        });
    }


    /**
     * Returns "" both when the key is absent and when its value cannot be read as a string, so a
     * missing field reads as empty text instead of throwing.
     */
    private String getString(JSONObject json, String tag) {
        if (json.has(tag)) {
            try {
                return json.getString(tag);
            } catch (JSONException e) {
                return "";
            }
        } else {
            return "";
        }
    }


    /**
     * Turns each array element into a Contract that uses CONTRATO_POLIZA as its label and
     * FECHA_CREACION parsed with the pattern yyyy-MM-dd'T'HH:mm:ss. Elements that are not JSON
     * objects are skipped, so the result can be shorter than the array.
     */
    public ArrayList<Contract> getmodelsDoctor(JSONArray jsonArray) {
        ArrayList<Contract> contractList = new ArrayList<>();
        for (int c = 0; c < jsonArray.length(); c++) {
            try {
                Contract contract = new Contract();
                JSONObject jsonObject = jsonArray.getJSONObject(c);
                contract.setPolicyContract(getString(jsonObject, "CONTRATO_POLIZA"));

                Date creationDate = DataTools.stringToDate(getString(jsonObject, "FECHA_CREACION"), "yyyy-MM-dd'T'HH:mm:ss");
                contract.setCreationDate(creationDate);
                contractList.add(contract);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return contractList;
    }

    /**
     * The arguments Bundle carries the report name and the fixed marker "RequestCard". Code that
     * reads them must use the keys exactly as spelled here, including "certiticate".
     */
    public void continueDoctor(String namePdf) {
        Bundle bundle = new Bundle();
        bundle.putString("namePdf", namePdf);
        bundle.putString("certiticate", "RequestCard");

        ServiceRequestVW serviceRequestVW = new ServiceRequestVW();
        serviceRequestVW.setArguments(bundle);
        view.navigateTo(serviceRequestVW);
    }

}
