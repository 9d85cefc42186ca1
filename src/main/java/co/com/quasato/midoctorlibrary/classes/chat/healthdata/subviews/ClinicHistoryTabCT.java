/*
 * Contract pairing a clinic-history tab's view, which shows messages, toggles a loading view and
 * opens fragments, with a presenter that takes month, year and type filters, searches and fills a
 * list and a year spinner.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.subviews;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

public interface ClinicHistoryTabCT {

    interface View
    {
        void showMessage(String message);

        void changeLoadView(boolean visible);

        void goTo(Fragment f);
    }

    interface  Presenter
    {
        void setMonth(int month);

        void start();

        void setYear(int year);

        void search();

        void setAdapterPT(RecyclerView recyclerView);

        void setAdapterYear(Spinner spn_filterByYear);

        void setType(String type);
    }
}
