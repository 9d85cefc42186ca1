/*
 * Fragment for the chat list screen, with a doctors tab and a contacts tab, each shown in its own
 * RecyclerView. It forwards user input to a ListPT presenter: search text, tab clicks, the filter
 * button and patient choice. It also carries out the UI changes that presenter asks for through
 * ListCT.View. The presenter is built in onCreate. onCreateView binds the views, gives the
 * presenter both lists and then starts it. onResume and onPause toggle the toolbar bell and a
 * resumed flag that the presenter can read back. The filter dialog and the patient selector report
 * their results to this fragment, and it passes them on to the presenter.
 */
package co.com.quasato.midoctorlibrary.classes.chat.list;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.chat.list.subviews.SelectPatientVW;
import co.com.quasato.midoctorlibrary.classes.chat.list.subviews.filter.FilterVW;
import co.com.quasato.midoctorlibrary.classes.chat.list.subviews.filter.OnFiltersListener;
import co.com.quasato.midoctorlibrary.classes.chat.model.Patient;
import co.com.quasato.midoctorlibrary.classes.chat.model.SelectableModel;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import java.util.EnumMap;
import java.util.List;

public class ListVW extends MiDoctorFragment implements ListCT.View, OnFiltersListener {
    /**
     * Bundle key under which the current user id is saved across state restoration.
     */
    static final String ID_PATIENT = "id_patient";

    private static String tag = ListVW.class.getSimpleName();
    private ListPT presenter;
    /**
     * Reference to this fragment, used as the target when a dialog is shown.
     */
    private ListVW self = this;
    /**
     * Application context, captured in onCreateView. It is used for layout managers, colors and
     * strings, so it must not be used before the view exists.
     */
    private Context context;
    private RecyclerView recyclerDoctors;
    private RecyclerView recyclerContacts;
    private SearchView searchView;
    private Button btnAllDoctors;
    private Button btnMyContacts;
    private Button btnSelectPatient;
    private View loadingView;
    private TextView contactsUnreadMsg;
    private TextView doctorUnreadMsg;
    private MenuItem bellItem;
    private RelativeLayout rvBoxSearch;
    private ImageButton btnFilter;
    /**
     * True between onCreateView or onResume and the next onPause. getViewState exposes it to the
     * presenter.
     */
    private boolean mIsResumed = false;
    private ImageView arrow_select_pat;
    private TextView text_Search;


    /**
     * Shared by the select-patient button and its arrow icon, so tapping either one opens the
     * patient selector.
     */
    private View.OnClickListener selectPatientListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.showSelectPatient();
        }
    };


    /**
     * Both callbacks behave the same way. An empty query shows the search hint label and a
     * non-empty one hides it, and the text is always sent to the presenter. Returning true marks
     * the event as handled, so SearchView does not run its default action.
     */
    SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            Log.i(tag, "onQueryTextSubmit: ");
            // For example, clearing the field to "" makes text_Search visible again.
            if (query.isEmpty()){
                text_Search.setVisibility(View.VISIBLE);
            }else{
                text_Search.setVisibility(View.GONE);
            }
                presenter.searchStringChanged(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            Log.i(tag, "onQueryTextChange: ");
            if (newText.isEmpty()){
                text_Search.setVisibility(View.VISIBLE);
            }else{
                text_Search.setVisibility(View.GONE);
            }
            presenter.searchStringChanged(newText);
            return true;
        }
    };

    private View.OnClickListener myContactsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            presenter.showMyContacts();
        }
    };

    private View.OnClickListener doctorsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            presenter.showAllDoctors();
        }
    };

    private View.OnClickListener onFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            presenter.showFilterView();
        }
    };


    /**
     * Stores the current user id from the MiDoctor singleton, not a patient id, under ID_PATIENT.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ID_PATIENT, MiDoctor.getInstance().getUserID());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter receives the fragment arguments and the host activity. The host must be an
        // AppCompatActivity for the cast to succeed.
        if (getArguments() != null)
            this.presenter = new ListPT(this, getArguments(), (AppCompatActivity) getActivity());
        // On recreation, the stored id is read back and logged.
        if(savedInstanceState!=null){
            String idPatient = savedInstanceState.getString(ID_PATIENT);
            Log.i("onCreateGetBundle", savedInstanceState.getString(ID_PATIENT));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every view reference must be bound before any listener or presenter call below can use
        // it.
        this.context = getActivity().getApplicationContext();
        View rootView = inflater.inflate(R.layout.mdl_chat_list_vw, container, false);
        rvBoxSearch = rootView.findViewById(R.id.mdl_chat_list_box_search);
        btnSelectPatient = rootView.findViewById(R.id.mdl_chat_list_btn_selectpatient);
        btnAllDoctors = rootView.findViewById(R.id.mdl_chat_list_btn_doctors);
        btnMyContacts = rootView.findViewById(R.id.mdl_chat_list_btn_mycontacts);
        recyclerDoctors = rootView.findViewById(R.id.mdl_chat_list_recyclerdoctors);
        recyclerContacts = rootView.findViewById(R.id.mdl_chat_list_recyclercontacts);
        loadingView = rootView.findViewById(R.id.mdl_chat_list_loadingview);
        contactsUnreadMsg = rootView.findViewById(R.id.mdl_chat_list_unreadcount_contacts);
        doctorUnreadMsg = rootView.findViewById(R.id.mdl_chat_list_unreadcount_doctor);
        searchView = rootView.findViewById(R.id.mdl_chat_list_searchview);
        text_Search = rootView.findViewById(R.id.mdl_list_text_search);
        arrow_select_pat=rootView.findViewById(R.id.mdl_list_arrow_select_pat);
        btnFilter = rootView.findViewById(R.id.mdl_chat_list_btn_filter);

        btnSelectPatient.setOnClickListener(selectPatientListener);
        arrow_select_pat.setOnClickListener(selectPatientListener);

        btnAllDoctors.setOnClickListener(doctorsClickListener);
        btnMyContacts.setOnClickListener(myContactsClickListener);
        btnFilter.setOnClickListener(onFilterClickListener);

        // Both lists use a vertical LinearLayoutManager with fixed size set.
        recyclerDoctors.setHasFixedSize(true);
        LinearLayoutManager layoutManagerDoctors = new LinearLayoutManager(context);
        recyclerDoctors.setLayoutManager(layoutManagerDoctors);

        recyclerContacts.setHasFixedSize(true);
        LinearLayoutManager layoutManagerContacts = new LinearLayoutManager(context);
        recyclerContacts.setLayoutManager(layoutManagerContacts);

        // The recyclers are handed to the presenter before presenter.start, so start can fill
        // them.
        presenter.setDoctorsRecyclerView(recyclerDoctors);
        presenter.setContactsRecyclerView(recyclerContacts);
        // Contacts is the tab shown first. The doctors list stays hidden until animateToAllDoctors
        // is called.
        recyclerDoctors.setVisibility(View.GONE);

        // Badges, the patient selector and the filter button start hidden. The presenter reveals
        // them through the matching show and update methods.
        contactsUnreadMsg.setVisibility(View.GONE);
        doctorUnreadMsg.setVisibility(View.GONE);
        btnSelectPatient.setVisibility(View.GONE);
        arrow_select_pat.setVisibility(View.GONE);
        btnFilter.setVisibility(View.GONE);

        searchView.setOnQueryTextListener(onQueryTextListener);

        // Tapping anywhere on the search box expands the SearchView, not only its icon.
        rvBoxSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.onActionViewExpanded();
            }
        });

        // The toolbar title is set before the presenter starts. setTextToolbar can later append a
        // suffix to it.
        mListener.setToolbarTitle(getString(R.string.mdl_list_chat));
        mIsResumed = true;
        presenter.start();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }



    @Override
    public void onResume() {
        super.onResume();
        // Shows the notification bell only while this screen is in front. onPause hides it again.
        mListener.setVisibleBell(true);
        mIsResumed = true;
        // The presenter is notified after mIsResumed is set, so getViewState already returns true
        // during that call.
        presenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mListener.setVisibleBell(false);
        mIsResumed = false;
    }

    @Override
    public void showDialogFragment(DialogFragment dialogFragment) {
        // Request code 100 makes this fragment the dialog's target. A filter dialog reports back
        // through onSetFilters.
        dialogFragment.setTargetFragment(self, 100);
        dialogFragment.show(getFragmentManager(), "filterVW");
    }

    @Override
    public boolean getViewState() {
        return mIsResumed;
    }

    @Override
    public void showMessage(String message) {
        showToastText(message, Toast.LENGTH_LONG);
    }

    @Override
    public void launchCall(Bundle bundle) {
        // Calls need a host that provides mListener. Without one, the request is logged and
        // dropped.
        if (mListener == null) {
            Log.e(tag, "launchCall: CHATVW MOST BE ON MIDOCTORACTIVITY");
            return;
        }
        this.mListener.launchCalling(bundle);
    }

    @Override
    public void setColorIconFilter(boolean isActive) {
        // An active filter tints the icon green with rgb(126, 211, 33). Inactive uses color 0,
        // which is fully transparent, so the icon shows untinted.
        if (isActive)
            this.btnFilter.setColorFilter(Color.rgb(126, 211, 33));
        else
            this.btnFilter.setColorFilter(0);
    }

    @Override
    public void setTextToolbar(String text) {
        // The suffix is appended with no separator. With text "X", the title becomes the list-chat
        // string followed directly by "X".
        this.mListener.setToolbarTitle(String.format("%s%s", getString(R.string.mdl_list_chat), text));
    }

    @Override
    public void navigateToFragment(Fragment fragment) {
        this.mListener.navigateToFragment(fragment);
    }


    @Override
    public void showLoadingView() {
        this.loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoadingView() { this.loadingView.setVisibility(View.GONE); }

    /**
     * Opens a SelectPatientVW dialog with the given patients. The dialog gets this fragment so it
     * can report the choice back through patientSelected or selectPatient.
     */
    @Override
    public void showSelectPatients(List<Patient> patientList) {
        SelectPatientVW selectPatientVW = new SelectPatientVW();
        selectPatientVW.setPatients(patientList);
        selectPatientVW.setListVW(this);
        selectPatientVW.show(getFragmentManager(),"selectPatient");
    }

    @Override
    public void showSelectPatientsBtn() {
        this.btnSelectPatient.setVisibility(View.VISIBLE);
        this.arrow_select_pat.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSelectPatientsBtn() {
        this.btnSelectPatient.setVisibility(View.GONE);
        this.arrow_select_pat.setVisibility(View.GONE);
    }

    public void patientSelected(Patient patient) {
        this.presenter.selectPatient(patient);
    }

    @Override
    public void setPatientName(String patientName) {
        // Button label is the localized patient prefix, a space, and the name.
        this.btnSelectPatient.setText(String.format("%s %s", context.getString(R.string.mdl_list_patient), patientName));
    }

    /**
     * Shows contacts and hides doctors. The selected tab gets a transparent background and the
     * primary text color, while the other tab gets the normal tab background and the unselected
     * text color.
     */
    @Override
    public void animateToMyContacts() {

        this.recyclerContacts.setVisibility(View.VISIBLE);
        this.recyclerDoctors.setVisibility(View.GONE);
        btnMyContacts.setBackgroundColor(Color.TRANSPARENT);
        btnAllDoctors.setBackgroundColor(ContextCompat.getColor(context, R.color.mdl_list_tab_normal));
        btnMyContacts.setTextColor(ContextCompat.getColor(context, R.color.mdl_colorPrimary));
        btnAllDoctors.setTextColor(ContextCompat.getColor(context, R.color.mdl_tab_text_unselected));

        // Tells the presenter the switch is finished, so another tab change can be accepted.
        // animateToAllDoctors does the same.
        this.presenter.unlockTabChange();
    }

    @Override
    public void animateToAllDoctors() {
        this.recyclerContacts.setVisibility(View.GONE);
        this.recyclerDoctors.setVisibility(View.VISIBLE);
        btnMyContacts.setBackgroundColor(ContextCompat.getColor(context, R.color.mdl_list_tab_normal));
        btnAllDoctors.setBackgroundColor(Color.TRANSPARENT);
        btnMyContacts.setTextColor(ContextCompat.getColor(context, R.color.mdl_tab_text_unselected));
        btnAllDoctors.setTextColor(ContextCompat.getColor(context, R.color.mdl_colorPrimary));

        this.presenter.unlockTabChange();
    }

    @Override
    public void updateContactsUnreadMsg(Integer unreadMessages) {
        // A count of 3 shows the badge with text "3". Zero or a negative value hides the badge.
        if (unreadMessages > 0) {
            this.contactsUnreadMsg.setText(String.format("%d", unreadMessages));
            this.contactsUnreadMsg.setVisibility(View.VISIBLE);
        } else {
            this.contactsUnreadMsg.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateDoctorsUnreadMsg(Integer unreadMessages) {
        // Same rule as the contacts badge: only a positive count is shown.
        if (unreadMessages > 0) {
            this.doctorUnreadMsg.setText(String.format("%d", unreadMessages));
            this.doctorUnreadMsg.setVisibility(View.VISIBLE);
        } else {
            this.doctorUnreadMsg.setVisibility(View.GONE);
        }
    }

    @Override
    public void setBtnContactsText(int resource) {
        // Takes a string resource id, not literal text.
        this.btnMyContacts.setText(resource);
    }

    @Override
    public void showBtnFilter() {
        this.btnFilter.setVisibility(View.VISIBLE);
    }

    /**
     * Called by the filter dialog. It passes the selected filter per FilterTypes entry, and
     * whether the filter was applied, straight to the presenter.
     */
    @Override
    public void onSetFilters(EnumMap<FilterVW.FilterTypes, SelectableModel> filters, Boolean filterWasApplied) {
        this.presenter.setFilters(filters, filterWasApplied);
    }

    /**
     * Entry point for choosing a patient by id, for example from the patient selector dialog.
     */
    public void selectPatient(String patientId) {
        this.presenter.selectPatient(patientId);
    }

    public void setBA(String authorizationToken, String secretToken) {
        this.presenter.setBA(authorizationToken, secretToken);
    }
}
