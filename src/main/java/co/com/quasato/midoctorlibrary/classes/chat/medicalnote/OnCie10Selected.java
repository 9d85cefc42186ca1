/*
 * Row-tap callback: the position in the tapped list, with true to add or false to remove.
 */
package co.com.quasato.midoctorlibrary.classes.chat.medicalnote;

public interface OnCie10Selected {
    void OnCie10Selected(int position,boolean isAdd);
}
