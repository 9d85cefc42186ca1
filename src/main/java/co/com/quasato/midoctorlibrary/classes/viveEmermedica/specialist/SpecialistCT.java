/*
 * Contract for the specialist search screen: the view shows the city and specialty spinners,
 * onboarding and errors, and the presenter turns spinner positions into specialties and the doctor
 * list.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.specialist;

import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;

import java.util.ArrayList;

public interface SpecialistCT {
    interface View {
        void navigateTo (MiDoctorFragment fragment);
        void showSpinnerSpecialty(ArrayList<String> specialty);
        void showSpinner(ArrayList<String> sortListCities);
        void showOnboarding(Category category);
        void showError(int messageId);
    }
    interface Presenter {
        void continueDoctor(int cityPosition, int specialistPosition);
        void getSpeciality(int cityPosition);
    }
}
