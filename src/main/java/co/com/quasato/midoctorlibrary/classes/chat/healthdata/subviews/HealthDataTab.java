/*
 * Fragment that displays a patient's health profile as the view side of HealthDataTabCT. onCreate
 * builds a HealthDataTabPT from this view, the fragment's arguments and its context. onCreateView
 * binds every widget and then calls start. The three View methods are the calls the presenter can
 * make back into the screen. setDataToView turns a HealthData object into multi-line text fields,
 * two family-disease tables sharing one header set, and a two-column vaccine table.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.subviews;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.adapters.ThreeFieldsAdapter;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.adapters.TwoFieldsAdapter;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.HealthData;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.ThreeFields;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.TwoFields;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.util.RecyclerViewMaxHeight;
import co.com.quasato.midoctorlibrary.classes.chat.model.SelectableModel;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import java.util.ArrayList;
import java.util.List;

public class HealthDataTab extends MiDoctorFragment implements HealthDataTabCT.View {
    /**
     * Created in onCreate, so it exists before onCreateView calls start.
     */
    private HealthDataTabCT.Presenter mPresenter;
    private TextView txtHeight, txtWeight, txtAllergies, txtDiagnosedDisease, txtTakingAnyMedication;
    private RecyclerViewMaxHeight rvDiseasesBefore60;
    private RecyclerViewMaxHeight rvDiseasesRelatives;
    private RecyclerViewMaxHeight rvVaccines;
    private TextView txtDietaryRestrictions, txtAlcoholConsumption, txtTobaccoConsumption,
            txtSexualActivity, txtConsumptionDrug, txtPhysicalActivity;
    private ConstraintLayout loadview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate rather than onCreateView, so it is not rebuilt each time the
        // fragment's view is recreated.
        mPresenter = new HealthDataTabPT(this, getArguments(), getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mdl_chat_health_data_tab_health_data, container,
                false);
        txtHeight = v.findViewById(R.id.mdl_chat_health_data_height);
        txtWeight = v.findViewById(R.id.mdl_chat_health_data_weight);
        txtAllergies = v.findViewById(R.id.mdl_chat_health_data_allergies);
        txtDiagnosedDisease = v.findViewById(R.id.mdl_chat_health_data_diagnosed_disease);
        txtTakingAnyMedication = v.findViewById(R.id.mdl_chat_health_data_taking_any_medication);
        rvDiseasesBefore60 = v.findViewById(R.id.mdl_chat_health_data_diseases_before_60);
        rvDiseasesRelatives = v.findViewById(R.id.mdl_chat_health_data_diseases_relatives);
        rvVaccines = v.findViewById(R.id.mdl_chat_health_data_vaccines);

        txtDietaryRestrictions = v.findViewById(R.id.mdl_chat_health_data_1_dietary);
        txtAlcoholConsumption = v.findViewById(R.id.mdl_chat_health_data_2_alcohol);
        txtTobaccoConsumption = v.findViewById(R.id.mdl_chat_health_data_3_tobacco);
        txtSexualActivity = v.findViewById(R.id.mdl_chat_health_data_4_sexual);
        txtConsumptionDrug = v.findViewById(R.id.mdl_chat_health_data_5_drug);
        txtPhysicalActivity = v.findViewById(R.id.mdl_chat_health_data_6_physical);
        loadview = v.findViewById(R.id.mdl_chat_health_data_loadview);
        // Called last, so every field above is bound before the presenter can call back into
        // setDataToView or setVisibilityLoadview.
        mPresenter.start();
        return v;
    }

    @Override
    public void showMessage(String message) {
        showToastText(message, Toast.LENGTH_LONG);
    }

    @Override
    public void setVisibilityLoadview(int visibilityLoadview) {
        loadview.setVisibility(visibilityLoadview);
    }

    @Override
    public void setDataToView(HealthData response) {
        // "%s" formats any value, numbers included, and turns null into the text "null" rather
        // than throwing.
        txtHeight.setText(String.format("%s", response.getHeight()));
        txtWeight.setText(String.format("%s", response.getWeight()));
        txtAllergies.setText(listToString(response.getAllergies()));
        txtDiagnosedDisease.setText(listToString(response.getCIE10()));

        // Same joining as listToString, inlined for medicines: one "- name " line per item,
        // separated by newlines, with no trailing newline.
        String cadena = "";
        for (int i = 0; i < response.getMedicines().size(); i++) {
            String item = String.format("- %s ", response.getMedicines().get(i).getName());

            if (i == 0) {
                cadena = String.format("%s", item);
            } else {
                cadena = String.format("%s\n%s", cadena, item);
            }
        }
        txtTakingAnyMedication.setText(cadena);


        // Each table gets its own LinearLayoutManager, because a layout manager can be attached to
        // only one RecyclerView at a time.
        rvDiseasesBefore60.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rvDiseasesBefore60.setLayoutManager(llm);

        // These three headers are shared by both family-disease tables.
        List<String> headers = new ArrayList<>();
        headers.add(getString(R.string.mdl_chat_health_data_tab_clinic_history_what_disease));
        headers.add(getString(R.string.mdl_chat_health_data_tab_clinic_history_who_suffered_this_disease));
        headers.add(getString(R.string.mdl_chat_health_data_tab_clinic_history_at_what_age_did_he_suffer));

        List<ThreeFields> items = new ArrayList<>();
        for (int i = 0; i < response.getOldFamilyInfo().size(); i++) {
            ThreeFields item = new ThreeFields();
            // Each entry's CIE10 list collapses into one multi-line cell through listToString.
            item.setItem1(listToString(response.getOldFamilyInfo().get(i).getCIE10()));
            item.setItem2(response.getOldFamilyInfo().get(i).getMember().getName());
            item.setItem3(String.format("%s", response.getOldFamilyInfo().get(i).getAge()));

            items.add(item);
        }
        ThreeFieldsAdapter adapter = new ThreeFieldsAdapter(items, headers, getContext());
        rvDiseasesBefore60.setAdapter(adapter);


        rvDiseasesRelatives.setHasFixedSize(true);
        LinearLayoutManager llm2 = new LinearLayoutManager(getContext());
        rvDiseasesRelatives.setLayoutManager(llm2);
        // A new list instead of clearing the one handed to the first adapter.
        items = new ArrayList<>();
        for (int i = 0; i < response.getActualFamilyInfo().size(); i++) {
            ThreeFields item = new ThreeFields();
            item.setItem1(listToString(response.getActualFamilyInfo().get(i).getCIE10()));
            item.setItem2(response.getActualFamilyInfo().get(i).getMember().getName());
            item.setItem3(String.format("%s", response.getActualFamilyInfo().get(i).getAge()));

            items.add(item);
        }
        adapter = new ThreeFieldsAdapter(items, headers, getContext());
        rvDiseasesRelatives.setAdapter(adapter);


        // Headers switch to two columns for the vaccine table: vaccine name and year of
        // application.
        headers = new ArrayList<>();
        headers.add(getString(R.string.mdl_chat_health_data_tab_health_data_vaccines1));
        headers.add(getString(R.string.mdl_chat_health_data_tab_clinic_history_year_of_application));

        rvVaccines.setHasFixedSize(true);
        LinearLayoutManager llm3 = new LinearLayoutManager(getContext());
        rvVaccines.setLayoutManager(llm3);

        List<TwoFields> items2 = new ArrayList<>();

        // Each vaccine becomes a TwoFields row, and the year goes through "%s", so a numeric year
        // still becomes text.
        for (int i = 0; i < response.getVaccines().size(); i++) {
            TwoFields item = new TwoFields();
            item.setItem1(response.getVaccines().get(i).getVaccine().getName());
            item.setItem2(String.format("%s", response.getVaccines().get(i).getYear()));

            items2.add(item);
        }

        TwoFieldsAdapter adapter2 = new TwoFieldsAdapter(items2, headers, getContext());
        rvVaccines.setAdapter(adapter2);

        txtDietaryRestrictions.setText(listToString(response.getDietaryRestrictions()));
        // Single-choice answers show their name directly, while multi-choice lists go through
        // listToString.
        txtAlcoholConsumption.setText(response.getAlcoholConsume().getName());
        txtTobaccoConsumption.setText(response.getTabbacoConsume().getName());
        txtSexualActivity.setText(response.getSexualActivity().getName());
        txtConsumptionDrug.setText(listToString(response.getDrugsConsume()));
        txtPhysicalActivity.setText(response.getPhysicalActivity().getName());
    }

    /**
     * Joins list elements into lines of the form "- name ". For example, names A and B give "- A
     * \n- B ", and an empty list gives "". Every element must be a SelectableModel or the cast
     * throws ClassCastException, and a null list throws on size().
     */
    private String listToString(List<?> list) {
        String cadena = "";
        for (int i = 0; i < list.size(); i++) {
            String item = String.format("- %s ", ((SelectableModel) list.get(i)).getName());

            if (i == 0) {
                cadena = String.format("%s", item);
            } else {
                cadena = String.format("%s\n%s", cadena, item);
            }
        }
        return cadena;
    }
}
