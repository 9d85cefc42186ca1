/*
 * Declares the two sides of the beneficiary screen. The presenter drives the View by calling the
 * methods below, and the View forwards user actions to the Presenter.
 */
package co.com.quasato.midoctorlibrary.classes.chat.beneficiary;

import android.support.v7.widget.RecyclerView;

import co.com.quasato.midoctorlibrary.classes.common.models.AppointmentMessageModel;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;
import co.com.quasato.midoctorlibrary.classes.general.base.BaseVW;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;

/**
 * Contract between the beneficiary list screen and its presenter.
 */
public interface BeneficiaryCT {

    /**
     * The operations the presenter can call on the screen, in addition to those inherited from
     * BaseVW.
     */
    interface View extends BaseVW
    {
        void showToast(String message, int length);
        void showMessageError();
        void setAdapter(RecyclerView.Adapter adapter);
        void navigateTo(MiDoctorFragment fragment);
        void setEnable();
        void showOnBoarding(Category category);
        void showAppointmentDialog(AppointmentMessageModel data);
        void finishActivity();
        void showLoading();
        void hideLoading();
    }

    /**
     * Entry points the screen calls. start() is meant to be called first.
     */
    interface Presenter
    {
        void start();
        void continueAction(boolean isPediatricControl);
        void startOnBoarding();
    }

}
