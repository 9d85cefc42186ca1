/*
 * Adapter for the vertical list of category rows, each holding a title and a horizontal list of
 * that category's content. Content is not stored here: every bind asks the presenter for the
 * category's list by id and builds a new ContentAdapter, so changes to the presenter's lists
 * appear on the next bind. Item selection goes to the listener supplied by the caller.
 */
package co.com.quasato.midoctorlibrary.classes.education.list.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.education.list.EducationCT;
import co.com.quasato.midoctorlibrary.classes.education.list.model.Category;
import co.com.quasato.midoctorlibrary.classes.education.list.model.Content;
import co.com.quasato.midoctorlibrary.classes.education.list.util.OnContentSelectedListener;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryHolder> {

    Context mContext;
    List<Category> mCategories;
    OnContentSelectedListener mListener;
    EducationCT.Presenter mController;

    public static class CategoryHolder extends RecyclerView.ViewHolder {
        TextView titleCategory;
        RecyclerView rvContent;

        public CategoryHolder(View v) {
            super(v);
            titleCategory = (TextView) v.findViewById(R.id.mdl_education_title_category);
            rvContent = (RecyclerView) v.findViewById(R.id.mdl_education_rv_contents);
        }
    }

    public CategoryAdapter(Context context, EducationCT.Presenter controller, OnContentSelectedListener listener, List<Category> categories) {
        mCategories = categories;
        mContext = context;
        mListener = listener;
        mController = controller;
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mdl_education_category_card, parent, false);
        CategoryHolder vh = new CategoryHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(CategoryHolder holder, int position) {
        final Category c = mCategories.get(position);
        holder.titleCategory.setText(c.getName());
        // May be null when no list matches; ContentAdapter then reports zero items.
        List<Content> contents = mController.getContents(c.getCategoryId());
        // A new layout manager and adapter are made on each bind because holders are recycled
        // across categories.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        holder.rvContent.setLayoutManager(layoutManager);
        ContentAdapter contentAdapter = new ContentAdapter(mContext, mListener, contents);
        holder.rvContent.setAdapter(contentAdapter);
        contentAdapter.notifyDataSetChanged();
    }

    /**
     * Does not notify; the caller must call notifyDataSetChanged afterwards, as EducationPT does.
     */
    public void setCategories(List<Category> categories) {
        mCategories = categories;
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }
}
