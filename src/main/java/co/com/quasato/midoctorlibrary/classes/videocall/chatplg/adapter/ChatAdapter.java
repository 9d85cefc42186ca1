/*
 * Binds a list of chat messages to RecyclerView rows, where each row holds a text bubble and a
 * file bubble and only one of them is shown. onCreateViewHolder inflates the row and hands the
 * activity and ChatPT controller to a ViewHolder. onBindViewHolder aligns the bubble to the end
 * for local messages (received 0) and to the start otherwise, then fills in text, an image loaded
 * from a file path, or a PDF icon. Tapping the image asks the controller to download the file when
 * no decrypted value exists yet; otherwise it opens an ImageDialog or PdfFragment under the
 * fragment tag dialog.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.chatplg.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.general.DateFormatter;
import co.com.quasato.midoctorlibrary.classes.general.PdfFragment;
import co.com.quasato.midoctorlibrary.classes.general.UtilGetDrawable;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.chat.ChatPT;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.data.models.ChatInfo;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.util.ImageDialog;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Date;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    /**
     * Backing list, held by reference; row count and binding read it directly, so the caller's
     * later changes reach the rows once the adapter is notified.
     */
    private List<ChatInfo> mDataset;

    /**
     * Application context, set lazily on the first onCreateViewHolder; onBindViewHolder relies on
     * that call having run first, which RecyclerView ensures by creating a holder before binding
     * it.
     */
    private Context mContext;

    private Activity activity;
    private ChatPT controller;


    /**
     * Row holder that also handles taps on the file bubble's image; setItem must be called on
     * every bind so onClick acts on the current message, not the one the recycled row showed
     * before.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ConstraintLayout clTxt;
        private ConstraintLayout clImg;
        private TextView txtHourImg;
        private TextView txtHourTxt;
        private TextView mTextView;
        private ImageView img;
        private RelativeLayout relativeLayout;
        private Activity activity;
        private ChatInfo info;
        private ChatPT controller;

        public ViewHolder(RelativeLayout relativeLayout, Activity activity, ChatPT controller) {
            super(relativeLayout);
            this.controller = controller;
            this.relativeLayout = relativeLayout;
            this.activity = activity;
            clTxt = this.relativeLayout.findViewById(R.id.mdl_call_cl_txt);
            clImg = this.relativeLayout.findViewById(R.id.mdl_call_cl_img);
            this.txtHourImg = this.relativeLayout.findViewById(R.id.mdl_call_txt_hour_img);
            this.txtHourTxt = this.relativeLayout.findViewById(R.id.mdl_call_txt_hour_txt);
            mTextView = this.relativeLayout.findViewById(R.id.txtChatView);
            img = this.relativeLayout.findViewById(R.id.imgChatView);
            // Only the image reacts to taps; text bubbles get no click handler.
            img.setOnClickListener(this);
        }

        public void setItem(ChatInfo info){
            this.info = info;
        }

        @Override
        public void onClick(View view) {

            //IMAGE
            if(info.getType() == 2){
                // Type 2 is an image; a null or empty decrypted value means the file is not local
                // yet, so the tap shows a notice and asks the controller to fetch it with the
                // stored message, key and type.
                if(info.getDecryptMessage() == null || info.getDecryptMessage().equals(""))
                {
                    Toast.makeText(activity, activity.getString(R.string.mdl_chat_downloading), Toast.LENGTH_SHORT).show();
                    controller.downloadFile( info.getMessage(), info.getKey(), info.getType());
                }else{
                    // The tag dialog is shared by the image and PDF viewers, so an existing one is
                    // looked up first.
                    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                    Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                        ft.addToBackStack(null);
                        return;
                    }
                    ft.addToBackStack(null);
                    ImageDialog alert = new ImageDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", info.getDecryptMessage());
                    // Screen size in pixels is passed to the dialog; for example, a 1080 by 1920
                    // display yields width 1080 and height 1920.
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics((displayMetrics));
                    bundle.putInt("width", displayMetrics.widthPixels);
                    bundle.putInt("height", displayMetrics.heightPixels);
                    alert.setArguments(bundle);
                    alert.show(ft,"dialog");
                }
            } //PDF
            else if(info.getType() == 3){
                // Type 3 is a PDF and follows the same download-first rule as images.
                if(info.getDecryptMessage() == null || info.getDecryptMessage().equals("")){
                    Toast.makeText(this.activity, this.activity.getString(R.string.mdl_chat_downloading), Toast.LENGTH_SHORT).show();
                    controller.downloadFile( info.getMessage(), info.getKey(), info.getType());
                }else{
                    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                    Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                        ft.addToBackStack(null);

                    }else{

                        ft.addToBackStack(null);
                        PdfFragment pdfFragment = new PdfFragment();
                        Bundle bundle = new Bundle();
                        // The decrypted value is passed as the file name for the PDF viewer, which
                        // gets the same screen-size entries as the image dialog.
                        bundle.putString("filename", info.getDecryptMessage());
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getMetrics((displayMetrics));
                        bundle.putInt("width", displayMetrics.widthPixels);
                        bundle.putInt("height", displayMetrics.heightPixels);
                        Log.d("", "showPdf: " + displayMetrics.widthPixels);
                        pdfFragment.setArguments(bundle);
                        pdfFragment.show(ft,"dialog");
                    }

                }
            }
        }
    }

    /**
     * The activity supplies fragment transactions, window metrics and strings to every holder, and
     * the controller receives their download requests.
     */
    public ChatAdapter(List<ChatInfo> mDataset, Activity activity, ChatPT controller) {
        this.mDataset = mDataset;
        this.activity = activity;
        this.controller = controller;
    }

    @Override
    public ChatAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if(mContext == null)
            mContext = activity.getApplicationContext();

        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params without adding it; RecyclerView attaches it later.
        RelativeLayout linearLayout = (RelativeLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.mdl_chatplg_adadpter_message, parent, false);
        ViewHolder vh = new ViewHolder(linearLayout, activity, controller);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatInfo info = mDataset.get(position);
        holder.setItem(info);
        // Holders are recycled, so both alignment rules are cleared before one is added; otherwise
        // a row reused from the other side would keep both start and end alignment.
        RelativeLayout.LayoutParams layoutParamsTxt = (RelativeLayout.LayoutParams)holder.clTxt.getLayoutParams();
        layoutParamsTxt.removeRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParamsTxt.removeRule(RelativeLayout.ALIGN_PARENT_END);
        RelativeLayout.LayoutParams layoutParamsImg = (RelativeLayout.LayoutParams)holder.clImg.getLayoutParams();
        layoutParamsImg.removeRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParamsImg.removeRule(RelativeLayout.ALIGN_PARENT_END);
        //LOCAL
        if(info.getReceived() == 0){

            //TEXT
            if(info.getType() == 1){
                // Local text sits at the end with the local bubble style, and its text gravity
                // follows the same side.
                layoutParamsTxt.addRule(RelativeLayout.ALIGN_PARENT_END);
                holder.clTxt.setBackground(UtilGetDrawable.getDrawableVersion(mContext, R.drawable.mdl_style_text_chat));
                holder.mTextView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            }else{//FILE
                // Any non-text local message, image or PDF, uses the image bubble.
                layoutParamsImg.addRule(RelativeLayout.ALIGN_PARENT_END);
                holder.clImg.setBackground(UtilGetDrawable.getDrawableVersion(mContext, R.drawable.mdl_style_text_chat));
            }

        //REMOTE
        }else{
            //TEXT
            if(info.getType() == 1){
                layoutParamsTxt.addRule(RelativeLayout.ALIGN_PARENT_START);
                holder.clTxt.setBackground(UtilGetDrawable.getDrawableVersion(mContext, R.drawable.mdl_style_text_chat_remote));
                holder.mTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            }else{//FILE
                layoutParamsImg.addRule(RelativeLayout.ALIGN_PARENT_START);
                holder.clImg.setBackground(UtilGetDrawable.getDrawableVersion(mContext, R.drawable.mdl_style_text_chat_remote));
            }
        }

        // The timestamp is taken as milliseconds since the epoch, as Date expects, and formatted
        // to an hour string shown on whichever bubble is visible.
        String hour = DateFormatter.getHour(new Date(info.getTimestamp()));


        //if the  message is text
        if(info.getType() == 1){
            // Visibility is set on every bind because a recycled row may have shown the other
            // bubble.
            holder.clTxt.setVisibility(View.VISIBLE);
            holder.clImg.setVisibility(View.GONE);
            holder.mTextView.setText(info.getDecryptMessage());
            holder.txtHourTxt.setText(hour);
        }
        //if the  message is image
        else if(info.getType() == 2){
            holder.clTxt.setVisibility(View.GONE);
            holder.clImg.setVisibility(View.VISIBLE);
            holder.txtHourImg.setText(hour);
            // As in onClick, a null or empty decrypted value means the file is not downloaded
            // yet.
            if(info.getDecryptMessage() == null || info.getDecryptMessage().equals("")){
                holder.img.setImageDrawable(mContext.getDrawable(R.drawable.mdl_loading_image));
            }else{
                // Here the decrypted value is a local file path; Picasso scales it to 350 by 350
                // pixels and shows the loading drawable meanwhile.
                Picasso
                        .get()
                        .load(new File(info.getDecryptMessage()))
                        .placeholder(R.drawable.mdl_loading_image)
                        .resize(350,350)
                        .into(holder.img);
            }
        }
        //if the  message is pdf
        else if(info.getType() == 3){
            holder.clTxt.setVisibility(View.GONE);
            holder.clImg.setVisibility(View.VISIBLE);
            holder.txtHourImg.setText(hour);
            // A PDF row shows a fixed icon rather than a preview, and the loading drawable until
            // the file is downloaded.
            if(info.getDecryptMessage() == null || info.getDecryptMessage().equals("")){
                holder.img.setImageDrawable(mContext.getDrawable(R.drawable.mdl_loading_image));
            }else{
                // centerInside keeps the icon's aspect ratio within the 300 by 300 box.
                Picasso
                        .get()
                        .load(R.drawable.mdl_ic_pdf)
                        .placeholder(R.drawable.mdl_loading_image)
                        .resize(300,300)
                        .centerInside()
                        .into(holder.img);
            }
        }

    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so an empty list yields no rows.
        return mDataset.size();
    }


}
