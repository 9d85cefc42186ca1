/*
 * Contracts for the suggested-doctor screen. The View side shows data, toggles controls and passes
 * navigation bundles onward. The Presenter fetches the suggestions, fills an adapter and turns
 * user taps into call or chat requests on the View.
 */
package co.com.quasato.midoctorlibrary.classes.chat.suggestedoctor;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import co.com.quasato.midoctorlibrary.classes.chat.model.Doctor;
import co.com.quasato.midoctorlibrary.classes.general.base.BaseVW;

public interface SuggesteDoctorCT {

    interface View extends BaseVW {
        void setPhotoDoctor(Uri uri);
        void setFullNameDoctor(String fullNameDoctor);
        void setSpecialityDoctor(String specialtyDoctor);
        void setVisibilityVIPDoctor(int visibility);
        void setVisibilityScheduleAppointment(int visibility);
        void setAvailabilityDoctor(Doctor.Availability availability);

        void launchCall(Bundle args);
        /**
         * Passing true disables the actions and false enables them again, since the implementation
         * inverts the flag.
         */
        void disableActions(boolean enable);
        void showToast(String message, int duration);
        void showMessage(String message);
        void startChatDoctor(Bundle args);
        void goBakToChat();
        void showLoadingView();
        void hideLoadingView();
    }

    interface Presenter {
        void start();
        void setDoctorAdapter(RecyclerView doctorRecyclerView);
        void getSuggestedDoctor(String token);
        void callAgainDoctor();
        void startChatDoctor();
    }
}
