/*
 * Declares the contract between the benefit list screen and its presenter: the view receives the
 * parsed list twice and an error signal, while Presenter declares no methods.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.benefit;

import co.com.quasato.midoctorlibrary.classes.viveEmermedica.benefit.model.BenefitList;

import java.util.ArrayList;

public interface BenefitCT {

    // VIEW

    interface View {
        void setAdapterDoctors(ArrayList<BenefitList> benefitLists);

        void setAdapterBenefitsSize(ArrayList<BenefitList> benefitLists);

        void showErrorMessage();
    }

    // PRESENTER

    interface Presenter {

    }

}
