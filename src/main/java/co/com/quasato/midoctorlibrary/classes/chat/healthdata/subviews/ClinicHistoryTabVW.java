/*
 * Builds the clinic history tab and wires three spinners and a record list to a presenter made in
 * onCreate from the fragment arguments. onCreateView fills the type and month spinners locally,
 * hands the list and year spinner to the presenter, seeds the first type, attaches listeners that
 * forward each selection, and only then calls start. The presenter answers through showMessage,
 * changeLoadView and goTo.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.subviews;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

/**
 * Tab with the clinic history: a type selector (medical notes, diagnoses, prescriptions), year and
 * month filters and the list of records.
 */
public class ClinicHistoryTabVW extends MiDoctorFragment implements ClinicHistoryTabCT.View {
    /**
     * Created in onCreate, which runs before onCreateView, so it already exists when the view
     * wiring below calls into it.
     */
    private ClinicHistoryTabCT.Presenter mPresenter;
    /**
     * Found in onCreateView, so changeLoadView works only once the view has been inflated.
     */
    private ConstraintLayout loadView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new ClinicHistoryTabPT(this, getArguments(), getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mdl_chat_health_data_tab_clinic_history, container, false);
        loadView = v.findViewById(R.id.mdl_chat_health_data_tab_clinic_history_loadView);
        Spinner spnType = v.findViewById(R.id.mdl_chat_health_data_tab_clinic_history_spn_type);
        Spinner spnYear = v.findViewById(R.id.mdl_chat_health_data_tab_clinic_history_spn_year);
        Spinner spnMonth = v.findViewById(R.id.mdl_chat_health_data_tab_clinic_history_spn_month);
        RecyclerView rvClinicHistory = v.findViewById(R.id.mdl_chat_health_data_tab_clinic_history_rv);

        rvClinicHistory.setLayoutManager(new LinearLayoutManager(getContext()));

        // The three record types, in the order the selector shows them; the first is shown first.
        final String[] types = new String[]{
                getString(R.string.mdl_chat_health_data_tab_clinic_history_medical_note),
                getString(R.string.mdl_chat_health_data_tab_clinic_history_medical_note_diagnoses),
                getString(R.string.mdl_chat_health_data_tab_clinic_history_medical_medical_prescriptions)};
        // mdl_spinner_item shapes the closed spinner, while the dropdown rows use the platform
        // simple_spinner_dropdown_item layout.
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(getContext(), R.layout.mdl_spinner_item, types);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnType.setAdapter(typeAdapter);

        // Position 0 is the "month" placeholder, 1 to 12 the months.
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(getContext(), R.layout.mdl_spinner_item,
                getResources().getStringArray(R.array.mdl_chat_health_data_tab_clinic_history_months));
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnMonth.setAdapter(monthAdapter);

        // The presenter dereferences both adapters, so they are set before start.
        mPresenter.setAdapterPT(rvClinicHistory);
        mPresenter.setAdapterYear(spnYear);
        // Seeds the presenter with the first type, matching the spinner's default selection at
        // position 0, before any listener is attached.
        mPresenter.setType(types[0]);

        spnType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same types array the adapter was built from, so the two
                // must keep the same order.
                mPresenter.setType(types[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spnYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the raw position goes to the presenter; this view sets no adapter on the
                // year spinner itself, having handed it to setAdapterYear.
                mPresenter.setYear(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spnMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is forwarded unchanged, placeholder included, so selecting the
                // third month sends 3 and the placeholder sends 0.
                mPresenter.setMonth(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Called last, after the list, the year spinner and the initial type are in place and
        // every listener is attached.
        mPresenter.start();
        return v;
    }

    @Override
    public void showMessage(String message) {
        showToastText(message, Toast.LENGTH_LONG);
    }

    @Override
    public void changeLoadView(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
        loadView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void goTo(Fragment f) {
        // Expects the fragment to be attached, so that the inherited mListener is set.
        mListener.navigateToFragment(f);
    }
}
