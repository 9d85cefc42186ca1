/*
 * Callback that receives the numeric id of a chosen clinic history.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.util;

public interface OnClinicHistorySelectedListener {
    void onClinicHistorySelected(int clinicHistoryId);
}
