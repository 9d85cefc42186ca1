/*
 * Fragment that shows the suggested-doctor screen and forwards every user action to its presenter.
 * onCreateView inflates the layout, finds the widgets and sets a reversed horizontal layout for
 * the doctor list. It then creates SuggesteDoctorPT with the fragment arguments, binds the list
 * adapter and calls start, in that order, before wiring the call-again and chat buttons.
 * Navigation methods hand bundles to mListener, the listener inherited from MiDoctorFragment.
 */
package co.com.quasato.midoctorlibrary.classes.chat.suggestedoctor;

import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.model.Doctor;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;
import co.com.quasato.midoctorlibrary.classes.general.RoundCornerTransform;
import co.com.quasato.midoctorlibrary.classes.general.UtilGetColor;

import com.squareup.picasso.Picasso;

public class SuggesteDoctorVW  extends MiDoctorFragment implements SuggesteDoctorCT.View {

    private static final String TAG = SuggesteDoctorVW.class.getSimpleName();
    Bundle args;
    /**
     * Value passed to the photo transform; it is measured on first use and reused afterwards.
     */
    private Integer photoMeasureSize;
    private ImageView imgDoctor;
    private TextView nameDoctor;
    private TextView specialtyDoctor;
    private TextView vipDoctor;
    private TextView txtAvailability;
    private ImageButton callAgain;
    private ImageButton startChat;
    private ImageButton scheduleAppointment;
    private TextView scheduleAppointmentText;
    private ConstraintLayout loadingView;
    private SuggesteDoctorCT.Presenter mPresenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.mdl_chat_suggestedoctor_vw, container, false);
        mListener.setToolbarTitle(getContext().getString(R.string.mdl_suggestedoctor_suggested_doctor));

        imgDoctor = view.findViewById(R.id.mdl_chat_suggestdoctor_imgDoctor);
        nameDoctor = view.findViewById(R.id.mdl_chat_suggestdoctor_nameDoctor);
        specialtyDoctor = view.findViewById(R.id.mdl_chat_suggestdoctor_specialtyDoctor);
        vipDoctor = view.findViewById(R.id.mdl_chat_suggestdoctor_vipDoctor);
        callAgain = view.findViewById(R.id.mdl_chat_suggestdoctor_callAgain);
        startChat = view.findViewById(R.id.mdl_chat_suggestdoctor_startChat);
        scheduleAppointment = view.findViewById(R.id.mdl_chat_suggestdoctor_scheduleAppointment);
        scheduleAppointmentText = view.findViewById(R.id.mdl_chat_suggestdoctor_scheduleAppointmentText);
        txtAvailability = view.findViewById(R.id.mdl_chat_suggestdoctor_availability);
        loadingView = view.findViewById(R.id.mdl_suggestedoctor_loadingview);
        RecyclerView doctorRv = view.findViewById(R.id.mdl_chat_suggestdoctor_suggestedDoctorRV);

        // The presenter reads idVideoCall, idPatient and the family and agreement keys from these
        // arguments.
        args = getArguments();

        // Horizontal with reverseLayout true, so in a left-to-right layout the first doctor sits
        // at the right end. stackFromEnd is also set.
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true);
        llm.setStackFromEnd(true);
        doctorRv.setLayoutManager(llm);

        mPresenter = new SuggesteDoctorPT(this, args, getContext(), (AppCompatActivity) getActivity());
        // The adapter must be bound before start, because the reply handler fills it.
        mPresenter.setDoctorAdapter(doctorRv);
        mPresenter.start();

        callAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.callAgainDoctor();
            }
        });

        startChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.startChatDoctor();
            }
        });

        return view;
    }

    @Override
    public void showMessage(String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    @Override
    public void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void setPhotoDoctor(Uri uri) {
        if(photoMeasureSize == null) {
            // Measures with a 64 px width cap and unbounded height, then doubles the measured
            // height. The result becomes RoundCornerTransform's first argument.
            imgDoctor.measure(View.MeasureSpec.makeMeasureSpec(64,View.MeasureSpec.AT_MOST),View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
            photoMeasureSize = imgDoctor.getMeasuredHeight() * 2;
            Log.i("ChatVW.IMAGE", "onBindViewHolder: " + photoMeasureSize);
        }
        // A null uri leaves whatever image the view already shows.
        if(uri != null) {
            Picasso.get()
                    .load(uri)
                    .placeholder(R.drawable.mdl_user_icon)
                    .fit()
                    .transform(new RoundCornerTransform(photoMeasureSize, 0))
                    .into(imgDoctor);
        }
    }

    @Override
    public void setFullNameDoctor(String fullNameDoctor) {
        nameDoctor.setText(fullNameDoctor);
    }

    @Override
    public void setSpecialityDoctor(String specialtyDoctor) {
        this.specialtyDoctor.setText(specialtyDoctor);
    }

    @Override
    public void setVisibilityVIPDoctor(int visibility) {
        vipDoctor.setVisibility(visibility);
    }

    @Override
    public void setVisibilityScheduleAppointment(int visibility) {
        scheduleAppointment.setVisibility(visibility);
        scheduleAppointmentText.setVisibility(visibility);
    }

    @Override
    public void launchCall(Bundle args) {
        // Without the listener the call request is dropped after logging.
        if(mListener == null) {
            Log.e(TAG, "launchCall: Suggested MOST BE ON MIDOCTORACTIVITY");
            return;
        }
        mListener.launchCalling(args);
    }

    @Override
    public void disableActions(boolean enable) {
        // true disables both buttons and false enables them.
        callAgain.setEnabled(!enable);
        startChat.setEnabled(!enable);
    }

    @Override
    public void startChatDoctor(Bundle args) {
        mListener.launchChat(args);
    }

    @Override
    public void goBakToChat() {
        mListener.goBackToChat();
    }

    @Override
    public void showToast(String labelText, int duration) {
        showToastText(labelText, duration);
    }

    @Override
    public void setAvailabilityDoctor(Doctor.Availability availability) {
        UtilGetColor utilColors = new UtilGetColor();
        // Assumes the availability background is a GradientDrawable, and the cast fails otherwise.
        // The tint is applied to that drawable in place.
        GradientDrawable bg = (GradientDrawable)txtAvailability.getBackground();
        // Only these four states change the tint; any other state keeps the previous colour.
        switch(availability) {
            case DISPONIBLE:
                DrawableCompat.setTint(bg,utilColors.getColorVersion(getContext(), R.color.mdl_doctor_availability_available));
                break;
            case OCUPADO:
                DrawableCompat.setTint(bg,utilColors.getColorVersion(getContext(), R.color.mdl_doctor_availability_busy));
                break;
            case AUSENTE:
                DrawableCompat.setTint(bg,utilColors.getColorVersion(getContext(), R.color.mdl_doctor_availability_missing));
                break;
            case DESCONECTADO:
                DrawableCompat.setTint(bg,utilColors.getColorVersion(getContext(), R.color.mdl_doctor_availability_offline));
                break;
        }
    }

    @Override
    public void navigateToFragment(Fragment frg) {
        mListener.navigateToFragment(frg);
    }
}
