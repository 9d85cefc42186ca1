/*
 * Shows a full-screen dialog that lists the patients to choose from and hands the chosen patient
 * to the list screen. The caller must supply the patients and the ListVW through the setters
 * before showing it. A tap on a row reaches onContactSelected by index, which reports that patient
 * and closes the dialog. If the dialog goes away without a tap, onDetach reports the first patient
 * instead.
 */
package co.com.quasato.midoctorlibrary.classes.chat.list.subviews;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.list.ListVW;
import co.com.quasato.midoctorlibrary.classes.chat.list.util.AutofitRecyclerView;
import co.com.quasato.midoctorlibrary.classes.chat.list.util.OnContactSelectedListener;
import co.com.quasato.midoctorlibrary.classes.chat.model.Patient;

import java.util.List;

public class SelectPatientVW extends DialogFragment implements OnContactSelectedListener {

    AutofitRecyclerView recyclerView;
    private List<Patient> patients;
    private ListVW listVW;
    /**
     * Set once a row is tapped, so onDetach does not report a second patient.
     */
    private boolean patientSeleted = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Recreated by the system, the dialog has no patients and closes; the list screen asks
        // again.
        if (patients == null) {
            dismiss();
            return null;
        }
        View v = inflater.inflate(R.layout.mdl_chat_list_selectpatient_vw, container, false);

        recyclerView = v.findViewById(R.id.mdl_chat_list_patientselect_recycler);

        // The dialog itself is the adapter's listener, so row taps come back to onContactSelected.
        SelectPatientAdapter adapter = new SelectPatientAdapter(patients, this, getActivity());
        recyclerView.setAdapter(adapter);
        getDialog().setTitle("SELECT PATIENT");
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null){
            // MATCH_PARENT on both sides stretches the dialog window over the whole screen; it is
            // applied in onStart, once the dialog and its window exist.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onDetach() {
        // Leaving without a choice reports the first patient, so the list must not be empty here;
        // a rotation, or a recreated dialog, reports none.
        if (!patientSeleted && patients != null && !getActivity().isChangingConfigurations()) {
            Patient patient = patients.get(0);
            listVW.patientSelected(patient);
        }
        super.onDetach();
    }

    @Override
    public void onContactSelected(Integer selectedIndex) {
        patientSeleted = true;
        // The index is a position in this same list, because the adapter was given the same list
        // object.
        Patient patient = patients.get(selectedIndex);
        listVW.patientSelected(patient);
        dismiss();
    }

    public List<Patient> getPatients() {
        return patients;
    }

    public void setPatients(List<Patient> patients) {
        this.patients = patients;
    }

    public ListVW getListVW() {
        return listVW;
    }

    public void setListVW(ListVW listVW) {
        this.listVW = listVW;
    }
}
