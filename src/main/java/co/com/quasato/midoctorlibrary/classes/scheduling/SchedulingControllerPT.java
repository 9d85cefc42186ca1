/*
 * Presenter that forwards patient-name and patient-photo lookups to FirebaseManager and passes
 * each asynchronous answer straight to the view's setter. The two lookups are independent, so
 * their answers may arrive in either order.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling;

import android.content.Context;

import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.scheduling.data.FirebaseManager;

public class SchedulingControllerPT implements SchedulingControllerCT.Presenter {
    private SchedulingControllerCT.View mView;
    private FirebaseManager mFirebase;
    private Context mContext;

    public SchedulingControllerPT(SchedulingControllerCT.View mView, Context mContext) {
        this.mView = mView;
        this.mContext = mContext;
        // Built per presenter; both lookups share this one manager.
        mFirebase = new FirebaseManager();
    }

    @Override
    public void getPatientName(String idPatient) {
        mFirebase.getPatientName(idPatient, new OnFirebaseValue<String>() {
            @Override
            public void onResponse(String response) {
                // The response is passed on unfiltered, even if null; the view decides whether to
                // keep it.
                mView.setNamePatient(response);
            }
        });
    }

    @Override
    public void getPatientPhoto(String idPatient) {
        mFirebase.getPatientPhoto(idPatient, new OnFirebaseValue<String>() {
            @Override
            public void onResponse(String response) {
                mView.setPhotoPatient(response);
            }
        });
    }
}
