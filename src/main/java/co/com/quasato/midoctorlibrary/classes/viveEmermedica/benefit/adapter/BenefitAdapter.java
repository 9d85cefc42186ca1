/*
 * Binds BenefitList items to rows that hold a photo, name, description and call and web buttons. A
 * positive discount is rendered as a colored percentage followed by the description. Images load
 * through Picasso with a placeholder on failure, and each button is hidden when its phone or link
 * is empty. Button clicks look up the row's current item and pass its phone or link to the
 * Listener given to setOnClickListener, which must be set before any row is clicked.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.benefit.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.benefit.model.BenefitList;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BenefitAdapter extends RecyclerView.Adapter<BenefitAdapter.ViewHolderDatos> {

    ArrayList<BenefitList> benefitLists;
    BenefitList benefitList;

    private Listener listener;

    public interface Listener{
        void call(String number);
        void web(Uri link);
    }

    public BenefitAdapter(ArrayList<BenefitList> benefitLists) {
        this.benefitLists = benefitLists;
    }

    @Override
    public ViewHolderDatos onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mdl_vive_emermedica_benefit_adapter, viewGroup, false);

        return new ViewHolderDatos(view);
    }

    @Override
    public void onBindViewHolder(ViewHolderDatos viewHolderDatos, int position) {
        // Stores the item in a field because getColoredSpanned reads benefitList.description from
        // it, so this assignment must come before that call.
        benefitList = benefitLists.get(position);

        viewHolderDatos.name.setText(benefitList.name);

        // For example, discount "15" becomes a colored "15%" followed by the description, while
        // "0", a negative value or "" shows only the description.
        if (!(benefitList.discount.equals(""))){
            if (Integer.parseInt(benefitList.discount) > 0){
                String html = getColoredSpanned(benefitList.discount + "%", "#0d61b6");

                // Html.fromHtml turns the font tag into styled text; setting the raw string would
                // show the tags literally.
                viewHolderDatos.description.setText(Html.fromHtml(html));
            }else {
                viewHolderDatos.description.setText(benefitList.description);
            }
        }else {
            viewHolderDatos.description.setText(benefitList.description);
        }

        if(benefitList.img != null){
            // error() swaps in the no-image drawable when loading fails; a null img skips loading
            // entirely.
            Picasso.get().load(benefitList.img).error(R.mipmap.vive_emermedica_benefit_no_img).into(viewHolderDatos.photo);
        }

        // Recycled holders may carry a hidden button from a previous item
        if (benefitList.phone.equals("")){
            viewHolderDatos.call.setVisibility(View.GONE);
        }else {
            viewHolderDatos.call.setVisibility(View.VISIBLE);
        }

        // An absent link arrives from the presenter as an empty Uri whose string form is "", which
        // hides the web button.
        if (benefitList.link.toString().equals("")){
            viewHolderDatos.web.setVisibility(View.GONE);
        }else {
            viewHolderDatos.web.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return benefitLists.size();
    }

    public class ViewHolderDatos extends RecyclerView.ViewHolder {

        ImageView photo;
        TextView name, description;
        ImageButton call, web;


        public ViewHolderDatos(View view) {
            super(view);

            photo = (ImageView) view.findViewById(R.id.imageview_benefit_vive_emermedica);
            name = (TextView) view.findViewById(R.id.textview_name_benefit_vive_emermedica);
            description = (TextView) view.findViewById(R.id.textview_description_benefit_vive_emermedica);
            call = (ImageButton) view.findViewById(R.id.ImageButton_call_benefit_vive_emermedica);
            web = (ImageButton) view.findViewById(R.id.ImageButton_web_benefit_vive_emermedica);


            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the holder's current position, so a recycled holder
                    // reports the item it is bound to now, not the one it was created for.
                    listener.call(benefitLists.get(getAdapterPosition()).phone);
                }
            });

            web.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.web(benefitLists.get(getAdapterPosition()).link);
                }
            });
        }
    }

    public void setOnClickListener(Listener listener){
        this.listener = listener;
    }

    private String getColoredSpanned(String text, String color) {
        String htm;
            htm = "<font color=" + color + ">" + text + "</font> " + benefitList.description;


        return htm;
    }
}
