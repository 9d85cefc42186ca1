package co.com.quasato.midoctorlibrary.classes.chat.healthdata.subviews;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.adapters.MedicalRecommendationMedicineAdapter;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.MedicalPrescription;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows one prescription; setData must be called before onCreateView, since setDataToView
 * dereferences medicalPrescription.
 */
public class MedicalRecommendationVW extends MiDoctorFragment {

    /**
     * ConstraintLayout de la recomendación medica
     */
    private ConstraintLayout loadView;
    /**
     * TextView con la fecha de creación de la receta
     */
    private TextView creationDate;
    /**
     * TextView con el nombre del medico
     */
    private TextView nameDoctor;
    /**
     * TextView que indica el numero de tarjeta profesional del medico
     */
    private TextView cardDoctor;
    /**
     * TextView con el nombre del paciente
     */
    private TextView namePatient;
    /**
     * TextView con el ID del paciente
     */
    private TextView idPatient;
    /**
     * RecyclerView donde se desplegarán todas las medicinas
     */
    private RecyclerView rvMedicine;
    /**
     * Nombre del usuario a mostrar
     */
    private String nameUser;
    /**
     * Prescripcion medica
     */
    private MedicalPrescription medicalPrescription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate and toolbar title come before the argument read; a null arguments Bundle throws
        // at getArguments().getString.
        View view = inflater.inflate(R.layout.mdl_chat_health_data_medical_recommendation, container, false);

        this.mListener.setToolbarTitle(this.getString(R.string.mdl_chat_health_data_medical_recommendation_title));

        // Read but never displayed; the patient name shown comes from the prescription itself.
        this.nameUser = this.getArguments().getString("USER_NAME");

        //Inicializar componentes
        this.loadView = view.findViewById(R.id.mdl_chat_health_data_medical_recommendation_loadView);
        this.loadView.setVisibility(View.VISIBLE);

        this.creationDate = view.findViewById(R.id.mdl_chat_health_data_medical_recommendation_creation_date);
        this.nameDoctor = view.findViewById(R.id.mdl_chat_health_data_medical_recommendation_nameDoctor);
        this.cardDoctor = view.findViewById(R.id.mdl_chat_health_data_medical_recommendation_cardDoctor);
        this.namePatient = view.findViewById(R.id.mdl_chat_health_data_medical_recommendation_namePatient);
        this.idPatient = view.findViewById(R.id.mdl_chat_health_data_medical_recommendation_idPatient);
        this.rvMedicine = view.findViewById(R.id.mdl_chat_health_data_medical_recommendation_medicines);

        if (this.medicalPrescription != null) {
            this.setDataToView();
        }

        return view;
    }

    /**
     * Inicia los datos a los componentes de la vista
     */
    private void setDataToView() {
        //Seteo de datos
        this.creationDate.setText((new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())).format(this.medicalPrescription.getDate()));
        this.namePatient.setText(this.medicalPrescription.getNamePatient());
        this.idPatient.setText(this.medicalPrescription.getDocumentNumber());
        this.nameDoctor.setText(this.medicalPrescription.getDoctorFullName());
        this.cardDoctor.setText(this.medicalPrescription.getProfessionalCard());

        //Inicalizado del recycler view
        this.rvMedicine.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this.getContext());
        this.rvMedicine.setLayoutManager(llm);

        // Seteo del adaptador del recycler
        MedicalRecommendationMedicineAdapter ma = new MedicalRecommendationMedicineAdapter(this.getContext(),
                this.medicalPrescription.getMedications());
        this.rvMedicine.setAdapter(ma);

        // The loader is hidden last, so it stays up if any setter above throws.
        this.loadView.setVisibility(View.GONE);
    }

    /**
     * Setea los datos al fragment
     */
    public void setData(MedicalPrescription medicalPrescription) {
        // Stores the reference only; the view reads it when onCreateView runs.
        this.medicalPrescription = medicalPrescription;
    }

}
