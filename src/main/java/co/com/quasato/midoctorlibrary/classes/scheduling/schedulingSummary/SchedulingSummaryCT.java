package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingSummary;

import co.com.quasato.midoctorlibrary.classes.general.base.BasePT;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.Appointment;

import java.util.List;

/**
 * Clase Contract de resumen de agendamiento (SchedulingSummaryCT)
 */
public interface SchedulingSummaryCT {

    /**
     * Vista del resumen de agendamiento (View)
     */
    interface View {
        /**
         * Fed by the presenter with the reason list; an empty or null list leaves the spinner
         * unchanged.
         */
        void loadScheduleReasons(List<String> reasons);

        /**
         * Called only after the server reply has no "code" field, which the presenter treats as
         * success.
         */
        void getResultAppointment();

        /**
         * Receives a string resource id, not text; the view resolves it with getString.
         */
        void showMessageError(int msg);

        void showProgressBar();
        void hideProgressBar();
    }

    /**
     * Presentador del resumen de agendamiento (Presenter)
     */
    interface Presenter extends BasePT {
        /**
         * Shows the progress bar first and always hides it again on both the response and the
         * error path.
         */
        void createAppointment(Appointment appointment);

        void createRescheduling(Appointment appointment);
    }
}
