/*
 * Binds a list of patients to rows that show a name, a relation label and a rounded photo, and
 * sends row taps to a selection listener as positions. The adapter keeps the list it was given and
 * reads it at every bind and count. It measures the photo view once, on the first bind, to size
 * the rounding for every row's image. Photos load through Picasso, with the user icon as both
 * placeholder and fallback.
 */
package co.com.quasato.midoctorlibrary.classes.chat.list.subviews;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.list.util.OnContactSelectedListener;
import co.com.quasato.midoctorlibrary.classes.chat.model.Patient;
import co.com.quasato.midoctorlibrary.classes.general.RoundCornerTransform;

import com.squareup.picasso.Picasso;

import java.util.List;

public class SelectPatientAdapter extends RecyclerView.Adapter<SelectPatientAdapter.PatientViewHolder> {

    /**
     * Held by reference and not copied, so changes to it show only after the adapter is notified.
     */
    List<Patient> patients;
    OnContactSelectedListener selectedListener;
    private Context mContext;
    /**
     * Null until the first bind measures the photo view, then cached for every later row.
     */
    private Integer photoMeasureSize;

    public SelectPatientAdapter(List<Patient> patients, OnContactSelectedListener onContactSelectedListener, Context context) {
        this.patients = patients;
        this.selectedListener = onContactSelectedListener;
        mContext = context;
    }

    @Override
    public PatientViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with the parent for layout params but not attached, because the RecyclerView
        // attaches rows itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mdl_chat_list_selectpatient_patient, viewGroup, false);
        PatientViewHolder viewHolder = new PatientViewHolder(v, selectedListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(PatientViewHolder patientViewHolder, int i) {
        Patient patient = patients.get(i);
        patientViewHolder.txtName.setText(patient.getFullName());
        // A relation other than these five leaves txtPerfil as the layout or an earlier bind set
        // it, since a recycled holder keeps its text.
        switch (patient.getRelation()) {
            case MY_PERFIL:
                patientViewHolder.txtPerfil.setText(mContext.getString(R.string.mdl_chat_select_perfil_my_perfil));
                break;
            case ESPOSO:
                patientViewHolder.txtPerfil.setText(mContext.getString(R.string.mdl_chat_select_perfil_husband));
                break;
            case ESPOSA:
                patientViewHolder.txtPerfil.setText(mContext.getString(R.string.mdl_chat_select_perfil_wife));
                break;
            case HIJA:
                patientViewHolder.txtPerfil.setText(mContext.getString(R.string.mdl_chat_select_perfil_daughter));
                break;
            case HIJO:
                patientViewHolder.txtPerfil.setText(mContext.getString(R.string.mdl_chat_select_perfil_son));
                break;
        }

        if(photoMeasureSize == null){
            // The view is measured with a width of at most 64 px and a free height. The measured
            // height, doubled, becomes the first argument to RoundCornerTransform for all rows;
            // for example, a height of 40 gives 80.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.AT_MOST);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            patientViewHolder.imgPhoto.measure(widthSpec, heightSpec);
            photoMeasureSize = patientViewHolder.imgPhoto.getMeasuredHeight()*2;
            Log.i("SelectPatientAdapter", "onBindViewHolder: "+photoMeasureSize);
        }

        // Without a photo no load starts; any pending load is cancelled and the placeholder shown.
        if (patient.getPhoto() != null){
            // fit() resizes the image to the view's measured bounds, waiting for layout if needed,
            // before the corner transform runs.
            Picasso.get().load(patient.getPhoto())
                    .placeholder(R.drawable.mdl_user_icon)
                    .fit()
                    .transform(new RoundCornerTransform(photoMeasureSize, 0))
                    .into(patientViewHolder.imgPhoto);
        } else {
            Picasso.get().cancelRequest(patientViewHolder.imgPhoto);
            patientViewHolder.imgPhoto.setImageResource(R.drawable.mdl_user_icon);
        }
    }

    @Override
    public int getItemCount() {
        return patients.size();
    }


    /**
     * Caches the row's views and, on a tap, passes the holder's current adapter position to the
     * listener.
     */
    static class PatientViewHolder extends RecyclerView.ViewHolder {

        ImageView imgPhoto;
        TextView txtName, txtPerfil;
        OnContactSelectedListener onSelectedListener;

        public PatientViewHolder(View itemView, OnContactSelectedListener onContactSelectedListener) {
            super(itemView);
            imgPhoto = itemView.findViewById(R.id.mdl_chat_list_selectpatient_img);
            txtName = itemView.findViewById(R.id.mdl_chat_list_selectpatient_name);
            txtPerfil = itemView.findViewById(R.id.mdl_chat_list_selectpatient_perfil);
            onSelectedListener = onContactSelectedListener;
            itemView.setOnClickListener(clickListener);
        }

        /**
         * Field initializers run before the constructor body, so this listener already exists when
         * the constructor registers it.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, so it stays correct after rows move.
                onSelectedListener.onContactSelected(getAdapterPosition());
            }
        };
    }
}
