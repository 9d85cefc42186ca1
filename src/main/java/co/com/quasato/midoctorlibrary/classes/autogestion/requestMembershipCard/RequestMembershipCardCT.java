/*
 * Defines the contract between the membership-card screen and its presenter. The presenter loads
 * contracts and beneficiaries and pushes them to the view's two spinners. It also drives the
 * loading and error states and supplies the fragment to navigate to once the card request
 * succeeds.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.requestMembershipCard;

import co.com.quasato.midoctorlibrary.classes.autogestion.model.Contract;
import co.com.quasato.midoctorlibrary.classes.autogestion.travelerLetter.model.Beneficiaries;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import java.util.ArrayList;
import java.util.List;

public interface RequestMembershipCardCT {

    interface View {
        /**
         * Metodo que carga el spinner
         */
        void showSpinner(ArrayList<Contract> arrayContract);

        void navigateTo(MiDoctorFragment fragment);

        void showError(int title, int description);

        void showLoading();

        void hideLoading();

        void showSpinnerBeneficiaries(List<Beneficiaries> beneficiaries);
    }

    interface Presenter {
        void start();

        /**
         * In the shown caller, the first argument is the selected contract's label and the second
         * is the selected beneficiary's document, not the signed-in user's.
         */
        void getNameContract(String functionality, String numDocument);

    }
}
