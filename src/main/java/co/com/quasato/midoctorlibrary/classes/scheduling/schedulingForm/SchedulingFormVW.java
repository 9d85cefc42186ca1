/*
 * Runs the first page of the booking wizard as a fragment that talks to a SchedulingFormPT
 * presenter and to the wizard's controller through the static fields newInstance sets.
 * onCreateView binds the views, builds the presenter from the bundle, asks for the beneficiary and
 * the agreement's consent, and offers only the schedule types marked viewmobile. Choosing a type
 * rebuilds the cities spinner and choosing a city rebuilds the specialities spinner, while the
 * presenter answers through the load and set methods. Continue validates the form, copies the
 * choices into the shared Appointment and asks for the cost, and processCost then shows the price,
 * moves to the next page or reports that booking is not available.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.beneficiary.data.model.Beneficiary;
import co.com.quasato.midoctorlibrary.classes.scheduling.SchedulingControllerCT;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.AdditionalData;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.Appointment;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.DataConfigModel;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.UserData;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.Cities;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.ConsultCostModel;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.DocumentType;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.Gender;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.HealthProvider;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.InformedConsent;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.ScheduleType;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.SpecialityType;
import co.com.quasato.midoctorlibrary.classes.scheduling.util.Utils;
import co.com.quasato.midoctorlibrary.classes.general.RoundCornerTransform;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * First page of a new booking: shows the beneficiary, and lets the user pick the type of
 * appointment, the city (of that type), the speciality (of that city) and the EPS, and accept the
 * agreement's informed consent. Continue asks the service for the cost; once the user has seen it
 * the appointment is complete for the dates, summary and confirm pages.
 */
public class SchedulingFormVW extends Fragment implements SchedulingFormCT.View {

    /**
     * Root of the inflated layout; init searches it, so it must be set before init runs.
     */
    private View view;
    /**
     * Static like the other pages of the wizard: set by newInstance and shared by every instance.
     */
    private static SchedulingControllerCT.View listener;
    private static Bundle args;
    private static Appointment appointment;
    private static DataConfigModel dataConfigModel;

    /**
     * Only created when the static bundle is present; without it no listeners are attached and the
     * form does nothing.
     */
    private SchedulingFormPT mPresenter;
    private ImageView imgPicPatient;
    private TextView tvNamePatient, tvDocumentNumber, txtBtnContinue;
    private TextView tvInformedConsentTitle, tvInformedConsentContent;
    private Spinner spinDocumentType, spinGender, spinRelationship, spinEps, spinScheduleType, spinCity, spinSpeciality;
    private EditText etMobile, etAddress;
    private CheckBox cbInformedConsent;
    private LinearLayout containerInformedConsent, containerContinue;

    /**
     * Null until loadBeneficiaryData runs; the select helpers wait for it.
     */
    private Beneficiary beneficiary;
    /**
     * Kept so the beneficiary's document type can be matched against the catalog; null until the
     * catalog arrives.
     */
    private ArrayList<DocumentType> documentTypes;
    /**
     * Same role for the gender catalog.
     */
    private ArrayList<Gender> genders;
    /**
     * Given by the presenter through setConsultCostModel and sent with the cost request; while it
     * is null the form never passes validation.
     */
    private ConsultCostModel consultCostModel;
    /**
     * Given by the presenter; setUserdata only attaches user data once this object exists, so it
     * must be set first.
     */
    private AdditionalData additionalData;
    /**
     * Null means no consent is shown and none has to be accepted.
     */
    private InformedConsent informedConsent;

    public SchedulingFormVW() {
        // Required empty public constructor
    }

    /**
     * Must run before the fragment's view is created, because onCreateView reads the static fields
     * it sets; the returned fragment carries no arguments of its own.
     */
    public static SchedulingFormVW newInstance(SchedulingControllerCT.View mListener, Bundle bundle, Appointment model,
                                               DataConfigModel config) {
        SchedulingFormVW.listener = mListener;
        SchedulingFormVW.args = bundle;
        SchedulingFormVW.appointment = model;
        SchedulingFormVW.dataConfigModel = config;
        return new SchedulingFormVW();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_scheduling_form, container, false);
        // Views are bound before the presenter exists, since its constructor already loads the
        // catalogs and the photo.
        init();
        txtBtnContinue.setText("Continuar");
        // Without the bundle the view is returned with empty spinners and no click or selection
        // handlers.
        if (args == null) return view;

        mPresenter = new SchedulingFormPT(this, getContext(), args);
        // The patient id comes straight from the bundle's ID_BENEFICIARIO entry, so it is on the
        // appointment even before the beneficiary's data loads.
        appointment.setIdPatient(args.getString("ID_BENEFICIARIO"));
        mPresenter.loadBeneficiary();

        // Only schedule types marked viewmobile are offered: with three configured types of which
        // one is not marked, the spinner shows two.
        List<ScheduleType> scheduleTypes = new ArrayList<>();
        if (dataConfigModel.getScheduleTypes() != null) {
            for (ScheduleType scheduleType : dataConfigModel.getScheduleTypes()) {
                if (scheduleType.isViewmobile()) {
                    scheduleTypes.add(scheduleType);
                }
            }
        }
        // With no offered type the spinner never gets an adapter, so nothing can be selected and
        // validation always stops at the schedule type.
        if (!scheduleTypes.isEmpty()) {
            mPresenter.loadScheduleTypes(scheduleTypes);
        }
        mPresenter.getInformedConsent(appointment.getIdAgreement());

        spinScheduleType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int i, long l) {
                // Selecting a type rebuilds the cities list from the configuration each time.
                ScheduleType scheduleType = (ScheduleType) adapterView.getItemAtPosition(i);
                // Only the cities offered for the chosen type; none until a type is chosen.
                List<Cities> cities = new ArrayList<>();
                // A city is kept only when its type code equals the chosen one, e.g. code 2 keeps
                // the cities configured for type 2; cities with no type are never kept.
                if (scheduleType.getCode() != 0 && dataConfigModel.getDataCities() != null) {
                    for (Cities city : dataConfigModel.getDataCities()) {
                        if (city.getScheduleType() != null && city.getScheduleType().getCode() == scheduleType.getCode()) {
                            cities.add(city);
                        }
                    }
                }
                loadSpinnerCities(cities);
                // The address field is disabled for the virtual type; fillAppointment also blanks
                // the address in that case.
                etAddress.setEnabled(!isVirtual(scheduleType));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spinCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int i, long l) {
                Cities city = (Cities) adapterView.getItemAtPosition(i);
                // A city with no specialities gets an empty list, so the spinner is cleared
                // instead of keeping the previous city's options.
                loadSpecialities(city.getSpecialities() != null ? city.getSpecialities() : new ArrayList<SpecialityType>());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                loadSpecialities(new ArrayList<SpecialityType>());
            }
        });

        cbInformedConsent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The flag is stored on the presenter, and validateForm reads it back from there.
                mPresenter.acceptInformedConsent = checked;
            }
        });

        containerContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before any validation message or cost dialog appears.
                hideKeyBoard();
                // Order matters: the choices are validated, copied into the appointment, and only
                // then is the cost requested, whose answer arrives in processCost.
                if (validateForm()) {
                    fillAppointment();
                    mPresenter.getCostData(consultCostModel);
                }
            }
        });

        return view;
    }

    private void init() {
        imgPicPatient = view.findViewById(R.id.image_view_profile_pic_form);
        tvNamePatient = view.findViewById(R.id.text_view_name_patient_form);
        tvDocumentNumber = view.findViewById(R.id.text_view_document_number_form);
        spinDocumentType = view.findViewById(R.id.spinner_document_type_form);
        spinGender = view.findViewById(R.id.spinner_gender_form);
        etMobile = view.findViewById(R.id.edit_text_mobile_form);
        spinRelationship = view.findViewById(R.id.spinner_relationship_form);
        spinEps = view.findViewById(R.id.spinner_eps_form);
        spinScheduleType = view.findViewById(R.id.spinner_schedule_type_form);
        spinCity = view.findViewById(R.id.spinner_city_form);
        spinSpeciality = view.findViewById(R.id.spinner_speciality_form);
        etAddress = view.findViewById(R.id.edit_text_address_form);
        containerInformedConsent = view.findViewById(R.id.container_informed_consent);
        tvInformedConsentTitle = view.findViewById(R.id.text_view_informed_consent_title);
        tvInformedConsentContent = view.findViewById(R.id.text_view_informed_consent_content);
        cbInformedConsent = view.findViewById(R.id.check_box_informed_consent);
        containerContinue = view.findViewById(R.id.container_continue);
        txtBtnContinue = containerContinue.findViewById(R.id.custom_button_with_image_text_view_title_button);
    }

    private boolean isVirtual(ScheduleType scheduleType) {
        // Exact, case-sensitive match on the type's name: a type named "virtual" is not treated as
        // virtual.
        return "Virtual".equals(scheduleType.getName());
    }

    /**
     * The type, city and speciality must be chosen, and a consent that was shown must be accepted.
     */
    private boolean validateForm() {
        // consultCostModel is checked as well, because fillAppointment writes the city id into it
        // and the cost request sends it.
        if (consultCostModel == null || spinScheduleType.getSelectedItem() == null
                || ((ScheduleType) spinScheduleType.getSelectedItem()).getCode() == 0) {
            showMessage(getString(R.string.mdl_vive_scheduling_form_schedule_type_required));
            return false;
        }
        if (spinCity.getSelectedItem() == null) {
            showMessage(getString(R.string.mdl_vive_scheduling_form_city_required));
            return false;
        }
        if (spinSpeciality.getSelectedItem() == null) {
            showMessage(getString(R.string.mdl_vive_scheduling_form_speciality_required));
            return false;
        }
        if (informedConsent != null && !mPresenter.acceptInformedConsent) {
            showMessage(getString(R.string.mdl_vive_scheduling_form_informed_consent_required));
            return false;
        }
        return true;
    }

    private void fillAppointment() {
        // Precondition: validateForm returned true, so the type, city and speciality are selected;
        // the casts rely on each spinner's adapter holding those types.
        ScheduleType scheduleType = (ScheduleType) spinScheduleType.getSelectedItem();
        Cities city = (Cities) spinCity.getSelectedItem();
        appointment.setTypeScheduling(scheduleType.getName());
        // The type's code is stored as the medium of the event, beside its name.
        appointment.setMedioEvent(scheduleType.getCode());
        appointment.setCity(city);
        appointment.setTypeSpeciality((SpecialityType) spinSpeciality.getSelectedItem());
        // For a virtual type the address is sent empty even if the field still holds text.
        appointment.setAddress(isVirtual(scheduleType) ? "" : etAddress.getText().toString());
        appointment.setMobile(etMobile.getText().toString());
        // Gender and EPS are only written when selected, so an earlier value on the appointment
        // survives an empty spinner.
        if (spinGender.getSelectedItem() != null) {
            appointment.setGender((Gender) spinGender.getSelectedItem());
        }
        if (spinEps.getSelectedItem() != null) {
            appointment.setHealthProvider((HealthProvider) spinEps.getSelectedItem());
        }
        if (additionalData != null) {
            // The cost service takes the beneficiary's municipality as its city id.
            consultCostModel.setIdCiudadKh(additionalData.getMunicipalityCode().intValue());
        }
        // Both are attached to the shared appointment, which the later pages read.
        appointment.setCostModel(consultCostModel);
        appointment.setAdditionalData(additionalData);
    }

    private void goToDates() {
        // The only way forward: both processCost and the cost dialog's OK button end here.
        listener.nextPage();
    }

    @Override
    public void hideProgressBar() {
        // The progress bar and the controller's view always change together, here and in
        // showProgressBar.
        listener.hideProgressBar();
        listener.hideView();
    }

    @Override
    public void showProgressBar() {
        listener.showProgressBar();
        listener.showView();
    }

    @Override
    public void showMessageError() {
        showMessage(getString(R.string.mdl_general_error));
    }

    /**
     * A price is shown to the user before going on; a plain true status means the appointment has
     * no cost, and false that it cannot be booked.
     */
    @Override
    public void processCost(boolean status, Long value) {
        // A value takes precedence over status: any non-null value is stored as the cost.
        if (value != null) {
            appointment.setCost(value);
            if (value > 0) {
                // The price is formatted for the Colombian-Spanish locale, so 45000 is shown after
                // the $ sign with a thousands separator.
                showAlertDialog(String.format(new Locale("es", "CO"), "$%,d", value));
            } else {
                // Zero or a negative value goes straight to the dates page with no dialog.
                goToDates();
            }
        } else if (status) {
            appointment.setCost(0L);
            goToDates();
        } else {
            showMessage(getString(R.string.mdl_vive_scheduling_no_scheduling_available_service));
        }
    }

    @Override
    public void setUrlPhoto(String photo) {
        // The URL is stored on the appointment even when empty; only a non-empty one is loaded,
        // rounded with a 10 dp radius converted to pixels and no margin, with ic_user shown if
        // loading fails.
        appointment.setPicProfilePatient(photo);
        if (!photo.isEmpty()) {
            Picasso.get()
                    .load(photo)
                    .transform(new RoundCornerTransform(Utils.convertDpToPixels(requireContext(), 10.0F), 0))
                    .error(R.drawable.ic_user)
                    .into(imgPicPatient);
        }
    }

    @Override
    public void loadBeneficiaryData(Beneficiary beneficiary) {
        this.beneficiary = beneficiary;
        appointment.setNamePatient(beneficiary.nombre);
        tvNamePatient.setText(beneficiary.nombre);
        tvDocumentNumber.setText(beneficiary.documento);
        // The mobile field prefers celBeneficiary and falls back to phone when it is null.
        etMobile.setText(beneficiary.celBeneficiary != null ? beneficiary.celBeneficiary : beneficiary.phone);
        etAddress.setText(beneficiary.address);
        // The selection is tried now; if a catalog has not arrived yet, its load method repeats
        // the attempt.
        selectDocumentType();
        selectGender();
    }

    @Override
    public void loadInformedConsent(InformedConsent informedConsent) {
        // Kept for validateForm, which only demands acceptance when this is not null.
        this.informedConsent = informedConsent;
        if (informedConsent != null) {
            tvInformedConsentTitle.setText(informedConsent.getTitle());
            tvInformedConsentContent.setText(informedConsent.getContent());
            containerInformedConsent.setVisibility(View.VISIBLE);
        } else {
            containerInformedConsent.setVisibility(View.GONE);
        }
    }

    @Override
    public void loadSpinnerDocumentType(ArrayList<DocumentType> list) {
        // A null catalog becomes an empty list, and the list is kept so the beneficiary's type can
        // be matched whenever it arrives.
        documentTypes = list != null ? list : new ArrayList<DocumentType>();
        spinDocumentType.setAdapter(getAdapterSpinner(documentTypes));
        selectDocumentType();
    }

    @Override
    public void loadSpinnerGender(ArrayList<Gender> list) {
        genders = list != null ? list : new ArrayList<Gender>();
        spinGender.setAdapter(getAdapterSpinner(genders));
        selectGender();
    }

    @Override
    public void loadSpinnerCities(List<Cities> list) {
        spinCity.setAdapter(getAdapterSpinner(list));
        // An empty city list gives the city spinner nothing to select, so its listener never runs;
        // the specialities are cleared here instead.
        if (list.isEmpty()) {
            loadSpecialities(new ArrayList<SpecialityType>());
        }
    }

    @Override
    public void loadSpinnerListEPS(List<HealthProvider> list) {
        spinEps.setAdapter(getAdapterSpinner(list != null ? list : new ArrayList<HealthProvider>()));
    }

    @Override
    public void loadSpinnerRelationShips(List<String> list) {
        spinRelationship.setAdapter(getAdapterSpinner(list != null ? list : new ArrayList<String>()));
    }

    @Override
    public void loadSpinnerScheduleTypes(List<ScheduleType> scheduleTypeList) {
        spinScheduleType.setAdapter(getAdapterSpinner(scheduleTypeList));
    }

    @Override
    public void loadSpecialities(List<SpecialityType> specialityTypes) {
        spinSpeciality.setAdapter(getAdapterSpinner(specialityTypes));
    }

    @Override
    public void setConsultCostModel(ConsultCostModel consultCostModel) {
        this.consultCostModel = consultCostModel;
    }

    @Override
    public void setAdditionalDataModel(AdditionalData additionalDataModel) {
        this.additionalData = additionalDataModel;
    }

    /**
     * The same object is filled later by the IP lookup, so it is kept inside the additional data.
     */
    @Override
    public void setUserdata(UserData userData) {
        // If the additional data has not arrived yet, the user data is dropped rather than kept
        // for later.
        if (additionalData != null) {
            additionalData.setUserData(userData);
        }
    }

    /**
     * Shows the cost of the appointment; accepting it goes on to the dates page.
     */
    @Override
    public void showAlertDialog(String cost) {
        // Only OK moves on; closing the dialog any other way leaves the user on the form with the
        // cost already stored.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.DialogTheme);
        builder.setTitle(getString(R.string.mdl_vive_scheduling_alert_title))
                .setMessage(getString(R.string.mdl_vive_scheduling_form_cost_content, cost))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        goToDates();
                    }
                })
                .create()
                .show();
    }

    private void showMessage(String message) {
        // Plain message whose OK only closes it; the user stays on the form.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.DialogTheme);
        builder.setTitle(getString(R.string.mdl_vive_scheduling_alert_title))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    /**
     * The beneficiary's document type and gender are selected once both the catalog and the
     * beneficiary have arrived, whichever comes last.
     */
    private void selectDocumentType() {
        if (beneficiary == null || documentTypes == null) {
            return;
        }
        // The loop does not stop at the first match, so with duplicate codes the last matching
        // entry is selected.
        for (int i = 0; i < documentTypes.size(); i++) {
            // Entries with a null code are skipped, and a null beneficiary type matches nothing.
            if (documentTypes.get(i).getCODE() != null && documentTypes.get(i).getCODE().equals(beneficiary.documentType)) {
                spinDocumentType.setSelection(i);
            }
        }
    }

    /**
     * Same rule as selectDocumentType, for the gender catalog and the beneficiary's gender.
     */
    private void selectGender() {
        if (beneficiary == null || genders == null) {
            return;
        }
        for (int i = 0; i < genders.size(); i++) {
            if (genders.get(i).getCode() != null && genders.get(i).getCode().equals(beneficiary.gender)) {
                spinGender.setSelection(i);
            }
        }
    }

    private <T> ArrayAdapter<T> getAdapterSpinner(List<T> items) {
        // Items are labelled by their toString, as Cities does with its name.
        ArrayAdapter<T> adapter = new ArrayAdapter<T>(requireContext(), R.layout.spinner_item_scheduling, items);
        // The closed spinner uses the form's item layout, and the open list uses the platform's
        // default drop-down row.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void hideKeyBoard() {
        try {
            // The fragment's root view gives the window token; before the view exists or after it
            // is gone, nothing happens.
            View view = this.getView();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager)
                        requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            // Any failure is only logged, so a click still goes on to validation.
            Log.e("ERROR", "Error ocultando el teclado");
        }
    }
}
