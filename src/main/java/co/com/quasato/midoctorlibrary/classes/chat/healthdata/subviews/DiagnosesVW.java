/*
 * Fragment that shows one clinical record by inflating the clinic-history layout, binding its text
 * fields and four wrap-content lists, and filling them from a Diagnoses object. The record must be
 * handed in through setData before the view is created, because onCreateView renders it only if it
 * is already set. The patient name comes separately, from the USER_NAME argument. The loading
 * overlay is shown at creation and hidden only at the end of setDataToView, so without a record it
 * stays visible.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.subviews;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.adapters.ListAdapter;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.Diagnoses;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.util.ListViewWrapContent;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DiagnosesVW extends MiDoctorFragment {
    /**
     * Record to render; it stays null until setData is called, and a later setData does not redraw
     * a view that already exists.
     */
    private Diagnoses diagnoses;
    private String nameUser;
    private TextView date;
    private TextView nameDoctor;
    private TextView namePatient;
    private TextView currentCondition;
    private TextView physicalExam;
    private TextView notes;
    private TextView dose;
    private ListViewWrapContent diagnosisCie10;
    private ListViewWrapContent orderedExams;
    private ListViewWrapContent proceduresPerformed;
    private ListViewWrapContent orderedMedications;

    private ConstraintLayout loadView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.mdl_chat_health_data_clinic_history,
                container, false);

        // getArguments() returns null when no bundle was set, so the fragment must be created with
        // arguments; a missing key leaves the name null.
        this.nameUser = this.getArguments().getString("USER_NAME");
        mListener.setToolbarTitle(getString(R.string.mdl_health_data_clinic_history_title));


        loadView = rootView.findViewById(R.id.mdl_chat_health_data_clinic_history_loadView);
        // Shown first so the screen reads as loading until setDataToView hides it.
        loadView.setVisibility(View.VISIBLE);

        date =  rootView.findViewById(R.id.mdl_chat_health_data_clinic_history_date);
        nameDoctor =  rootView.findViewById(R.id.mdl_chat_health_data_clinic_history_nameDoctor);
        namePatient =  rootView.findViewById(R.id.mdl_chat_health_data_clinic_history_namePatient);
        currentCondition =  rootView.findViewById(R.id.mdl_chat_health_data_clinic_history_currentCondition);
        physicalExam =  rootView.findViewById(R.id.mdl_chat_health_data_clinic_history_physicalExam);
        notes =  rootView.findViewById(R.id.mdl_chat_health_data_clinic_history_notes);
        dose =  rootView.findViewById(R.id.mdl_chat_health_data_clinic_history_dose);
        diagnosisCie10 = rootView.findViewById(R.id.mdl_chat_health_data_clinic_history_diagnosisCie10);
        orderedExams =  rootView.findViewById(R.id.mdl_chat_health_data_clinic_history_orderedExams);
        proceduresPerformed = rootView.findViewById(R.id.mdl_chat_health_data_clinic_history_proceduresPerformed);
        orderedMedications = rootView.findViewById(R.id.mdl_chat_health_data_clinic_history_orderedMedications);

        // Rendering is skipped when setData was not called first, and nothing in this class
        // renders later.
        if (diagnoses != null) {
            setDataToView();
        }

        return rootView;
    }

    /**
     * Copies the scalar fields straight into the text views, then turns each of the four lists
     * into a list of names for a ListAdapter.
     */
    private void setDataToView() {
        date.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(diagnoses.getDate()));
        nameDoctor.setText(diagnoses.getDoctorFullName());
        namePatient.setText(nameUser);
        currentCondition.setText(diagnoses.getCondition());
        physicalExam.setText(diagnoses.getPhysicals());
        notes.setText(diagnoses.getComents());
        dose.setText(diagnoses.getDosis());

        List<String> items = new ArrayList<>();
        // A null list counts as size 0 and gives an empty adapter instead of a
        // NullPointerException; the same guard repeats for exams, procedures and medications.
        int size = diagnoses.getCie10() != null ? diagnoses.getCie10().size() : 0;

        for (int i = 0; i < size; i++) {
            items.add(diagnoses.getCie10().get(i).getName());
        }

        ListAdapter adapter = new ListAdapter(getContext(), items);
        diagnosisCie10.setAdapter(adapter);

        // Each section gets a new list instead of clearing the one already handed to the previous
        // adapter.
        items = new ArrayList<>();
        size = diagnoses.getExaminations() != null ? diagnoses.getExaminations().size() : 0;
        for (int i = 0; i < size; i++) {
            items.add(diagnoses.getExaminations().get(i).getName());
        }

        adapter = new ListAdapter(getContext(), items);
        orderedExams.setAdapter(adapter);

        items = new ArrayList<>();
        size = diagnoses.getCups() != null ? diagnoses.getCups().size() : 0;
        for (int i = 0; i < size; i++) {
            items.add(diagnoses.getCups().get(i).getName());
        }

        adapter = new ListAdapter(getContext(), items);
        proceduresPerformed.setAdapter(adapter);

        items = new ArrayList<>();
        size = diagnoses.getDrugs() != null ? diagnoses.getDrugs().size() : 0;
        for (int i = 0; i < size; i++) {
            items.add(diagnoses.getDrugs().get(i).getName());
        }

        adapter = new ListAdapter(getContext(), items);
        orderedMedications.setAdapter(adapter);

        // Hidden only after all four adapters are set, so the lists appear together.
        loadView.setVisibility(View.GONE);
    }


    /**
     * Must be called before the fragment's view is created for the record to appear.
     */
    public void setData(Diagnoses diagnoses){
        this.diagnoses = diagnoses;
    }
}
