/*
 * Receives the filter type and the chosen model, or null, when the filter dialog closes.
 */
package co.com.quasato.midoctorlibrary.classes.chat.list.subviews.filter;

import co.com.quasato.midoctorlibrary.classes.chat.model.SelectableModel;

public interface FilterListener {
    void onFilterSelected(FilterVW.FilterTypes types, SelectableModel selectedModel);
}
