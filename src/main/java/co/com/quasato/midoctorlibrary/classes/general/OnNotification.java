/*
 * Callback that receives notification data packed in a Bundle.
 */
package co.com.quasato.midoctorlibrary.classes.general;

import android.os.Bundle;

public interface OnNotification {
    void notification(Bundle data);
}
