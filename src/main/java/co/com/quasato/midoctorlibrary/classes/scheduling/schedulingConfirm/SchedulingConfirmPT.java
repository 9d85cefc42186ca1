/*
 * Presenter for the confirmation screen. It forwards the view's request for the final appointment
 * message to the confirm package's FirebaseManager and hands the reply, null included, straight to
 * the view's loadFinalMessage. start and finish do nothing.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingConfirm;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.common.models.AppointmentMessageModel;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingConfirm.data.FirebaseManager;

public class SchedulingConfirmPT implements SchedulingConfirmCT.Presenter{

    private Context           mContext;
    private SchedulingConfirmCT.View mView;
    private FirebaseManager  mFirebase;

    public SchedulingConfirmPT(SchedulingConfirmCT.View view, Context context){
        this.mView = view;
        this.mContext = context;
        mFirebase = new FirebaseManager();
    }

    @Override
    public void start() {

    }

    @Override
    public void finish() {

    }

    @Override
    public void getAppointmentFinalMessage(String idAgreement, String specialityCode) {
        // The answer arrives later through this callback. A null reply also reaches the view,
        // which then finishes the activity without showing a dialog.
        mFirebase.getAppointmentFinalMessage(idAgreement, specialityCode, new OnFirebaseValue<AppointmentMessageModel>() {
            @Override
            public void onResponse(AppointmentMessageModel response) {
                Log.d("TEST_SCHEDULING_CONFIRM","Responde: " + response);
                mView.loadFinalMessage(response);
            }
        });
    }
}
