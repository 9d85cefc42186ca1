/*
 * Declares the contract between the retention certificate screen and its presenter. The presenter
 * takes the chosen taxable year and the continue action. The view shows the contract and year
 * spinners, the loading state, errors and navigation.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.retentionCertificate;

import co.com.quasato.midoctorlibrary.classes.autogestion.retentionCertificate.model.ContractsRetention;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import java.util.ArrayList;

public interface RetentionCertificateCT {

    interface Presenter{

        void continueDoctor();

        void setTaxableYear(int taxableYear);
    }

    interface View{

        //Mostrar Spinner
        void showSpinner(ArrayList<ContractsRetention> contractsRetention);
        //Navegar
        void navigateTo(MiDoctorFragment companionAGFragment);
        //Mostrar error
        void showError(int title, int message);
        //Mostrar loading
        void showLoading();
        //Ocultar loading
        void hideLoading();
        //Spinner Year
        void showSpinnerYear(ArrayList<String> year);

        /**
         * Takes the raw contracts reply as an untyped Object.
         */
        void onResponseContracts(Object object);
    }

}
