/*
 * Receives the codes picked in Cie10VW as a copy when that screen detaches.
 */
package co.com.quasato.midoctorlibrary.classes.chat.medicalnote;

import co.com.quasato.midoctorlibrary.classes.chat.model.SelectableModel;

import java.util.List;

public interface OnSelectableModelListener {
    void onModelsSelected(List<SelectableModel> modelsSelected);
}
