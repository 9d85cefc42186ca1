/*
 * Decides whether the signed-in user may request an account status PDF and drives the view through
 * that flow. start reads the document number from Firebase, stores it in userDocument, then
 * fetches contracts, decrypts them and classifies the user; only an account holder gets the
 * document shown. getNameAccountStatus later asks for the PDF name and navigates to the download
 * screen with it in the arguments. The error branches shown here report through
 * view.showMessageError.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.accountStatus;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.autogestion.data.AutogestionGeneralVolley;
import co.com.quasato.midoctorlibrary.classes.autogestion.serviceRequest.ServiceRequestVW;
import co.com.quasato.midoctorlibrary.classes.autogestion.taxCertificate.data.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.security.Crypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * clase que contiene la logica del fragmento
 */
public class AccountStatusPT implements AccountStatusCT.Presenter {

    /**
     * Set in the Firebase callback of start and read by startVolley right after, so startVolley
     * must not run before that callback.
     */
    String userDocument;
    AccountType accountType;
    private Context mContext;
    private FirebaseManager firebaseManager;
    private AutogestionGeneralVolley volleyManager;
    private AccountStatusCT.View view;


    AccountStatusPT(AccountStatusCT.View view, Context context) {
        this.view = view;
        this.mContext = context;
        this.firebaseManager = new FirebaseManager();
        this.volleyManager = new AutogestionGeneralVolley(mContext);
    }

    @Override
    public void start() {
        firebaseManager.getDocumentNumber(new OnFirebaseValue<String>() {
            @Override
            public void onResponse(String data) {
                userDocument = data;
                // Contracts are fetched only after the document arrives, since the request needs
                // it.
                startVolley();
            }
        });
    }

    private void startVolley() {

        volleyManager.getContracts(userDocument, new OnManagerResponse<JSONObject>() {
            @Override
            public void onResponse(JSONObject data) {
                if (data != null) {
                    // The encrypted payload and its tag arrive as the "data" and "tag" fields; a
                    // missing field becomes "" via getString.
                    String messageSecurity = getString(data, "data");
                    String messageTag = getString(data, "tag");
                    String textDecrypt = MiDoctor.getInstance().decryptSymmetricFinal(messageSecurity, messageTag);
                    // Decryption signals failure with the literal "error" instead of throwing.
                    if (textDecrypt.equals("error")) {
                        view.showMessageError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                    } else {
                        try {
                            // The decrypted text is itself encoded; decoding it to bytes and
                            // building a String with the default charset gives the JSON array of
                            // contracts.
                            byte[] decryptArray = Crypto.decodeStringToByte(textDecrypt);
                            String arrayString = new String(decryptArray);
                            JSONArray jsonArray = new JSONArray(arrayString);
                            Log.d("CONTRACT: ", "CONTRACT" + jsonArray.length());

                            accountType = getUserType(jsonArray);
                            // EMPTY and BENEFICIARY both end in a dialog, which closes the screen
                            // when dismissed; only ACCOUNT_HOLDER shows the document and hides the
                            // loader.
                            switch (accountType) {
                                case EMPTY:
                                    view.showMessageError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                                    break;
                                case BENEFICIARY:
                                    view.showMessageError(R.string.mdl_general_advice_title, R.string.mdl_general_advice_message);
                                    break;
                                case ACCOUNT_HOLDER:
                                    view.showTextUserDocument(userDocument);
                                    break;
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            view.showMessageError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                        }
                    }
                } else {
                    // A null response is reported with the try-again message, unlike decryption or
                    // parse failures.
                    view.showMessageError(R.string.mdl_general_error_title, R.string.error_try_again);
                }
            }
        });
    }

    @Override
    public void getNameAccountStatus(String document) {
        volleyManager.getAccountStatusPdf(document, new OnManagerResponse<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    continueToDownloadPDF(response);
                } else {
                    view.showLoading(false);
                    view.showMessageError(R.string.mdl_general_error_title, R.string.error_try_again);
                }
            }
        });
    }

    public void continueToDownloadPDF(String nameComplete) {
        ServiceRequestVW mServiceRequestVW = new ServiceRequestVW();
        Bundle mBundle = new Bundle();
        // Keys are spelled as shown, including "certiticate"; any reader of these arguments must
        // use the same strings.
        mBundle.putString("namePdf", nameComplete);
        mBundle.putString("certiticate", "AccountStatus");
        mServiceRequestVW.setArguments(mBundle);
        view.navigateTo(mServiceRequestVW);
    }

    //////////////////////////////////Private Methods ////////////////////////////////
    private String getString(JSONObject json, String key) {
        // Returns "" both for a missing key and when getString throws, so callers never get null.
        if (json.has(key)) {
            try {
                return json.getString(key);
            } catch (JSONException e) {
                return "";
            }
        }
        return "";
    }

    public AccountType getUserType(JSONArray jsonArray) {
        AccountType message = AccountType.EMPTY;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Matches by substring, so an ESTADO_TIPO such as "T" or "TB" makes the user a
                // holder at once and ends the loop.
                if (getString(jsonObject, "ESTADO_TIPO").contains("T")) {
                    return AccountType.ACCOUNT_HOLDER;
                }else if (getString(jsonObject, "ESTADO_TIPO").contains("B")) {
                    // Each non-holder entry overwrites message, so the last entry decides: [B, X]
                    // gives EMPTY, [X, B] gives BENEFICIARY, and an empty array stays EMPTY.
                    message = AccountType.BENEFICIARY;
                }else {
                    message = AccountType.EMPTY;
                }
            }
        } catch (JSONException e) {
            // A non-object entry stops the scan and returns whatever message held at that point.
            e.printStackTrace();
        }
        return message;
    }
}
