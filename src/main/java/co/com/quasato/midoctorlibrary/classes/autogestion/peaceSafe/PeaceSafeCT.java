/*
 * Defines how the contract-selection screen and its presenter talk: the view shows a contract
 * list, errors, loading state and navigation, while the presenter interface declares no methods.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.peaceSafe;

import co.com.quasato.midoctorlibrary.classes.autogestion.model.Contract;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import java.util.ArrayList;

public interface PeaceSafeCT {
    interface View {

        void showSpinner(ArrayList<Contract> contracts);

        void navigateTo(MiDoctorFragment fragment);

        void showError(int title, int message);

        void showLoading();

        void hideLoading();
    }

    interface Presenter {

    }

}
