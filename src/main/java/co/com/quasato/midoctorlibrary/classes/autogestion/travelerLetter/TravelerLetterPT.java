/*
 * Drives the traveler letter flow in two steps. start asks the FirebaseManager for the document
 * number, gives it to the view, then requests the beneficiaries for that document and either fills
 * the spinner or shows an error. Later the view calls getNameContract with the selected
 * beneficiaries. A non-null PDF name opens a ServiceRequestVW fragment that carries the name in
 * its arguments. Each failure path hides the loading indicator before it shows a message dialog.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.travelerLetter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.autogestion.data.AutogestionGeneralVolley;
import co.com.quasato.midoctorlibrary.classes.autogestion.serviceRequest.ServiceRequestVW;
import co.com.quasato.midoctorlibrary.classes.autogestion.affiliateCertificate.data.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.autogestion.travelerLetter.model.Beneficiaries;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;

import java.util.List;

public class TravelerLetterPT implements TravelerLetterCT.Presenter {

    private Context mContext;
    private AutogestionGeneralVolley volleyManager;
    private TravelerLetterCT.View view;
    private FirebaseManager firebaseManager;
    private List<Beneficiaries> beneficiaries;

    TravelerLetterPT(TravelerLetterCT.View view, Context context) {
        this.view = view;
        this.mContext = context;
        volleyManager = new AutogestionGeneralVolley(mContext);
        firebaseManager = new FirebaseManager();
    }

    @Override
    public void start() {
        getBeneficiary();
    }

    /*Method to get the information to populate the options on the spinner*/
    private void getBeneficiary() {
        firebaseManager.getDocumentNumber(new OnFirebaseValue<String>() {
            @Override
            public void onResponse(String response) {
                // The view keeps this number for the later PDF request; a null response reaches
                // both the view and the beneficiary request unchanged.
                view.setNumDocument(response);
                startVolley(response);
            }
        });
    }

    public void startVolley(String docPatient) {
        volleyManager.getBeneficiaries(docPatient, new OnManagerResponse<List<Beneficiaries>>() {
            @Override
            public void onResponse(List<Beneficiaries> response) {
                // A null list means the request failed and an empty list means there are no
                // beneficiaries, so each case gets its own message.
                if (response != null) {
                    beneficiaries = response;

                    for (int i = 0; i < beneficiaries.size(); i++) {
                        Log.d("TEST_BENEFICIARY", "Beneficiarios nuevo: " + beneficiaries.get(i).nombre + " " + beneficiaries.get(i).documento);

                    }
                    if (!beneficiaries.isEmpty()) {
                        // No showLoading(false) here, because the view's showSpinnerBeneficiaries
                        // hides the indicator itself.
                        view.showSpinnerBeneficiaries(beneficiaries);
                    } else {
                        view.showLoading(false);
                        view.showMessage(R.string.mdl_general_error_title, R.string.mdl_error_try_again_beneficiaries);
                    }
                } else {
                    view.showLoading(false);
                    view.showMessage(R.string.mdl_general_error_title, R.string.error_get_beneficiaries);

                }
            }
        });
    }

    @Override
    public void getNameContract(String document, List<Beneficiaries> beneficiaries) {
        volleyManager.getNamePdfTravelerLetter(document, beneficiaries, new OnManagerResponse<String>() {
            @Override
            public void onResponse(String response) {
                // On success the loading indicator stays visible until navigation replaces the
                // screen.
                if (response != null) {
                    continueToDownloadPDF(response);
                } else {
                    view.showLoading(false);
                    view.showMessage(R.string.mdl_general_error_title, R.string.error_try_again);
                }
            }
        });
    }

    public void continueToDownloadPDF(String nombre) {
        Bundle args = new Bundle();
        // These argument keys, including the spelling "certiticate", must match the keys the
        // receiving fragment reads.
        args.putString("namePdf", nombre);
        args.putString("certiticate", "TravelerLetter");
        ServiceRequestVW serviceRequestVW = new ServiceRequestVW();
        serviceRequestVW.setArguments(args);
        view.navigateTo(serviceRequestVW);
    }
}
