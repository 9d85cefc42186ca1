/*
 * Binds a list of clinic history entries to RecyclerView cards showing the doctor's photo and name
 * and the entry's date and hour. Each row's holder reports taps to the listener passed to the
 * constructor. Binding loads the photo with Picasso into a rounded image whose corner size is
 * measured once and cached. setList replaces the list, after which the caller must notify the
 * adapter.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.ModelClinicHistory;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.util.OnClinicHistorySelectedListener;
import co.com.quasato.midoctorlibrary.classes.general.RoundCornerTransform;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ClinicHistoryRVAdapter extends RecyclerView.Adapter<ClinicHistoryRVAdapter.ClinicHistoryViewHolder>{

    private List<ModelClinicHistory> listItem;
    private OnClinicHistorySelectedListener listener;

    public ClinicHistoryRVAdapter(List<ModelClinicHistory> listItem, OnClinicHistorySelectedListener listener) {
        this.listItem = listItem;
        this.listener = listener;
    }

    @Override
    public ClinicHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mdl_chat_health_data_tab_clinic_history_cardhistory, parent,false);
        return new ClinicHistoryViewHolder(v, listener);
    }

    /**
     * Both formats use the device locale; the hour format is 12-hour with an AM/PM marker, e.g.
     * 14:05 shows as "02:05 PM" in an English locale.
     */
    private SimpleDateFormat formatDay = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    private SimpleDateFormat formatHour = new SimpleDateFormat("hh:mm aaa", Locale.getDefault());
    /**
     * Cached on the first bind and reused for every later row; null means not measured yet.
     */
    private Integer photoMeasureSize;

    @Override
    public void onBindViewHolder(ClinicHistoryViewHolder holder, int position) {
        // Cancels any pending load for this reused view and resets the default icon. A late photo
        // from the row this view showed before cannot land here, and rows without a photo keep the
        // icon.
        Picasso.get().cancelRequest(holder.imgDoctor);
        holder.imgDoctor.setImageResource(R.drawable.mdl_user_icon);
        if (photoMeasureSize == null){
            // Measures the image once, at most 64 px wide with free height, and keeps twice the
            // height; e.g. a measured 40 px gives 80, which is passed to RoundCornerTransform.
            holder.imgDoctor.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            photoMeasureSize = holder.imgDoctor.getMeasuredHeight() * 2;
        }

        if (listItem.get(position).getDoctorPhoto() != null)
            Picasso.get()
                    .load(listItem.get(position).getDoctorPhoto())
                    .placeholder(R.drawable.mdl_user_icon)
                    .fit()
                    .transform(new RoundCornerTransform(photoMeasureSize, 0))
                    .into(holder.imgDoctor);

        holder.nameDoctor.setText(listItem.get(position).getDoctorFullName());
        holder.date.setText(formatDay.format(listItem.get(position).getDate()));
        holder.hour.setText(formatHour.format(listItem.get(position).getDate()));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return listItem != null ? listItem.size() : 0;
    }

    /**
     * Only swaps the reference; the RecyclerView shows the new list after the caller calls a
     * notify method.
     */
    public void setList(List<ModelClinicHistory> listItem) {
        this.listItem = listItem;
    }

    public static class ClinicHistoryViewHolder extends RecyclerView.ViewHolder{
        private OnClinicHistorySelectedListener listener;
        private ImageView imgDoctor;
        private TextView nameDoctor;
        private TextView date;
        private TextView hour;

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being
                // removed, so the listener may receive -1.
                listener.onClinicHistorySelected(getAdapterPosition());
            }
        };

        public ClinicHistoryViewHolder(View itemView, OnClinicHistorySelectedListener listener) {
            super(itemView);
            this.listener = listener;
            imgDoctor = (ImageView) itemView.findViewById(R.id.mdl_chat_health_data_tab_clinic_history_rv_imgDoctor);
            nameDoctor = (TextView) itemView.findViewById(R.id.mdl_chat_health_data_tab_clinic_history_rv_nameDoctor);
            date = (TextView) itemView.findViewById(R.id.mdl_chat_health_data_tab_clinic_history_rv_date);
            hour = (TextView) itemView.findViewById(R.id.mdl_chat_health_data_tab_clinic_history_rv_hour);
            itemView.setOnClickListener(clickListener);
        }
    }
}
