/*
 * Binds medications to recommendation cards showing each one's name, quantity and observation. A
 * null list shows no rows, and setList replaces the list without notifying the RecyclerView.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.Medication;

import java.util.List;

public class MedicalRecommendationMedicineAdapter extends RecyclerView.Adapter<MedicalRecommendationMedicineAdapter.MedicalRecommendationMedicineViewHolder> {

    private Context context;
    private List<Medication> medications;

    @Override
    public MedicalRecommendationMedicineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mdl_chat_health_data_medical_recommendation_cardrv, parent,false);
        return new MedicalRecommendationMedicineViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MedicalRecommendationMedicineViewHolder holder, int position) {
        // Formatting with "%s" turns any value into text and a null into the word "null", whereas
        // the observation is set as returned.
        holder.medicine.setText(String.format("%s", medications.get(position).getName()));
        // Quantity goes through the same conversion, whatever type getQuantity returns, so setText
        // always receives a string.
        holder.quantity.setText(String.format("%s", medications.get(position).getQuantity()));
        holder.observation.setText(medications.get(position).getObservation());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before data arrives.
        return medications != null ? medications.size() : 0;
    }

    public MedicalRecommendationMedicineAdapter(Context context, List<Medication> medications) {
        this.context = context;
        this.medications = medications;
    }

    /**
     * Replaces the reference only; the caller must notify the adapter to redraw.
     */
    public void setList(List<Medication> medications) {
        this.medications = medications;
    }

    public static class MedicalRecommendationMedicineViewHolder extends RecyclerView.ViewHolder{
        private TextView medicine;
        private TextView quantity;
        private TextView observation;

        /**
         * The three views are looked up by id once per holder and reused on every bind.
         */
        public MedicalRecommendationMedicineViewHolder(View itemView) {
            super(itemView);
            medicine = itemView.findViewById(R.id.mdl_chat_health_data_medical_recommendation_card_medicine);
            quantity = itemView.findViewById(R.id.mdl_health_data_medical_recommendation_card_quantity);
            observation = itemView.findViewById(R.id.mdl_health_data_medical_recommendation_card_observation);
        }
    }
}
