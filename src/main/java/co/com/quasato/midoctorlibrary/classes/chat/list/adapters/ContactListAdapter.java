package co.com.quasato.midoctorlibrary.classes.chat.list.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.list.ListCT;
import co.com.quasato.midoctorlibrary.classes.chat.list.util.OnContactSelectedListener;
import co.com.quasato.midoctorlibrary.classes.chat.model.Contact;
import co.com.quasato.midoctorlibrary.classes.chat.model.Doctor;
import co.com.quasato.midoctorlibrary.classes.chat.model.RecentConversation;
import co.com.quasato.midoctorlibrary.classes.general.RoundCornerTransform;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Lista de contactos (médicos o pacientes con los que hay relación) con su última conversación:
 * foto, nombre, último mensaje, fecha, mensajes sin leer y, para médicos, su disponibilidad.
 */
public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactViewHolder> {
    private List<Contact> contacts;
    private Context mContext;
    private OnContactSelectedListener listener;
    private ListCT.Presenter presenter;
    private SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy hh:mm aaa", Locale.getDefault());
    private Integer photoMeasureSize;

    public ContactListAdapter(List<Contact> contacts, Context mContext, OnContactSelectedListener listener,
                              ListCT.Presenter presenter) {
        this.contacts = contacts;
        this.mContext = mContext;
        this.listener = listener;
        this.presenter = presenter;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mdl_chat_list_contact_cell, parent, false);
        return new ContactViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        Contact contact = contacts.get(position);

        Picasso.get().cancelRequest(holder.imgPhoto);
        holder.imgPhoto.setImageResource(R.drawable.mdl_user_icon);
        if (contact.getUser().getPhoto() != null) {
            if (photoMeasureSize == null) {
                holder.imgPhoto.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                photoMeasureSize = holder.imgPhoto.getMeasuredHeight() * 2;
            }
            Picasso.get()
                    .load(contact.getUser().getPhoto())
                    .placeholder(R.drawable.mdl_user_icon)
                    .fit()
                    .transform(new RoundCornerTransform(photoMeasureSize, 0))
                    .into(holder.imgPhoto);
        }

        if (contact.getUser() instanceof Doctor) {
            Doctor doctor = (Doctor) contact.getUser();
            holder.txtName.setText(String.format("Dr(a). %s", doctor.getFullName()));
            holder.imgAvailability.setVisibility(View.VISIBLE);
            holder.imgAvailability.setColorFilter(ContextCompat.getColor(mContext, getAvailabilityColor(doctor.getAvailability())));
        } else {
            holder.txtName.setText(contact.getUser().getFullName());
            holder.imgAvailability.setVisibility(View.GONE);
        }

        RecentConversation message = contact.getMessage();
        if (message == null) {
            holder.txtMessage.setText("");
            holder.txtDate.setText("");
            holder.txtUnread.setVisibility(View.GONE);
            return;
        }

        if (message.getTyping() != null && message.getTyping()) {
            holder.txtMessage.setText(R.string.mdl_list_typing);
        } else {
            holder.txtMessage.setText(getLastMessageText(message));
        }
        holder.txtDate.setText(message.getLastMessageDate() != null ? formatDate.format(message.getLastMessageDate()) : "");
        if (message.getUnreadMessages() > 0) {
            holder.txtUnread.setVisibility(View.VISIBLE);
            holder.txtUnread.setText(String.format("%s", message.getUnreadMessages()));
        } else {
            holder.txtUnread.setVisibility(View.GONE);
        }
    }

    /**
     * Los mensajes de texto llegan cifrados; si no se pueden descifrar se muestra vacío.
     */
    private String getLastMessageText(RecentConversation message) {
        if (message.getLastMessageType() == null || message.getLastMessage() == null)
            return "";
        switch (message.getLastMessageType()) {
            case IMAGE:
                return mContext.getString(R.string.mdl_list_last_message_image);
            case PDF:
                return mContext.getString(R.string.mdl_list_last_message_pdf);
            case VOICE:
                return mContext.getString(R.string.mdl_list_last_message_voice);
            default:
                String text = presenter.decriptMessage(message.getLastMessage());
                return text != null ? text : "";
        }
    }

    private int getAvailabilityColor(Doctor.Availability availability) {
        if (availability == null)
            return R.color.mdl_doctor_availability_offline;
        switch (availability) {
            case DISPONIBLE:
                return R.color.mdl_doctor_availability_available;
            case OCUPADO:
                return R.color.mdl_doctor_availability_busy;
            case AUSENTE:
                return R.color.mdl_doctor_availability_missing;
            default:
                return R.color.mdl_doctor_availability_offline;
        }
    }

    @Override
    public int getItemCount() {
        return contacts != null ? contacts.size() : 0;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgPhoto;
        private ImageView imgAvailability;
        private TextView txtName;
        private TextView txtMessage;
        private TextView txtDate;
        private TextView txtUnread;

        public ContactViewHolder(View v, final OnContactSelectedListener listener) {
            super(v);
            imgPhoto = v.findViewById(R.id.mdl_chat_list_contact_img);
            imgAvailability = v.findViewById(R.id.mdl_chat_list_contact_availability);
            txtName = v.findViewById(R.id.mdl_chat_list_contact_name);
            txtMessage = v.findViewById(R.id.mdl_chat_list_contact_message);
            txtDate = v.findViewById(R.id.mdl_chat_list_contact_date);
            txtUnread = v.findViewById(R.id.mdl_chat_list_contact_unread);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onContactSelected(getAdapterPosition());
                }
            });
        }
    }
}
