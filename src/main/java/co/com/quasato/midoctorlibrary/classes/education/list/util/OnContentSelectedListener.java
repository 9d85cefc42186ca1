/*
 * Callback that hands the chosen Content item to its listener.
 */
package co.com.quasato.midoctorlibrary.classes.education.list.util;

import co.com.quasato.midoctorlibrary.classes.education.list.model.Content;

public interface OnContentSelectedListener {

    void onContentSelected(final Content content);

}
