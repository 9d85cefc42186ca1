/*
 * Pairs the dental screen's view, which navigates and shows onboarding, with its presenter, whose
 * only contract method returns to the home screen.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.emermedicaDental;

import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;

public interface DentalCT {
    public interface View {
        void navigateTo(MiDoctorFragment fragment);
        void showOnboarding(Category category);
    }

    public interface Presenter{
        public void continueHomeVive();

    }
}
