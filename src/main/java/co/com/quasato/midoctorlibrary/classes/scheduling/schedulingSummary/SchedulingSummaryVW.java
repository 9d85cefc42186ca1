/*
 * Fragment that summarises a pending appointment, collects the reason text and confirms a booking
 * or a rebooking through SchedulingSummaryPT. newInstance stores the controller listener, the
 * appointment and the rescheduling flag in static fields. Those values are shared by every
 * instance and are read in onCreateView, so they must be set before the fragment is created. The
 * summary labels are filled when the fragment is reported visible, and the reasons spinner is
 * filled when the presenter's Firebase reply arrives. The continue button runs validation, an
 * optional cost confirmation and then the presenter call. Progress display and moving to the next
 * page are delegated to the controller listener.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingSummary;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.common.dialog.GeneralDialog;
import co.com.quasato.midoctorlibrary.classes.scheduling.SchedulingControllerCT;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.Appointment;
import co.com.quasato.midoctorlibrary.classes.scheduling.util.Utils;
import co.com.quasato.midoctorlibrary.classes.general.RoundCornerTransform;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Vista de resumen de agendamiento (View)
 */
public class SchedulingSummaryVW extends Fragment implements SchedulingSummaryCT.View {

    private View view;
    /**
     * Controller callback, used for progress display and for moving forward after a successful
     * request.
     */
    private static SchedulingControllerCT.View listener;
    private SchedulingSummaryCT.Presenter mPresenter;
    private TextView tvTypeDate, tvTypeConsult, tvDateConsult, tvHourConsult, tvNamePatient, txtBtnContinue;
    private ImageView imgPicPatient;
    /**
     * The appointment being confirmed. validateReason writes the typed reason into it, so the
     * presenter receives the edited object.
     */
    private static Appointment appointment;
    private Spinner spinTypeDate;
    private EditText etReason;
    private LinearLayout containerContinue;
    /**
     * Chooses the action on confirm: true sends a rescheduling, false creates a new appointment.
     */
    private static boolean isRescheduling;

    public SchedulingSummaryVW() {

    }

    /**
     * Metodo On create de la vista.
     *
     * @return view de la vista
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_scheduling_summary, container, false);
        // Views must be bound before the presenter is created, because its constructor starts the
        // reasons request, whose reply writes into spinTypeDate.
        init();

        mPresenter = new SchedulingSummaryPT(SchedulingSummaryVW.this, getContext());

        // The button title is set in code and replaces whatever the included layout holds.
        txtBtnContinue.setText("Confirmar");

        containerContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateReason also saves the text on the appointment. New bookings go through
                // validateShowFinalMessage, which may ask for confirmation first, while a
                // rescheduling is sent straight away with no cost check.
                if (validateReason()) {
                    if (!isRescheduling) {
                        hideKeyBoard();
                        validateShowFinalMessage();
                    } else {
                        hideKeyBoard();
                        // Only exceptions thrown synchronously by the call are caught here;
                        // failures of the request itself come back through showMessageError.
                        try {
                            mPresenter.createRescheduling(appointment);
                        } catch (Exception ex) {
                            Log.e("TEST_SCHEDULING_ERROR", "Error: "+ex);
                            showAlertDialog(getString(R.string.mdl_general_error));
                        }
                    }
                }
            }
        });

        spinTypeDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The photo is loaded only for a non-null, non-empty URL; otherwise the layout's own image
        // stays. If loading fails, ic_user is shown, and corners are rounded with a 10 dp radius
        // converted to pixels.
        if (appointment != null && appointment.getPicProfilePatient() != null) {
            Log.d("TEST_PHOTO", "set photo: "+appointment.getPicProfilePatient());
            if (!appointment.getPicProfilePatient().isEmpty()) {
                Picasso.get()
                        .load(appointment.getPicProfilePatient())
                        .transform(new RoundCornerTransform(Utils.convertDpToPixels(requireContext(), 10.0F), 0))
                        .error(R.drawable.ic_user)
                        .into(imgPicPatient);
            }
        }

        return view;
    }

    /**
     * Labels are filled here rather than in onCreateView. loadDataFromModel uses the text views
     * bound in init, so this works only after the view has been inflated.
     */
    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);
        if (visible){
            loadDataFromModel(appointment);
        }
    }

    // Inicializar componentes
    private void init() {
        this.tvTypeDate = view.findViewById(R.id.text_view_type_date);
        this.tvTypeConsult = view.findViewById(R.id.text_view_type_consult);
        this.tvDateConsult = view.findViewById(R.id.text_view_date);
        this.tvHourConsult = view.findViewById(R.id.text_view_hour_date);
        this.tvNamePatient = view.findViewById(R.id.text_view_name_patient);
        this.imgPicPatient = view.findViewById(R.id.image_view_profile_pic_summary);
        this.spinTypeDate = view.findViewById(R.id.spinner_type_date);
        this.etReason = view.findViewById(R.id.edit_text_reason);
        this.containerContinue = view.findViewById(R.id.container_continue);
        // The title is looked up inside containerContinue, so the id is resolved within the
        // button's own layout.
        this.txtBtnContinue = containerContinue.findViewById(R.id.custom_button_with_image_text_view_title_button);
    }

    /**
     * Metodo de instancia de la vista
     *
     * @param  mListener listado escuchador del controller
     * @return Instancia de objeto
     */
    public static SchedulingSummaryVW newInstance(SchedulingControllerCT.View mListener, boolean isRescheduling, Appointment model) {
        // These are static assignments, so a later call replaces the values seen by any existing
        // instance as well.
        SchedulingSummaryVW.listener = mListener;
        SchedulingSummaryVW.appointment = model;
        SchedulingSummaryVW.isRescheduling = isRescheduling;
        return new SchedulingSummaryVW();
    }

    /**
     * Carga la lista de los motibos de agendamiento
     *
     * @param  reasons lista de motivos
     */
    @Override
    public void loadScheduleReasons(List<String> reasons) {
        // A null or empty list leaves the spinner without an adapter. A non-empty list is copied
        // into an array of the same size to build the adapter.
        if (reasons != null && reasons.size() > 0) {
            String[] reasson = new String[reasons.size()];
            reasons.toArray(reasson);
            spinTypeDate.setAdapter(getAdapterSpinner(reasson));
        }
    }

    /**
     * adaptador del spinner motivos de agendamiento
     *
     * @param  reasons motivos a mostrar en el spinner
     * @return Instancia tipo adaptador del spinner
     */
    private ArrayAdapter<String> getAdapterSpinner(String[] reasons) {
        // The closed spinner uses the library's item layout, and the open list uses the platform's
        // simple dropdown layout.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireContext(),
                R.layout.spinner_item_scheduling, reasons);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Valida la razón de la consulta
     *
     * @return Boolean que retorna si es valido el motivo de la consulta
     */
    private boolean validateReason() {
        // Only an empty string is rejected. For example, " " passes and is stored as the reason.
        if (etReason.getText().toString().isEmpty()) {
            showAlertDialog(getString(R.string.mdl_vive_scheduling_reason_required));
            return false;
        } else {
            appointment.setReason(etReason.getText().toString());
            return true;
        }
    }

    /**
     * alerta de generar dialogo
     *
     * @param  message mensaje a mostrar en el dialogo
     */
    public void showAlertDialog(String message) {
        // Every alert in this class shares the same title, and the single OK button only closes
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.DialogTheme);
        builder.setTitle(getString(R.string.mdl_vive_scheduling_alert_title)).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Carga los datos desde el model Appointment
     *
     * @param  model modelo de Appoinment
     */
    private void loadDataFromModel(Appointment model) {
        if (model != null) {
            // Once the model is non-null, the speciality and scheduling type are read without null
            // checks. The comparison is exact: "Virtual" shows that text, while any other value,
            // including "virtual", shows the house icon and the address.
            tvTypeDate.setText(model.getTypeSpeciality().getName());
            if (model.getTypeScheduling().equals("Virtual")) {
                tvTypeConsult.setText(model.getTypeScheduling());
            } else {
                tvTypeConsult.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_house_scheduling,
                        0, 0, 0);
                tvTypeConsult.setText(model.getAddress());
            }
            tvDateConsult.setText(model.getDateSelected());
            tvHourConsult.setText(model.getRangeHour());
            tvNamePatient.setText(model.getNamePatient());
        }
    }

    /**
     * Avanza a la siguiente página tras crear el agendamiento
     */
    @Override
    public void getResultAppointment() {
        // Called by the presenter on success; the controller moves to its next page and this
        // fragment keeps no state.
        listener.nextPage();
    }

    /**
     * Valida si se requiere mensaje de confirmación
     */
    private void validateShowFinalMessage() {
        // A cost above zero asks the user to confirm first. For example, cost 0 (or a negative
        // value) sends the request immediately.
        if (appointment.getCost() > 0) {
            loadConfirmMessage();
        } else {
            try {
                mPresenter.createAppointment(appointment);
            } catch (Exception ex) {
                Log.e("TEST_SCHEDULING_ERROR", "Error: "+ex);
                showAlertDialog(getString(R.string.mdl_general_error));
            }
        }
    }

    /**
     * Carga el mensaje de confirmación
     */
    private void loadConfirmMessage() {
        GeneralDialog dialog = new GeneralDialog.Builder()
                .title(getString(R.string.mdl_vive_scheduling_dialog_title))
                .message(getString(R.string.mdl_vive_scheduling_confirm_content))
                .textButton(getString(R.string.mdl_vive_scheduling_dialog_button))
                .iconButton(R.drawable.ic_mdl_custom_button_arrow).build();
        // Only acceptance is handled, so closing the dialog any other way sends nothing.
        dialog.setListener(new GeneralDialog.OnGeneralDialogListener() {
            @Override
            public void onAccept() {
                try {
                    mPresenter.createAppointment(appointment);
                } catch (Exception ex) {
                    Log.e("TEST_SCHEDULING_ERROR", "Error: "+ex);
                    showAlertDialog(getString(R.string.mdl_general_error));
                }
            }
        });
        dialog.show(getFragmentManager(), "SCHEDULING_SUMMARY");
    }

    /**
     * Muestra mensaje de error desde el presentador
     *
     * @param  msg mensaje del código de referencia del string
     */
    @Override
    public void showMessageError(int msg) {
        // msg is a string resource id from the presenter and is resolved to text here.
        showAlertDialog(getString(msg));
    }

    /**
     * Oculta el teclado
     */
    private void hideKeyBoard() {
        try {
            // Uses the window token of the fragment's root view. If there is no view, nothing is
            // done, and any exception is only logged.
            View view = this.getView();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager)
                        requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            Log.e("ERROR", "Error ocultando el teclado");
        }
    }

    /**
     * Shows the controller's progress bar and also calls its showView; hideProgressBar undoes both
     * in the same order.
     */
    @Override
    public void showProgressBar() {
        listener.showProgressBar();
        listener.showView();
    }

    @Override
    public void hideProgressBar() {
        listener.hideProgressBar();
        listener.hideView();
    }
}
