/*
 * Contract between the scheduling-dates screen and its presenter. The presenter fetches the
 * available days and each day's time slots, then pushes them back through the View methods.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates;

import co.com.quasato.midoctorlibrary.classes.general.base.BasePT;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.model.SchedulingDatesModel;

import java.util.ArrayList;

/**
 * This Interface the connection between MVP,
 * contain the contract for View and Presenter
 */
public interface SchedulingDatesCT {

    interface View {
        void setListAdapter(ArrayList<SchedulingDatesModel> listDates);

        void setMainDate(ArrayList<String> listDates);

        void showAlertDialog(String message);

        void setScheduleSelected(String range, String startSchedule, String finishSchedule);
    }

    interface Presenter extends BasePT {
        void getAvailableDates(String codeCity, String idGreement);

        /**
         * dateSelected must be in the "MMMM / dd / yyyy" form shown on screen, because the
         * presenter parses it back to yyyyMMdd.
         */
        void getListOfDates(String codeCity, String dateSelected, String idGreement);
    }
}
