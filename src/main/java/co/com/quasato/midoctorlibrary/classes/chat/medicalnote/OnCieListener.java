/*
 * Receives CieAsyncTask's parsed list, or null after a read or parse error.
 */
package co.com.quasato.midoctorlibrary.classes.chat.medicalnote;

import co.com.quasato.midoctorlibrary.classes.chat.model.CIE10;

import java.util.List;

public interface OnCieListener {
    void onComplete(List<CIE10> cie10s);
}
