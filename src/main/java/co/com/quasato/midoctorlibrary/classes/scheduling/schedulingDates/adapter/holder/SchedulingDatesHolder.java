/*
 * Binds one selectable time-slot row and handles its selection. loadData stores the model, the
 * shared TextView list and the view callback. The click listener set in the constructor reads
 * those fields when tapped, so a click acts on the most recently bound item.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.adapter.holder;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.SchedulingDatesCT;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.model.SchedulingDatesModel;

import java.util.ArrayList;
import java.util.List;

public class SchedulingDatesHolder extends RecyclerView.ViewHolder {

    //region Atributos
    private final TextView txtDate;
    private List<TextView> textViewList = new ArrayList<>();
    private SchedulingDatesCT.View mView;
    private SchedulingDatesModel model;

    //endregion

    public SchedulingDatesHolder(@NonNull View itemView) {
        super(itemView);
        txtDate = itemView.findViewById(R.id.text_view_date_start_finish);
        txtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tracked slot returns to the unselected look first, so only this row ends
                // up highlighted.
                for(TextView textView : textViewList){
                    textView.setBackgroundResource(R.drawable.mdl_background_text_scheduling);
                    textView.setTextColor(ContextCompat.getColor(txtDate.getContext(), R.color.mdl_vive_emermedica_scheduling_subtitle));
                }
                // Reports the shown label and the start and end times as strings; both Long values
                // must be set on the model, since toString is called on them.
                mView.setScheduleSelected(txtDate.getText().toString(), model.getStartTime().toString(), model.getFinishHour().toString());
                txtDate.setBackgroundResource(R.drawable.mdl_background_date_scheduling_blue);
                txtDate.setTextColor(ContextCompat.getColor(txtDate.getContext(), R.color.mdl_text_white));
            }
        });
    }

    public void loadData(SchedulingDatesModel model, List<TextView> textViewList, SchedulingDatesCT.View mView){
        this.textViewList = textViewList;
        this.mView = mView;
        this.model = model;
        // Appends to the adapter's shared list on every bind, which is how the click handler and
        // cleanBackground reach this row.
        textViewList.add(txtDate);
        txtDate.setText(model.getTimeRange());
        // Resets to the unselected look so a recycled view does not keep the highlight of the row
        // it showed before.
        txtDate.setBackgroundResource(R.drawable.mdl_background_text_scheduling);
        txtDate.setTextColor(ContextCompat.getColor(txtDate.getContext(), R.color.mdl_vive_emermedica_scheduling_subtitle));
    }
}
