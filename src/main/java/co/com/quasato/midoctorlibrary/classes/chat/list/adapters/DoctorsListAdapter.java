/*
 * Binds each Doctor of a list to a RecyclerView cell with its name, main speciality, VIP badge,
 * rating, a tinted availability mark with its label, and a round-cornered photo loaded by Picasso.
 * A click reports only the adapter position, so the listener looks the doctor up in its own copy
 * of the list. setDoctors just replaces the reference, so the caller has to notify the adapter for
 * the rows to change.
 */
package co.com.quasato.midoctorlibrary.classes.chat.list.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.list.util.OnDoctorSelectedListener;
import co.com.quasato.midoctorlibrary.classes.chat.model.Doctor;
import co.com.quasato.midoctorlibrary.classes.general.RoundCornerTransform;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Directorio de médicos: foto, nombre, especialidad principal, disponibilidad, VIP y calificación.
 */
public class DoctorsListAdapter extends RecyclerView.Adapter<DoctorsListAdapter.DoctorViewHolder> {
    /**
     * May be null; getItemCount then reports 0, so no row is bound against a null list.
     */
    private List<Doctor> doctors;
    private Context mContext;
    private OnDoctorSelectedListener listener;
    /**
     * Corner size for the photo transform, computed on the first bind that has a photo and reused
     * for every later row.
     */
    private Integer photoMeasureSize;

    public DoctorsListAdapter(List<Doctor> doctors, Context mContext, OnDoctorSelectedListener listener) {
        this.doctors = doctors;
        this.mContext = mContext;
        this.listener = listener;
    }

    @Override
    public DoctorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mdl_chat_list_doctor_cell, parent, false);
        return new DoctorViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(DoctorViewHolder holder, int position) {
        Doctor doctor = doctors.get(position);

        holder.txtName.setText(String.format("Dr(a). %s", doctor.getFullName()));
        // A missing main speciality writes an empty text instead of leaving the previous row's
        // value in a recycled holder.
        holder.txtSpeciality.setText(doctor.getMainSpeciality() != null ? doctor.getMainSpeciality().getName() : "");
        holder.vipDoctor.setVisibility(doctor.isVip() ? View.VISIBLE : View.GONE);
        holder.rating.setRating(doctor.getRating());

        int colorRes;
        int textRes;
        // A null availability is treated as DESCONECTADO, which has no case of its own and so
        // falls to the default branch and looks like offline.
        Doctor.Availability availability = doctor.getAvailability() != null ? doctor.getAvailability() : Doctor.Availability.DESCONECTADO;
        // Each state picks a tint and a label together; any value without its own case falls to
        // the offline pair.
        switch (availability) {
            case DISPONIBLE:
                colorRes = R.color.mdl_doctor_availability_available;
                textRes = R.string.mdl_list_availability_available;
                break;
            case OCUPADO:
                colorRes = R.color.mdl_doctor_availability_busy;
                textRes = R.string.mdl_list_availability_busy;
                break;
            case AUSENTE:
                colorRes = R.color.mdl_doctor_availability_missing;
                textRes = R.string.mdl_list_availability_missing;
                break;
            default:
                colorRes = R.color.mdl_doctor_availability_offline;
                textRes = R.string.mdl_list_availability_offline;
                break;
        }
        holder.imgAvailability.setColorFilter(ContextCompat.getColor(mContext, colorRes));
        holder.txtAvailability.setText(textRes);

        // Cancels any Picasso load still running for this recycled ImageView, so an earlier row's
        // photo cannot land here, then resets it to the default icon before deciding whether to
        // load.
        Picasso.get().cancelRequest(holder.imgPhoto);
        holder.imgPhoto.setImageResource(R.drawable.mdl_user_icon);
        if (doctor.getPhoto() != null) {
            // Measures the photo view with its width capped at 64 pixels and its height
            // unconstrained; the corner size is twice the measured height, so a 40 pixel height
            // gives 80.
            if (photoMeasureSize == null) {
                holder.imgPhoto.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                photoMeasureSize = holder.imgPhoto.getMeasuredHeight() * 2;
            }
            // fit() sizes the image to the ImageView, with Picasso waiting until the view has its
            // size, while the placeholder shows in the meantime.
            Picasso.get()
                    .load(doctor.getPhoto())
                    .placeholder(R.drawable.mdl_user_icon)
                    .fit()
                    .transform(new RoundCornerTransform(photoMeasureSize, 0))
                    .into(holder.imgPhoto);
        }
    }

    @Override
    public int getItemCount() {
        return doctors != null ? doctors.size() : 0;
    }

    public void setDoctors(List<Doctor> doctors) {
        this.doctors = doctors;
    }

    public static class DoctorViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgPhoto;
        private ImageView imgAvailability;
        private TextView txtName;
        private TextView txtSpeciality;
        private TextView txtAvailability;
        private TextView vipDoctor;
        private RatingBar rating;

        public DoctorViewHolder(View v, final OnDoctorSelectedListener listener) {
            super(v);
            imgPhoto = v.findViewById(R.id.mdl_chat_list_doctor_img);
            imgAvailability = v.findViewById(R.id.mdl_chat_list_doctor_availability);
            txtName = v.findViewById(R.id.mdl_chat_list_doctor_name);
            txtSpeciality = v.findViewById(R.id.mdl_chat_list_doctor_speciality);
            txtAvailability = v.findViewById(R.id.mdl_chat_list_doctor_availability_text);
            vipDoctor = v.findViewById(R.id.mdl_chat_list_doctor_vip);
            rating = v.findViewById(R.id.mdl_chat_list_doctor_rating);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses getAdapterPosition at click time, so the index follows items that have
                    // moved; it can be RecyclerView.NO_POSITION while the adapter is updating.
                    listener.onDoctorSelected(getAdapterPosition());
                }
            });
        }
    }
}
