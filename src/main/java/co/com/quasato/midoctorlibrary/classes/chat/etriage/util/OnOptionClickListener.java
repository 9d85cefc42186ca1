/*
 * Callback for an option button tapped within a given chat message.
 */
package co.com.quasato.midoctorlibrary.classes.chat.etriage.util;

public interface OnOptionClickListener {
    void onOptionClick(int buttonPosition, int messagePosition);
}
