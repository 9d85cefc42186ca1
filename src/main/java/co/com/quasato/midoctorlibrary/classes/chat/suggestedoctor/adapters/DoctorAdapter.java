package co.com.quasato.midoctorlibrary.classes.chat.suggestedoctor.adapters;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.model.Doctor;
import co.com.quasato.midoctorlibrary.classes.chat.suggestedoctor.util.OnSuggeteDoctorActionListener;
import co.com.quasato.midoctorlibrary.classes.general.RoundCornerTransform;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Adaptador utilizado para la lista de doctores sugeridos, con base en la especialidad consultada
 */
public class DoctorAdapter extends RecyclerView.Adapter<DoctorAdapter.DoctorViewHolder> {
    private List<Doctor> listDoctor;                // Lista de doctores
    private OnSuggeteDoctorActionListener listener; // Listener cuando los botones son presionados
    private Context mContext;                       // Objeto context de la lista
    private AppCompatActivity activity;             // Actividad creadora de la lista

    /**
     *
     * @param listDoctor Lista de doctores sugeridos
     * @param mContext Objeto context de la lista
     * @param activity Actividad padre donde esta contenida la lista
     * @param listener Listener cuando los botones son presionados
     */
    public DoctorAdapter(List<Doctor> listDoctor, Context mContext,
                         AppCompatActivity activity, OnSuggeteDoctorActionListener listener) {
        super();
        this.mContext = mContext;
        this.listDoctor = listDoctor;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public DoctorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mdl_chat_suggestedoctor_carddoctor,parent,false);

        return new DoctorViewHolder(view,listener);
    }

    @Override
    public void onBindViewHolder(DoctorViewHolder holder, int position) {
        // Position indexes the current list; after setDoctors swaps it, the caller must notify the
        // adapter, or stale positions can go out of range.
        final Doctor doctor = listDoctor.get(position);
        holder.txtName.setText(String.format("Dr(a). %s",doctor.getFullName()));
        holder.txtSpeciality.setText(doctor.getMainSpeciality().getName());
        // Click listeners are replaced on each bind, so a recycled holder always reports the id of
        // the doctor bound now, not the one it was created for.
        holder.btnChatDoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickChat(doctor.getId());
            }
        });
        holder.btnCallDoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickVideoCall(doctor.getId());
            }
        });
        // When the photo is null, any pending load is cancelled and the placeholder is shown, so a
        // recycled holder does not keep the previous doctor's image.
        if (doctor.getPhoto() != null) {
            // The view is measured with at most 64 px wide and unbounded height before the load,
            // so a radius can be taken from its measured height; the radius is twice that height,
            // e.g. 48 px measured gives 96.
            int sizeSpec = View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.AT_MOST);
            holder.imgPhoto.measure(sizeSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));            Integer radius = holder.imgPhoto.getMeasuredHeight()*2;
            Picasso.get().load(doctor.getPhoto()).placeholder(R.drawable.mdl_user_icon).fit().transform(new RoundCornerTransform(radius,0)).into(holder.imgPhoto);
        } else {
            Picasso.get().cancelRequest(holder.imgPhoto);
            holder.imgPhoto.setImageResource(R.drawable.mdl_user_icon);
        }
        // Visibility is set both ways on every bind so a recycled row never keeps the VIP badge of
        // a different doctor.
        holder.vipDoctor.setVisibility(doctor.isVip() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // The list must not be null; a null list passed to the constructor or to setDoctors fails
        // here.
        return listDoctor.size();
    }

    /**
     * Holds the card's views so they are looked up once per inflated row; the listener argument is
     * not stored here, since clicks are wired in onBindViewHolder.
     */
    public static class DoctorViewHolder extends RecyclerView.ViewHolder {
        private TextView vipDoctor;
        private ImageView imgPhoto;
        private TextView txtName;
        private TextView txtSpeciality;
        private ImageButton btnCallDoctor;
        private ImageButton btnChatDoctor;
        private Integer photoMeasureSize;

        public DoctorViewHolder(View v,final OnSuggeteDoctorActionListener suggestdoctorActionListener) {
            super(v);
            this.vipDoctor = v.findViewById(R.id.mdl_chat_suggestdoctor_vipDoctor);
            this.imgPhoto = v.findViewById(R.id.mdl_chat_suggestdoctor_imgDoctor);
            this.txtName = v.findViewById(R.id.mdl_chat_suggestdoctor_nameDoctor);
            this.txtSpeciality = v.findViewById(R.id.mdl_chat_suggestdoctor_specialityDoctor);
            this.btnCallDoctor = v.findViewById(R.id.mdl_chat_suggestdoctor_btnCallDoctor);
            this.btnChatDoctor = v.findViewById(R.id.mdl_chat_suggestdoctor_btnChatDoctor);
        }
    }

    /**
     * Permite cambiar la lista de doctores, mostrados en el recycler
     * @param listDoctor Nueva lista de doctores
     */
    public void setDoctors(List<Doctor> listDoctor){
        this.listDoctor = listDoctor;
    }
}
