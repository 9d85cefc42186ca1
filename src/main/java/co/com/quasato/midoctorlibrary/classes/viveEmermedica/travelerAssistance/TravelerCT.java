/*
 * Contract for the traveler-assistance screen: the presenter moves on to the home screen, while
 * the view performs fragment navigation and shows an onboarding Category.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.travelerAssistance;

import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;

public interface TravelerCT {
    interface Presenter{
        void continueHomeVive();
    }

    interface View{
        void navigateTo(MiDoctorFragment fragment);
        void showOnboarding(final Category category);
    }
}
