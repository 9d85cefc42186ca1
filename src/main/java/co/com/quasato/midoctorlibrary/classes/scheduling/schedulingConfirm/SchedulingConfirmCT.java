/*
 * Contract that pairs the confirmation view, which shows the final appointment message, with a
 * presenter that fetches that message by agreement id and speciality code.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingConfirm;

import co.com.quasato.midoctorlibrary.classes.common.models.AppointmentMessageModel;
import co.com.quasato.midoctorlibrary.classes.general.base.BasePT;

public interface SchedulingConfirmCT {

    interface View{
        void loadFinalMessage(AppointmentMessageModel appointmentMessageModel);
    }

    interface Presenter extends BasePT {
        void getAppointmentFinalMessage(String idAgreement, String specialityCode);
    }
}
