/*
 * Callback through which the filter dialog reports the selected filters and the availability flag.
 */
package co.com.quasato.midoctorlibrary.classes.chat.list.subviews.filter;

import co.com.quasato.midoctorlibrary.classes.chat.model.SelectableModel;

import java.util.EnumMap;

public interface OnFiltersListener {
    public void onSetFilters(EnumMap<FilterVW.FilterTypes, SelectableModel> filterList, Boolean filterByAvailability);
}
