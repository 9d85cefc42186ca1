/*
 * Pairs the tax-certificate screen with its presenter. The view fills the contract and year
 * spinners, toggles the loading overlay, shows error dialogs and navigates, while the presenter
 * builds the year list.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.taxCertificate;

import co.com.quasato.midoctorlibrary.classes.autogestion.model.Contract;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import java.util.ArrayList;

/**
 * Used as a contract for implementing the mvp model for tax certificate
 */
public interface TaxCertificateCT {

    interface View {

        void showSpinner(ArrayList<Contract> list);

        void showSpinnerYear(ArrayList<String> string);

        void onResponseContracts(Object object);

        void navigateTo(MiDoctorFragment doctorFragment);

        void showLoading();

        void hideLoading();

        void showError(int errorTitle, int errorMessage);
    }

    interface Presenter {
        /**
         * Takes a four-digit year, or 0 for none.
         */
        void setTaxableYear(int creationDate);
    }
}
