/*
 * Contract between the chat list screen and its presenter. View lists the display operations the
 * presenter may ask for: messages, loading state, patient selector, unread badges, tab switching,
 * the filter dialog and the toolbar title. Presenter lists the user actions and lifecycle events
 * the view forwards to it: search text, tab clicks, patient choice, filters and tokens. The view
 * also hands the presenter its two RecyclerViews, which the presenter then drives.
 */
package co.com.quasato.midoctorlibrary.classes.chat.list;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;

import co.com.quasato.midoctorlibrary.classes.chat.list.subviews.filter.FilterVW;
import co.com.quasato.midoctorlibrary.classes.chat.model.Patient;
import co.com.quasato.midoctorlibrary.classes.chat.model.SelectableModel;
import co.com.quasato.midoctorlibrary.classes.general.base.BasePT;
import co.com.quasato.midoctorlibrary.classes.general.base.BaseVW;

import java.util.EnumMap;
import java.util.List;

public interface ListCT {

    interface View extends BaseVW {
        void showMessage(String message);

        void showLoadingView();

        void hideLoadingView();

        void hideSelectPatientsBtn();

        void showSelectPatients(List<Patient> patientList);

        void launchCall(Bundle bundle);

        void setPatientName(String name);

        /**
         * Lets the presenter ask whether the screen is currently in its resumed state.
         */
        boolean getViewState();

        void showSelectPatientsBtn();

        void updateContactsUnreadMsg(Integer unreadMessages);

        void updateDoctorsUnreadMsg(Integer unreadMessages);

        void setBtnContactsText(final int resource);

        void showBtnFilter();

        void showDialogFragment(DialogFragment dialogFragment);

        void setColorIconFilter(boolean isActive);

        void setTextToolbar(String text);

        void animateToMyContacts();

        void animateToAllDoctors();
    }

    interface Presenter extends BasePT {

        /**
         * Receives the selected patient as a string id.
         */
        void selectPatient(String patient);

        void searchStringChanged(String stringToSearch);

        String decriptMessage(String messageToDecrypt);

        void showAllDoctors();

        void showMyContacts();

        void setContactsRecyclerView(RecyclerView recyclerView);

        void setDoctorsRecyclerView(RecyclerView recyclerView);

        void showSelectPatient();

        void onResume();

        void unlockTabChange();

        /**
         * filterWasApplied tells the presenter whether the filter dialog was confirmed, not only
         * which options are selected.
         */
        void setFilters(EnumMap<FilterVW.FilterTypes, SelectableModel> filters, Boolean filterWasApplied);

        void showFilterView();

        /**
         * Passes an authorization token and a secret token through to the presenter.
         */
        void setBA(String authorizationToken, String secretToken);
    }
}
