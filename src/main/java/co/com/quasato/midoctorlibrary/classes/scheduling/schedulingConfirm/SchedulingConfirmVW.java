/*
 * Fragment that shows a summary of the appointment being confirmed (type, place, date, hour range,
 * patient name and photo) with a Continue button. Pressing Continue asks SchedulingConfirmPT for
 * the final message, and the reply comes back through loadFinalMessage. With a message, a
 * GeneralDialog appears whose accept closes the activity through the controller listener; with no
 * message, the activity closes at once. The appointment and listener live in static fields set by
 * newInstance, not in the arguments Bundle, so every instance shares them. The photo loads in
 * onCreateView, while the text fields fill when the fragment becomes visible.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingConfirm;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.common.dialog.GeneralDialog;
import co.com.quasato.midoctorlibrary.classes.common.models.AppointmentMessageModel;
import co.com.quasato.midoctorlibrary.classes.scheduling.SchedulingControllerCT;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.Appointment;
import co.com.quasato.midoctorlibrary.classes.scheduling.util.Utils;
import co.com.quasato.midoctorlibrary.classes.general.RoundCornerTransform;

import com.squareup.picasso.Picasso;

public class SchedulingConfirmVW extends Fragment
        implements SchedulingConfirmCT.View {

    private View          view;
    /**
     * Static, so newInstance overwrites it for all instances, and onCreateView, the click handler
     * and setUserVisibleHint all read this shared value.
     */
    private static Appointment   appointment;
    private TextView      tvTypeDate;
    private TextView      tvTypeConsult;
    private TextView      tvDateConsult;
    private TextView      tvHourConsult;
    private TextView      tvNamePatient;
    private ImageView     imgPicPatient;
    private TextView      txtBtnContinue;
    private LinearLayout  containerContinue;
    private SchedulingConfirmCT.Presenter mPresenter;
    GeneralDialog appointmentFinalMessageDialog;
    /**
     * Static like appointment; its finishActivity call ends the flow after the final message.
     */
    private static SchedulingControllerCT.View listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflation must come before init, because init looks up every widget inside this view.
        view = inflater.inflate(R.layout.fragment_scheduling_confirm, container, false);

        init();
        mPresenter = new SchedulingConfirmPT(this, getContext());
        txtBtnContinue.setText("Continuar");

        containerContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // If appointment or its speciality is null, the resulting exception is caught
                    // and logged, and the click has no other effect.
                    mPresenter.getAppointmentFinalMessage(appointment.getIdAgreement(), appointment.getTypeSpeciality().getCode());
                }catch (Exception e){
                    Log.e("ERROR_CONFIRM","Exception getAppointmentFinalMessage"+e);
                }
            }
        });

        // The photo is requested only for a non-null, non-empty URL; otherwise the layout's own
        // image remains. Picasso rounds it with a 10 dp radius converted to pixels, and shows
        // ic_user if loading fails.
        if (appointment != null && appointment.getPicProfilePatient() != null){
            Log.d("TEST_PHOTO", "set photo: " + appointment.getPicProfilePatient());
            if (!appointment.getPicProfilePatient().isEmpty()) {
                Picasso.get().load(appointment.getPicProfilePatient())
                        .transform(new RoundCornerTransform(Utils.convertDpToPixels(requireContext(), 10), 0))
                        .error(R.drawable.ic_user)
                        .into(imgPicPatient);
            }
        }

        return view;
    }

    private void init(){
        tvTypeDate      = view.findViewById(R.id.text_view_type_date);
        tvTypeConsult   = view.findViewById(R.id.text_view_type_consult);
        tvDateConsult   = view.findViewById(R.id.text_view_date);
        tvHourConsult   = view.findViewById(R.id.text_view_hour_date);
        tvNamePatient   = view.findViewById(R.id.text_view_name_patient);
        imgPicPatient   = view.findViewById(R.id.image_view_profile_pic_confirm);
        containerContinue = view.findViewById(R.id.container_continue);
        txtBtnContinue = containerContinue.findViewById(R.id.custom_button_with_image_text_view_title_button);
    }

    public static SchedulingConfirmVW newInstance(SchedulingControllerCT.View view,Appointment obj) {
        SchedulingConfirmVW fragment = new SchedulingConfirmVW();
        // The Bundle stays empty because the data goes through the static fields, so calling
        // newInstance again changes what existing instances show.
        Bundle args = new Bundle();
        listener = view;
        appointment = obj;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Text is filled only when the fragment becomes visible, using the static appointment;
        // onCreateView does not fill it.
        if (isVisibleToUser) {
            loadDataFromModel(appointment);
        }
    }

    private void loadDataFromModel(Appointment appointment){
        if (appointment != null){
            tvTypeDate.setText(appointment.getTypeSpeciality().getName());
            // This is an exact, case-sensitive match. "Virtual" is shown as text, and any other
            // value shows the address with a house icon on the left.
            if(appointment.getTypeScheduling().equals("Virtual")){
                tvTypeConsult.setText(appointment.getTypeScheduling());
            }else{
                tvTypeConsult.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_house_scheduling,0,0,0);
                tvTypeConsult.setText(appointment.getAddress());
            }
            tvDateConsult.setText(appointment.getDateSelected());
            tvHourConsult.setText(appointment.getRangeHour());
            tvNamePatient.setText(appointment.getNamePatient());
        }
    }

    @Override
    public void loadFinalMessage(AppointmentMessageModel appointmentMessageModel) {
        try {
            // A null reply closes the activity at once, with no dialog.
            if (appointmentMessageModel != null){
                appointmentFinalMessageDialog = new GeneralDialog.Builder()
                        .title(appointmentMessageModel.getTitle())
                        .message(appointmentMessageModel.getContent())
                        .subtitle(appointmentMessageModel.getSubtitle())
                        .textButton(getString(R.string.mdl_vive_scheduling_dialog_button))
                        .iconButton(R.drawable.ic_mdl_custom_button_arrow)
                        .build();
                appointmentFinalMessageDialog.setListener(new GeneralDialog.OnGeneralDialogListener() {
                    @Override
                    public void onAccept() {
                        listener.finishActivity();
                    }
                });
                // Exceptions from building or showing the dialog, or from a null listener, are
                // caught below and only logged.
                appointmentFinalMessageDialog.show(getFragmentManager(), "SCHEDULING_CONFIRM");
            }else{
                listener.finishActivity();
            }
        }catch (Exception e){
            Log.e("ERROR_CONFIRM","Exception "+e);
        }
    }
}
