/*
 * Contract between the account status screen and its presenter: the presenter loads the document
 * and contracts, while the view shows loading, errors or the document, or navigates onward.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.accountStatus;

import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

public interface AccountStatusCT {


    interface Presenter {
        /**
         * Carga el documento del usuario y consulta sus contratos
         */
        void start();

        void getNameAccountStatus(String document);
    }


    interface View {

        void navigateTo(MiDoctorFragment mifragment);

        void showLoading(Boolean isvisible);

        void showMessageError(int titleRes, int messageRes);

        void showTextUserDocument(String numberDocument);


    }
}
