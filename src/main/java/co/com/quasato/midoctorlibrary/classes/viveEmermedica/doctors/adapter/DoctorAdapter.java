/*
 * Binds a list of Doctor records to RecyclerView rows: onCreateViewHolder inflates the row layout,
 * ViewHolderDatos looks up the row's widgets once, and onBindViewHolder fills them for each
 * position. A tap on a row's call button is not handled here. It is passed, with the doctor's
 * mobile number, to the Listener registered through setOnClickListener, so that listener must be
 * set before any row with a number is tapped.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors.adapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors.model.Doctor;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DoctorAdapter extends RecyclerView.Adapter<DoctorAdapter.ViewHolderDatos> {
    /**
     * Backing list, kept as the reference the constructor received; getItemCount and
     * onBindViewHolder read it directly, so changes to it show only after the adapter is notified.
     */
    ArrayList<Doctor> doctors;
    private Listener listener;

    public DoctorAdapter(ArrayList<Doctor> doctors) {
        this.doctors = doctors;
    }

    @Override
    public ViewHolderDatos onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mdl_vive_emermedica_doctors_adapter,parent, false);
      return new ViewHolderDatos(view);
    }

    @Override
    public void onBindViewHolder(ViewHolderDatos datos, int position) {
        final Doctor doctor = doctors.get(position);
        // Rows are recycled, so both optional widgets are made visible first and the checks below
        // hide them again for each doctor; without this reset, a row hidden once would stay hidden
        // for the next doctor bound to it.
        datos.cardColpatria.setVisibility(View.VISIBLE);
        datos.call.setVisibility(View.VISIBLE);

        datos.name.setText("Dr(a). "+doctor.fullname);
        datos.speciality.setText(doctor.address);
        // Capitalises only the first letter of city and state: city "BOGOTA" and state
        // "cundinamarca" give "Bogota (Cundinamarca)". Both strings need at least one character,
        // because substring(0,1) is taken.
        datos.city.setText((doctor.city.substring(0,1).toUpperCase()+doctor.city.substring(1).toLowerCase())+" ("+(doctor.state.substring(0,1).toUpperCase()+doctor.state.substring(1).toLowerCase())+")");

        if (!doctor.axaBelong)
            datos.cardColpatria.setVisibility(View.GONE);

        if (doctor.img!=null)
            Picasso.get().load(doctor.img).error(R.drawable.ic_vive_emermedica_doctors).into(datos.photo);

        // The call button shows only when a mobile number exists, and the click hands that number
        // to the listener instead of dialling here.
        if (!doctor.mobile.isEmpty())
            datos.call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.call(doctor.mobile);
                }
            });
        else
            datos.call.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return doctors.size();
    }

    public class ViewHolderDatos extends RecyclerView.ViewHolder {
        private TextView name,city,speciality;
        ImageView photo;
        CardView cardColpatria;
        ImageView colpatria;
        ImageButton call;

        public ViewHolderDatos(View view) {
            super(view);
            name = view.findViewById(R.id.textview_name_doctor_vive_emermedica);
            city =view.findViewById(R.id.textview_city_doctor_vive_emermedica);
            speciality = view.findViewById(R.id.textview_speciality_doctor_vive_emermedica);
            photo = view.findViewById(R.id.imageview_doctor_vive_emermedica);
            cardColpatria = view.findViewById(R.id.constrain_colpatria_vive_emermedica);
            colpatria = view.findViewById(R.id.imageview_doctor_vive_emermedica);
            call = view.findViewById(R.id.ImageButton_call_doctor_vive_emermedica);
        }
    }

    public void setOnClickListener(Listener listener){
        this.listener = listener;
    }

    public interface Listener{
        void call(String number);
    }

}
