/*
 * Binds a section-header row, putting the model's time-range label in the text view and choosing a
 * matching icon for it.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.adapter.holder;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.model.DayType;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.model.SchedulingDatesModel;

public class SchedulingDateSectionHolder extends RecyclerView.ViewHolder {

    //region atributos
    private final TextView txtTypeDay;
    private final ImageView imgTypeDay;
    //endregion

    public SchedulingDateSectionHolder(@NonNull View itemView) {
        super(itemView);
        txtTypeDay = itemView.findViewById(R.id.text_view_type_day);
        imgTypeDay = itemView.findViewById(R.id.image_view_type_day);
    }

    /**
     * Only IS_SECTION models are drawn. The label is compared by exact string equality against
     * three fixed values, each with its own drawable, so a null label or any other value leaves
     * the text and icon from the view's previous binding untouched.
     */
    public void loadData(SchedulingDatesModel model){
        Log.d("TEST_MODEL","Modelo TimeRange: "+model.getTimeRange());
        if(model.getDayType() == DayType.IS_SECTION){
            // Calling equals on the constant keeps a null time range from throwing.
            if("Mañana".equals(model.getTimeRange())){
                txtTypeDay.setText(model.getTimeRange());
                imgTypeDay.setImageDrawable(ContextCompat.getDrawable(imgTypeDay.getContext(), R.drawable.ic_day));
            } else if("Tarde".equals(model.getTimeRange())){
                txtTypeDay.setText(model.getTimeRange());
                imgTypeDay.setImageDrawable(ContextCompat.getDrawable(imgTypeDay.getContext(), R.drawable.ic_afternoon));
            }else if("Noche".equals(model.getTimeRange())){
                txtTypeDay.setText(model.getTimeRange());
                imgTypeDay.setImageDrawable(ContextCompat.getDrawable(imgTypeDay.getContext(), R.drawable.ic_night));
            }
        }
    }
}
