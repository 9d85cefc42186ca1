/*
 * The e-triage conversation screen, acting as the passive side of ETriagePT. The presenter fills
 * the list through setMessagesAdapter and scrollToPosition, and switches the input on and off. It
 * calls enableInputWithType with an InputType constant that decides whether the field is typed in
 * or a date picker is opened. Send taps and picked dates go back to the presenter, and the static
 * doCall flag closes the screen when the user returns from the dialer.
 */
package co.com.quasato.midoctorlibrary.classes.chat.etriage;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import java.util.Calendar;

/**
 * E-triage chatbot screen: the conversation list, the option buttons inside it and an input field
 * that the presenter enables only when the chatbot asks for a typed answer or a date.
 */
public class ETriageVW extends MiDoctorFragment implements ETriageCT.View {

    /**
     * Set by the presenter after it opens the dialer; on coming back the screen closes.
     */
    public static boolean doCall = false;

    private ETriageCT.Presenter presenter;
    private RecyclerView recyclerMessages;
    private EditText inputText;
    private ImageButton btnSend;
    private View loadingView;
    /**
     * True while the presenter is asking for a date. Only then does a tap on the field open the
     * picker.
     */
    private boolean dateInput = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A flag left from an earlier screen must not close this one.
        doCall = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mdl_etriage_vw, container, false);
        recyclerMessages = view.findViewById(R.id.etriage_rv_messages);
        inputText = view.findViewById(R.id.etriage_input_text);
        btnSend = view.findViewById(R.id.etriage_btn_send);
        loadingView = view.findViewById(R.id.etriage_loading_view);

        // mListener comes from MiDoctorFragment and is the hosting activity's bridge.
        mListener.setToolbarTitle(getString(R.string.mdl_etriage_title));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Stacks rows from the bottom, so a short conversation sits next to the input like a chat.
        layoutManager.setStackFromEnd(true);
        recyclerMessages.setLayoutManager(layoutManager);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.sendMsgAction();
            }
        });
        // While a date is asked for, the field is not typed in: a tap opens the date picker.
        inputText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dateInput) {
                    showDatePicker();
                }
            }
        });

        // Created after the views are found, because start() may call back into this view straight
        // away, for example to set the adapter.
        presenter = new ETriagePT(this, getContext(), getArguments());
        presenter.start();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before close() so a later resume cannot close the screen a second
        // time.
        if (doCall) {
            doCall = false;
            close();
        }
    }

    private void showDatePicker() {
        // The picker opens on the date supplied by the presenter.
        Calendar calendar = presenter.getCalendar();
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                presenter.onDateSet(year, month, dayOfMonth);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Future dates cannot be picked.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    @Override
    public void showLoading(boolean isLoading) {
        loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void close() {
        mListener.finishActivity();
    }

    @Override
    public void enableInput() {
        inputText.setEnabled(true);
        btnSend.setEnabled(true);
    }

    @Override
    public void disableInput() {
        inputText.setEnabled(false);
        btnSend.setEnabled(false);
    }

    /**
     * Types sent by the presenter: TYPE_TEXT_FLAG_NO_SUGGESTIONS alphanumeric, TYPE_NUMBER_FLAG_SIGNED
     * numeric, TYPE_DATETIME_VARIATION_DATE date, TYPE_TEXT_VARIATION_EMAIL_ADDRESS and TYPE_CLASS_PHONE.
     */
    @Override
    public void enableInputWithType(int type) {
        // Resets the date mode and focusability on every call, because the date case turns focus
        // off and would otherwise leave the field untypeable.
        dateInput = false;
        inputText.setFocusable(true);
        inputText.setFocusableInTouchMode(true);
        switch (type) {
            // The cases match the presenter's constants, not the input types that are set. For
            // example, TYPE_NUMBER_FLAG_SIGNED sets plain TYPE_CLASS_NUMBER.
            case InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS:
                inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
            case InputType.TYPE_NUMBER_FLAG_SIGNED:
                inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case InputType.TYPE_DATETIME_VARIATION_DATE:
                dateInput = true;
                inputText.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
                // Without focus no keyboard appears, so taps reach the click listener that opens
                // the picker.
                inputText.setFocusable(false);
                break;
            case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case InputType.TYPE_CLASS_PHONE:
                inputText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            // Any type not listed falls back to plain text.
            default:
                inputText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
        inputText.setEnabled(true);
        btnSend.setEnabled(true);
        // For a date, the picker opens at once instead of waiting for a tap.
        if (dateInput) {
            showDatePicker();
        }
    }

    @Override
    public void clearInput() {
        inputText.setText("");
    }

    @Override
    public void setInputText(String text) {
        inputText.setText(text);
    }

    @Override
    public String getInputText() {
        // Surrounding spaces are removed, so an answer of only spaces comes back empty.
        return inputText.getText().toString().trim();
    }

    @Override
    public void launchIntent(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void showAlertDialog(String message, final MiDoctor.OnCompleteListener<Object> listener) {
        // The dialog cannot be dismissed, so the listener always runs through OK, and it receives
        // null.
        new AlertDialog.Builder(requireContext(), R.style.DialogTheme)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onComplete(null);
                    }
                })
                .create().show();
    }

    @Override
    public void setMessagesAdapter(RecyclerView.Adapter adapter) {
        recyclerMessages.setAdapter(adapter);
    }

    @Override
    public void scrollToPosition(int position) {
        recyclerMessages.scrollToPosition(position);
    }
}
