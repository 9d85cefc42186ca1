/*
 * Shows a chat conversation in a RecyclerView, one row per Message in a list held by reference.
 * The int from Message.getType picks both the row layout and the holder class in
 * onCreateViewHolder. onBindViewHolder then fills the text, a date shown only for days other than
 * today, the hour, left or right alignment and tint for received or sent messages, the read check,
 * and the start and end markers. Voice-note rows also read playingIndex and playerState, which
 * callers set before refreshing rows. addMessage notifies the view itself, but the setters and
 * changeMessage do not, so callers must notify after using them.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.adapters;

import android.content.Context;
import android.support.constraint.ConstraintSet;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.ChatCT;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.adapters.holders.BaseMessageHolder;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.adapters.holders.ImageHolder;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.adapters.holders.InfoHolder;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.adapters.holders.MessageHolder;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.adapters.holders.NoAnsweredHolder;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.adapters.holders.VoiceNoteHolder;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.model.Message;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.AudioPlayerDelegate;
import co.com.quasato.midoctorlibrary.classes.general.DateFormatter;
import co.com.quasato.midoctorlibrary.classes.general.UtilGetColor;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<BaseMessageHolder> {
    /**
     * The constructor stores the given list without copying it, so edits made through
     * getListMessages change what the adapter shows.
     */
    private List<Message> listMessage;
    private Context mContext;
    private UtilGetColor getColor = new UtilGetColor();
    private AppCompatActivity activity;
    /**
     * Null means no voice note is active; otherwise it is compared with each bound position.
     */
    private Integer playingIndex;
    private AudioPlayerDelegate.PlayerState playerState;
    private AudioPlayerDelegate audioPlayerDelegate;
    private ChatCT.Presenter controller;

    public MessageAdapter(List<Message> listMessage, Context mContext, AppCompatActivity activity, AudioPlayerDelegate audioPlayerDelegate, ChatCT.Presenter controller) {
        this.mContext = mContext;
        this.listMessage = listMessage;
        this.audioPlayerDelegate = audioPlayerDelegate;
        this.activity = activity;
        this.controller = controller;
    }

    /**
     * Only stores the index; rows keep their old icons until the caller notifies the adapter.
     */
    public void setPlayingIndex(Integer playinIndex) {
        this.playingIndex = playinIndex;
    }

    public void setPlayerState(AudioPlayerDelegate.PlayerState playerState) {
        this.playerState = playerState;
    }

    /**
     * Replaces the item in place without notifying; the index must be within the list bounds or
     * List.set throws.
     */
    public void changeMessage(Message message, int index) {
        listMessage.set(index, message);
    }

    /**
     * Scans from the end of the list, so the highest matching position is returned, or -1 if no id
     * matches; entries with a null id are skipped.
     */
    public int getIndexMessage(String idMsg) {
        for (int i = listMessage.size() - 1; i >= 0; i--) {
            Log.d("Chat","getIndexMessage: "+i+"/"+listMessage.get(i).getIdMessage() + "/" + idMsg);
            if (listMessage.get(i).getIdMessage() != null && listMessage.get(i).getIdMessage().equals(idMsg)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With searchMessage true the message is added only if no entry has an equal id, so adding id
     * b to a list holding a and b changes nothing. A message whose own id is null never matches
     * and is always added. With false it is appended even if it duplicates an id.
     */
    public void addMessage(Message message, boolean searchMessage) {
        if (searchMessage) {
            boolean result = false;
            for (int i = listMessage.size() - 1; i >= 0; i--) {
                Log.d("Chat","addMessage: "+i+"/"+listMessage.get(i).getIdMessage() + "/" + message.getIdMessage());
                if (listMessage.get(i).getIdMessage() != null && listMessage.get(i).getIdMessage().equals(message.getIdMessage())) {
                    result = true;
                    break;
                }
            }
            if(!result) {
                listMessage.add(message);
                notifyDataSetChanged();
            }
        } else {
            listMessage.add(message);
            notifyDataSetChanged();
        }
    }

    public List<Message> getListMessages() {
        return listMessage;
    }

    /**
     * Swaps the list reference without notifying, so the caller must refresh the view.
     */
    public void setListMessage(List<Message> listMessage) {
        this.listMessage = listMessage;
    }

    @Override
    public int getItemViewType(int pos) {
        return listMessage.get(pos).getType();
    }

    @Override
    public BaseMessageHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View v;
        if (type == 1) {
            v = LayoutInflater.from(mContext).inflate(R.layout.mdl_chat_mainchat_cardmessage, viewGroup, false);
            return new MessageHolder(v, controller);
        } else if (type == 2) {
            v = LayoutInflater.from(mContext).inflate(R.layout.mdl_chat_mainchat_cardimage, viewGroup, false);
            return new ImageHolder(v, activity, controller);
        } else if (type == 3) {
            v = LayoutInflater.from(mContext).inflate(R.layout.mdl_chat_mainchat_cardimage, viewGroup, false);
            return new ImageHolder(v, activity, controller);
        } else if (type == 4) {
            v = LayoutInflater.from(mContext).inflate(R.layout.mdl_chat_mainchat_cardvoice, viewGroup, false);
            return new VoiceNoteHolder(v, audioPlayerDelegate);
        } else if(type == 5) {
            v = LayoutInflater.from(mContext).inflate(R.layout.mdl_chat_mainchat_cardnoanswered, viewGroup, false);
            return new NoAnsweredHolder(v);
        } else if(type == 6) {
            v = LayoutInflater.from(mContext).inflate(R.layout.mdl_chat_mainchat_cardinfo, viewGroup, false);
            return new InfoHolder(v);
        } else {
            v = LayoutInflater.from(mContext).inflate(R.layout.mdl_chat_mainchat_cardimage, viewGroup, false);
            return new ImageHolder(v, activity, controller);
        }
    }

    @Override
    public void onBindViewHolder(BaseMessageHolder viewHolder, int pos) {
        // Not-answered rows are left exactly as inflated, with no text or date bound.
        if (getItemViewType(pos) == 5) {
            return;
        }
        Message item = listMessage.get(pos);
        viewHolder.setTextMessage(item);
        // Info rows (type 6) get only their text; date, hour, alignment and markers are skipped.
        if (item.getType() != 6) {
            //Obtener hora y fecha
            Calendar calendarHoy = Calendar.getInstance();
            Calendar calendarFecha = Calendar.getInstance();
            calendarFecha.setTime(item.getDate());
            //Manejo visibilidad fecha, en caso de que sea hoy no la seteamos
            if (calendarHoy.get(Calendar.DAY_OF_YEAR) == calendarFecha.get(Calendar.DAY_OF_YEAR) && calendarHoy.get(Calendar.YEAR) == calendarFecha.get(Calendar.YEAR)) {
                (viewHolder.getViewDate()).setText("");
            } else {
                // Uses the device locale's short date format.
                String dateKx = (java.text.DateFormat.getDateInstance(DateFormat.SHORT)).format(item.getDate());
                (viewHolder.getViewDate()).setText(dateKx);
            }
            //Horas
            String hora = DateFormatter.getHour(item.getDate());
            (viewHolder.getViewHour()).setText(hora);

            // Cloning first keeps the layout's other constraints, so only the bubble's horizontal
            // anchoring and margins are changed.
            ConstraintSet set = new ConstraintSet();
            set.clone(viewHolder.getConstraintLayout());
            // Received messages drop the end constraint and attach to the root's start, which pins
            // them left; resource 0 removes any check icon.
            if (item.getReceived()) { // Es mensaje recibido
                set.clear(R.id.mdl_chat_mainchat_message_constraint, ConstraintSet.END);
                set.connect(R.id.mdl_chat_mainchat_message_constraint, ConstraintSet.START, R.id.mdl_chat_mainchat_message_root, ConstraintSet.START);
                //Fondo mensaje
                DrawableCompat.setTint(
                        viewHolder.getBackgroundDrawable(),
                        getColor.getColorVersion(viewHolder.itemView.getContext(),R.color.receiveMessage)
                );
                (viewHolder.getViewCheck()).setBackgroundResource(0);
            } else {
                // Sent messages are pinned to the right and show a check icon.
                set.clear(R.id.mdl_chat_mainchat_message_constraint, ConstraintSet.START);
                set.connect(R.id.mdl_chat_mainchat_message_constraint, ConstraintSet.END, R.id.mdl_chat_mainchat_message_root, ConstraintSet.END);
                // Fondo mensaje
                DrawableCompat.setTint(
                        viewHolder.getBackgroundDrawable(),
                        getColor.getColorVersion(viewHolder.itemView.getContext(),R.color.chatbox_background_send)
                );
                //Manejo Check
                if (item.getRead()) {
                    (viewHolder.getViewCheck()).setBackgroundResource(R.drawable.mdl_ic_checkmarck_double);
                } else {
                    (viewHolder.getViewCheck()).setBackgroundResource(R.drawable.mdl_ic_checkmark);
                }
            }
            set.setMargin(R.id.mdl_chat_mainchat_message_constraint, ConstraintSet.START, 8);
            set.setMargin(R.id.mdl_chat_mainchat_message_constraint, ConstraintSet.END, 8);
            set.applyTo(viewHolder.getConstraintLayout());

            // Both branches set visibility because holders are recycled, and a null flag counts as
            // false.
            if (item.getFirstMessage() != null && item.getFirstMessage()) {
                viewHolder.getMsgInitConversation().setVisibility(View.VISIBLE);
            } else {
                viewHolder.getMsgInitConversation().setVisibility(View.GONE);
            }

            if (item.getLastMessage() != null && item.getLastMessage()) {
                viewHolder.getMsgEndConversation().setVisibility(View.VISIBLE);
            } else {
                viewHolder.getMsgEndConversation().setVisibility(View.GONE);
            }

            if (getItemViewType(pos) == 4) {
                // This cast holds because onCreateViewHolder creates a VoiceNoteHolder for type 4.
                VoiceNoteHolder voiceHolder = (VoiceNoteHolder) viewHolder;
                // If audioPosition not 0, display the current position
                if(item.getAudioCustomPosition() != 0) {
                    voiceHolder.setTime(Message.milliSecondsToTimer(item.getDuration() * item.getAudioCustomPosition() / 100));
                } else {
                    // Display the total duration
                    voiceHolder.setTime(Message.milliSecondsToTimer(item.getDuration()));
                }
                // enable and disable seekbar
                voiceHolder.enableSeekBar(item.getDuration() > 0);
                // set current seekbar position
                voiceHolder.setSeekValue(item.getAudioCustomPosition());
                // set icon
                if (playingIndex != null && pos == playingIndex) {
                    if (playerState == AudioPlayerDelegate.PlayerState.LOADING) {
                        voiceHolder.showLoading();
                    } else if (playerState == AudioPlayerDelegate.PlayerState.PLAYING) {
                        voiceHolder.hideLoading();
                        voiceHolder.pauseIcon();
                    } else {
                        voiceHolder.hideLoading();
                        voiceHolder.playIcon();
                    }
                } else {
                    voiceHolder.hideLoading();
                    voiceHolder.playIcon();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return listMessage.size();
    }

    /**
     * Performs no bounds check; an index outside the list throws.
     */
    public Message getMessage(int index) {
        return listMessage.get(index);
    }

}
