/*
 * Defines how the affiliate-certificate presenter and its screen talk: the presenter starts the
 * lookups and requests a certificate for a chosen contract and document, while the view fills two
 * spinners, toggles loading, shows errors by string resource ids and navigates.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.affiliateCertificate;

import co.com.quasato.midoctorlibrary.classes.autogestion.model.Contract;
import co.com.quasato.midoctorlibrary.classes.autogestion.travelerLetter.model.Beneficiaries;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import java.util.ArrayList;
import java.util.List;

public interface AffiliateCertificateCT {

    interface Presenter{

        void start();

        void getNameContract(String selectedItemContractPoliza, String selectedItemNumDocument);
    }

    interface View{

        void showSpinner(ArrayList<Contract> contracts);

        void navigateTo(MiDoctorFragment fragment);

        void showLoading();
        void hideLoading();

        void showError(int title, int message);

        void showSpinnerBeneficiaries(List<Beneficiaries> beneficiaries);
    }
}
