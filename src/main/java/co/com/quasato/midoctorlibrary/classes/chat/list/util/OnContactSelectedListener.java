package co.com.quasato.midoctorlibrary.classes.chat.list.util;

/**
 * Reports the position of the chosen contact.
 */
public interface  OnContactSelectedListener {
    public void onContactSelected(Integer pos);
}
