/*
 * Contract between the scheduling screen and its presenter: the presenter looks up a patient's
 * name and photo by id and hands each result back through the matching View setter.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling;

public interface SchedulingControllerCT {

    interface Presenter {

        void getPatientName(String idPatient);

        void getPatientPhoto(String idPatient);
    }

    interface View {

        int getItem(int i);

        void nextPage();

        void previousPage();

        void finishActivity();

        void setNamePatient(String namePatient);

        void setPhotoPatient(String profilePicUrl);

        void showProgressBar();

        void hideProgressBar();

        void showView();

        void hideView();
    }
}
