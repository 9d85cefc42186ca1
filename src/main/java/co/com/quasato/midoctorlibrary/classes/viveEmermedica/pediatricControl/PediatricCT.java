/*
 * Contract between the pediatric-control fragment and its presenter: the view navigates and shows
 * onboarding, and the presenter moves on to the Vive home screen.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.pediatricControl;

import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;

public interface PediatricCT {
    interface View {
        void navigateTo (MiDoctorFragment fragment);
        void showOnboarding(Category category);
    }

    interface Presenter {
        void continueHomeVive();
    }
}
