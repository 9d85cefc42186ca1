/*
 * Feeds a RecyclerView with a flat list that mixes section headers and bookable time slots.
 * getItemViewType maps IS_DATE items to hourSection and all others to daySection;
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder casts back to
 * it. All slot holders get the same textViewList and view callback, so they and cleanBackground
 * share one record of slot TextViews to reset.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.SchedulingDatesCT;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.adapter.holder.SchedulingDateSectionHolder;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.adapter.holder.SchedulingDatesHolder;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.model.DayType;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.model.SchedulingDatesModel;

import java.util.ArrayList;
import java.util.List;

public class SchedulingDatesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //region Atributos
    private final Context context;
    private ArrayList<SchedulingDatesModel> list = new ArrayList<>();
    /**
     * Shared with every SchedulingDatesHolder on bind; each bind appends that holder's TextView,
     * and both the click handler and cleanBackground walk this list.
     */
    List<TextView> textViewList = new ArrayList<>();
    private final SchedulingDatesCT.View mView;
    public static final int daySection = 1;
    private static final int hourSection = 2;
    //endregion

    public SchedulingDatesAdapter(Context context, SchedulingDatesCT.View mView) {
        this.context = context;
        this.mView = mView;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if(viewType == hourSection){
             view = LayoutInflater.from(context).inflate(R.layout.scheduling_date, parent, false);
            return new SchedulingDatesHolder(view);
        }else{
             view = LayoutInflater.from(context).inflate(R.layout.scheduling_date_time, parent, false);
            return new SchedulingDateSectionHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SchedulingDatesModel model = list.get(position);
        // The cast holds because the holder was created for the same view type that
        // getItemViewType gives this position.
        if(holder.getItemViewType() == hourSection) {
            ((SchedulingDatesHolder)holder).loadData(model, textViewList, mView);
        }else{
            ((SchedulingDateSectionHolder)holder).loadData(model);
        }
    }

    /**
     * Keeps the given list by reference without notifying the adapter, so the caller has to
     * trigger the refresh.
     */
    public void setListDates(ArrayList<SchedulingDatesModel> list){
        this.list = list;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null dayType falls through to daySection, so such an item renders as a section header.
        if(list.get(position).getDayType() == DayType.IS_DATE){
            return hourSection;
        }
        return daySection;
    }

    /**
     * Clears the selection by reporting empty text and times with "0" to the view, then restores
     * the unselected background and text colour on each tracked slot.
     */
    public void cleanBackground(){
        mView.setScheduleSelected("", "", "0");
        for(TextView textView : textViewList){
            textView.setBackgroundResource(R.drawable.mdl_background_text_scheduling);
            textView.setTextColor(ContextCompat.getColor(context, R.color.mdl_vive_emermedica_scheduling_date_text));
        }
    }
}
