/*
 * Presenter for the scheduling summary screen. As soon as it is built, it asks a Firebase-backed
 * manager for the scheduling reasons and passes them to the view. It also sends appointment
 * creation and rescheduling through a Volley-backed manager. Both request methods show the view's
 * progress bar before the call, hide it on every outcome, and then report either success or an
 * error string resource. A reply without a "code" key counts as success, and any reply that
 * carries "code" is treated as a refusal from the service.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingSummary;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.Appointment;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingSummary.data.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingSummary.data.VolleyManager;

import com.android.volley.VolleyError;

import java.util.List;

import org.json.JSONObject;

/**
 * PT de SchedulingSummary
 */
public class SchedulingSummaryPT implements SchedulingSummaryCT.Presenter {

    /**
     * The view that every callback reports back to; no result is kept in the presenter itself.
     */
    private SchedulingSummaryCT.View mView;
    private Context mContext;
    private FirebaseManager mFirebase;
    private VolleyManager volleyManager;


    /**
     * Both managers are built before start() runs, because start() uses mFirebase. The reasons
     * request is therefore already in flight when the constructor returns.
     */
    public SchedulingSummaryPT(SchedulingSummaryCT.View view, Context context) {
        this.mView = view;
        this.mContext = context;

        mFirebase = new FirebaseManager();
        volleyManager = new VolleyManager(this.mContext);

        start();
    }

    /**
     * Obtiene los motivos para agendar
     */
    @Override
    public void start() {
        // The list goes to the view unchanged; the view decides what to do with a null or empty
        // list.
        mFirebase.getScheduleReason(new OnFirebaseValue<List<String>>() {
            @Override
            public void onResponse(List<String> response) {
                mView.loadScheduleReasons(response);
            }
        });
    }

    /**
     * There is nothing to release or cancel, so pending Volley and Firebase callbacks can still
     * reach mView afterwards.
     */
    @Override
    public void finish() {

    }

    /**
     * Crea un agendamiento
     * @param appointment objeto model
     */
    @Override
    public void createAppointment(Appointment appointment) {
        mView.showProgressBar();
        this.volleyManager.createScheduling(appointment, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d("TEST_SUMMARY", "JsonObject: "+jsonObject);
                // Success means only that the key is absent. For example, {"id":5} shows the
                // result, while {"code":400} shows the no-scheduling message. The progress bar is
                // hidden in both branches before the view is told anything.
                if (!jsonObject.has("code")) {
                    mView.hideProgressBar();
                    mView.getResultAppointment();
                } else {
                    mView.hideProgressBar();
                    mView.showMessageError(R.string.mdl_vive_scheduling_no_scheduling_available_service);
                }
            }
            // Network and HTTP failures use the general error string, not the scheduling-specific
            // one used when the server replies with a code.
            @Override
            public void onError(VolleyError error) {
                Log.d("TEST_SUMMARY", "Volley Error: "+error);
                mView.hideProgressBar();
                mView.showMessageError(R.string.mdl_general_error);
            }
        });
    }

    /**
     * Reagenda un agendamiento
     * @param appointment objeto model
     */
    @Override
    public void createRescheduling(Appointment appointment) {
        mView.showProgressBar();
        // Same flow as createAppointment, but it calls the rescheduling request and uses its own
        // refusal message.
        this.volleyManager.createResScheduling(appointment, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d("TEST_SUMMARY", "JsonObject: "+jsonObject);
                if (!jsonObject.has("code")) {
                    mView.hideProgressBar();
                    mView.getResultAppointment();
                } else {
                    mView.hideProgressBar();
                    mView.showMessageError(R.string.mdl_vive_scheduling_no_rescheduling_available_service);
                }
            }
            @Override
            public void onError(VolleyError error) {
                Log.d("TEST_SUMMARY", "Volley Error: "+error);
                mView.hideProgressBar();
                mView.showMessageError(R.string.mdl_general_error);
            }
        });
    }
}
