/*
 * Adapter for one category's horizontal row of content cards. Each card shows the item's name, an
 * image loaded by Picasso with a default placeholder, and an icon for video or PDF; tapping a card
 * passes the item to the OnContentSelectedListener. A null content list counts as empty.
 */
package co.com.quasato.midoctorlibrary.classes.education.list.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.education.list.model.Content;
import co.com.quasato.midoctorlibrary.classes.education.list.util.OnContentSelectedListener;

import com.squareup.picasso.Picasso;

import java.util.List;

public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ContentHolder> {

    private Context mContext;
    private List<Content> mContents;
    private OnContentSelectedListener mListener;

    public class ContentHolder extends RecyclerView.ViewHolder {
        ImageView imgContent, imgTipo;
        TextView titleContent;
        View view;

        public ContentHolder(View v) {
            super(v);
            view = v;
            imgContent = (ImageView) v.findViewById(R.id.mdl_education_img_content);
            imgTipo = (ImageView) v.findViewById(R.id.mdl_education_img_type_content);
            titleContent = (TextView) v.findViewById(R.id.mdl_education_title_content);
        }
    }

    public ContentAdapter(Context context, OnContentSelectedListener listener, List<Content> contents) {
        mContext = context;
        mListener = listener;
        mContents = contents;
    }

    @Override
    public ContentAdapter.ContentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mdl_education_content_card, parent, false);
        ContentAdapter.ContentHolder vh = new ContentAdapter.ContentHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ContentAdapter.ContentHolder holder, final int position) {
        final Content c = mContents.get(position);
        holder.titleContent.setText(c.getName());
        // The placeholder shows until the image has loaded into this recycled view.
        Picasso.get()
                .load(c.getImg())
                .placeholder(R.drawable.mdl_education_img_default)
                .into(holder.imgContent);
        // Clips the picture to the view's outline so it follows the shape of the view's
        // background.
        holder.imgContent.setClipToOutline(true);
        // Only video gets the video icon; every other type gets the PDF icon, matching how
        // EducationPT opens non-video items.
        if (c.getTypeContent(c.getType()) == Content.TypeContent.video) {
            holder.imgTipo.setImageResource(R.drawable.mdl_education_ic_video);
        } else {
            holder.imgTipo.setImageResource(R.drawable.mdl_education_ic_pdf);
        }
        // The listener receives the item captured for this position, and each bind replaces the
        // click listener on a recycled holder.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onContentSelected(c);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Null-safe because CategoryAdapter passes the presenter's lookup result, which is null
        // for categories without content.
        return mContents != null ? mContents.size() : 0;
    }
}
