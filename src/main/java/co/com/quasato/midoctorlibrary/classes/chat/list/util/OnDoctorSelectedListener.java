package co.com.quasato.midoctorlibrary.classes.chat.list.util;

/**
 * Reports the position of the chosen doctor.
 */
public interface OnDoctorSelectedListener {
    public void onDoctorSelected(Integer pos);
}
