/*
 * Contract between the traveler letter screen and its presenter. The presenter loads the patient's
 * beneficiaries and requests a PDF name. The view stores the document number, shows the list, the
 * loading state and errors, and opens the next fragment.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.travelerLetter;

import co.com.quasato.midoctorlibrary.classes.autogestion.travelerLetter.model.Beneficiaries;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import java.util.List;

public interface TravelerLetterCT {

    interface View {

        void navigateTo(MiDoctorFragment miDoctorFragment);

        void showLoading(Boolean loading);

        void showMessage(int title, int messsage);

        void showAlertBeneficiaries();

        void showSpinnerBeneficiaries(List<Beneficiaries> benificiries);
        void setNumDocument(String document);

    }

    interface Presenter {
        void start();

        /**
         * Takes the document number the view stored earlier through setNumDocument, together with
         * the beneficiaries the user selected.
         */
        void getNameContract(String documentNumber, List<Beneficiaries> beneficiaries);

    }
}
