/*
 * A Spinner that replaces its single-choice popup with a multi-choice dialog. The boolean array
 * selection holds one checked flag for each item. The dialog updates it through onClick, and after
 * each change the spinner's one-row adapter is rewritten to show the joined names of the checked
 * items.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.travelerLetter.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.autogestion.travelerLetter.model.Beneficiaries;

import java.util.ArrayList;

/**
 * A spinner that lets the user pick several beneficiaries: a tap opens a dialog with a check box
 * per beneficiary, and the spinner shows the chosen names joined by ", ".
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    /**
     * Must stay the same length as selection. setItems replaces both together.
     */
    private ArrayList<Beneficiaries> items = new ArrayList<>();
    private boolean[] selection = new boolean[0];
    /**
     * Always holds exactly one row: the joined names, or an empty string when nothing is checked.
     */
    private ArrayAdapter<String> simpleAdapter;

    public MultiSelectionSpinner(Context context) {
        super(context);
        init(context);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        simpleAdapter = new ArrayAdapter<>(context, R.layout.spinner_item);
        // Uses the superclass setter so the one-row adapter is installed at construction.
        super.setAdapter(simpleAdapter);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Ignores indices outside the array, so a click cannot write past the current selection.
        if (selection != null && which < selection.length) {
            selection[which] = isChecked;
            showSelection();
        }
    }

    /**
     * Opens the multi-choice dialog instead of the spinner's single-choice popup.
     */
    @Override
    public boolean performClick() {
        String[] names = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            names[i] = items.get(i).nombre;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog opens with the checks taken from selection, and onClick keeps the array in
        // step as boxes are ticked.
        builder.setMultiChoiceItems(names, selection, this);
        // OK only closes the dialog, because every choice is already applied as it is ticked.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
        // Returning true marks the click as handled, so the standard dropdown does not open.
        return true;
    }

    public void setItems(ArrayList<Beneficiaries> items) {
        this.items = items;
        // New items always start unchecked. Earlier choices are dropped.
        selection = new boolean[items.size()];
        showSelection();
    }

    /**
     * The beneficiaries checked in the dialog; an empty list when none is.
     */
    public ArrayList<Beneficiaries> getSelectedItems() {
        ArrayList<Beneficiaries> selected = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Relies on selection having the same length as items.
            if (selection[i]) {
                selected.add(items.get(i));
            }
        }
        return selected;
    }

    private void showSelection() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (selection[i]) {
                // Adds the separator only between names. For example, A and C checked gives "A,
                // C".
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(items.get(i).nombre);
            }
        }
        simpleAdapter.clear();
        // Replaces the single shown row. The spinner then displays this text as its selected item.
        simpleAdapter.add(text.toString());
        simpleAdapter.notifyDataSetChanged();
    }
}
