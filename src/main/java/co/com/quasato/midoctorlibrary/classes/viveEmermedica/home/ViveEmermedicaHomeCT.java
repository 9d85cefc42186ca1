/*
 * Contract between the home screen and its presenter: the view navigates and shows onboarding, and
 * the presenter offers five navigation actions, one per service, plus three onboarding fetches for
 * pediatric control, traveler assistance and odontology.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.home;

import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;

public interface ViveEmermedicaHomeCT {
     interface View {
        void navigateTo(MiDoctorFragment fragment);
        void showOnBoarding(Category category);
    }

     interface Presenter {
        void continueSpecialist();
        void continuePediatric();
        void continueAlleance();
        void continueTraveler();
        void continueDental();

        void getOnBoardingPediatricControl();
        void getOnBoardingTravelerAssistance();
        void getOnBoardingOdontology();


    }
}
