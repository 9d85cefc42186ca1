/*
 * Fragment that shows a single medical note. setData has to be called before the view is created,
 * because onCreateView fills the widgets only when a note is already stored; otherwise the loader
 * stays visible. setDataToView formats the date, lists the CIE10 names through ListAdapter, and
 * shows the private note only when the current user is the note's doctor and the note is
 * non-empty. The patient name comes from the USER_NAME argument.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.subviews;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.adapters.ListAdapter;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.MedicalNotes;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.util.ListViewWrapContent;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MedicalNoteVW extends MiDoctorFragment {

    /**
     * Vista de carga de la nota medica
     */
    private ConstraintLayout loadView;
    /**
     * TextView de la fecha de la nota medica
     */
    private TextView date;
    /**
     * TextView del Nombre del medico
     */
    private TextView doctorName;
    /**
     * TextView del nombre paciente
     */
    private TextView patientName;
    /**
     * TextView de la condicion actual del usuario
     */
    private TextView currentCondition;
    /**
     * TextView de las notas medicas
     */
    private TextView notes;
    /**
     * Listview del diagnóstico CIE10
     */
    private ListViewWrapContent diagnosisCie10;

    /**
     * Label and text of the private note; their visibility always changes together.
     */
    private TextView txtPrivateNotes, txtTextPrivateNotes;
    /**
     * Nombre de usuario
     */
    private String nameUser;
    /**
     * Modelo de notas medicas
     */
    private MedicalNotes medicalNotes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.mdl_chat_health_data_medical_note, container, false);
        // getArguments() must not be null here; USER_NAME is shown as the patient name.
        this.nameUser = this.getArguments().getString("USER_NAME");

        this.mListener.setToolbarTitle(this.getString(R.string.mdl_chat_health_data_medical_note_title));

        this.loadView = view.findViewById(R.id.mdl_chat_health_data_medical_note_loadView);
        // The loader stays visible until setDataToView hides it, so it never goes away if no note
        // was set.
        this.loadView.setVisibility(View.VISIBLE);

        this.date = view.findViewById(R.id.mdl_chat_health_data_medical_note_date);
        this.doctorName = view.findViewById(R.id.mdl_chat_health_data_medical_note_doctorName);
        this.patientName = view.findViewById(R.id.mdl_chat_health_data_medical_note_patientName);
        this.currentCondition = view.findViewById(R.id.mdl_chat_health_data_medical_note_currentCondition);
        this.notes = view.findViewById(R.id.mdl_chat_health_data_medical_note_notes);
        this.diagnosisCie10 = view.findViewById(R.id.mdl_chat_health_data_medical_note_diagnosisCie10);

        this.txtPrivateNotes = view.findViewById(R.id.mdl_chat_health_data_medical_note_private_notes);
        this.txtTextPrivateNotes = view.findViewById(R.id.mdl_chat_health_data_medical_txtTextPrivateNotes);

        // setDataToView is called only from here, so a setData call after the view exists does not
        // update the widgets.
        if (this.medicalNotes != null) {
            this.setDataToView();
        }

        return view;
    }

    private void setVisibilityPrivateNote(int visibility) {
        this.txtTextPrivateNotes.setVisibility(visibility);
        this.txtPrivateNotes.setVisibility(visibility);
    }

    /**
     * Llena los datos de las notas medicas a los componentes
     */
    private void setDataToView() {
        //Set date
        this.date.setText((new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())).format(this.medicalNotes.getDate()));
        this.doctorName.setText(this.medicalNotes.getDoctorFullName());
        this.patientName.setText(this.nameUser);
        this.currentCondition.setText(this.medicalNotes.getPatientCondition());
        this.notes.setText(this.medicalNotes.getPublicNote());
        // Only the names are listed, in the same order as the note's CIE10 list.
        List<String> diagnosis = new ArrayList<>();
        for (int i = 0; i < this.medicalNotes.getCIE10().size(); i++) {
            diagnosis.add(this.medicalNotes.getCIE10().get(i).getName());
        }
        ListAdapter listAdapter = new ListAdapter(this.getContext(), diagnosis);
        this.diagnosisCie10.setAdapter(listAdapter);
        // The private note starts hidden and is shown only when every condition below holds.
        this.setVisibilityPrivateNote(View.GONE);
        // getDoctorId() must not be null. For example, when the doctor id equals MiDoctor's user
        // id and the private note is non-empty, the note is shown; a null or empty note keeps it
        // hidden.
        if (this.medicalNotes.getDoctorId().equals(MiDoctor.getInstance().getUserID())
                && this.medicalNotes.getPrivateNote() != null && !this.medicalNotes.getPrivateNote().equals(""))
        {
            this.setVisibilityPrivateNote(View.VISIBLE);
            this.txtPrivateNotes.setText(this.medicalNotes.getPrivateNote());
        }
        // The loader is hidden only after every field has been filled.
        this.loadView.setVisibility(View.GONE);
    }

    /**
     * Setea los datos
     */
    public void setData(MedicalNotes medicalNotes) {
        // The note is only stored here and is shown on the next onCreateView.
        this.medicalNotes = medicalNotes;
    }

}
