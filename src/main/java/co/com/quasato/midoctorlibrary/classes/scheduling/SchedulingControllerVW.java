/*
 * Activity that walks the user through booking or rescheduling an appointment as ViewPager pages,
 * with a step indicator above them. A rescheduling flag from the intent picks the flow.
 * Rescheduling gives three pages (dates, summary, confirm) prefilled from intent extras; booking
 * gives four pages, starting with a form configured from the DataConfig extra. All pages receive
 * the same Appointment instance, which the activity fills from the extras. Back navigation, from
 * the toolbar button or the system key, moves one page back or closes the activity, depending on
 * the page and the flow.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.Appointment;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.DataConfigModel;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingConfirm.SchedulingConfirmVW;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.SchedulingDatesVW;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.SchedulingFormVW;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.Cities;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.SpecialityType;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingSummary.SchedulingSummaryVW;
import co.com.quasato.midoctorlibrary.classes.scheduling.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SchedulingControllerVW extends FragmentActivity implements SchedulingControllerCT.View {
    private ImageView imgStep1, imgStep2, imgStep3, imgStep4;
    private Toolbar toolbar;
    private TextView txtTitle;
    private ImageButton btnBack, btnInformation;
    private View viewStep1, viewStep2, viewStep3, view;
    private ViewPager viewPager;

    private ProgressBar progressBar;

    /**
     * Intent extras, kept because the form page is built from them.
     */
    private Bundle args;
    private boolean isRescheduling = false;
    /**
     * A single instance passed by reference to every page fragment; the activity fills it from the
     * extras and from presenter results.
     */
    private Appointment appointment;
    /**
     * Created only in the rescheduling flow, so it stays null in the booking flow.
     */
    private SchedulingControllerCT.Presenter mPresenter;
    private DataConfigModel dataConfigModel;


    /**
     * Keeps the stepper in sync with the visible page.
     */
    ViewPager.OnPageChangeListener viewListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Once the user leaves the first page, the information button stays hidden for good;
            // only onCreate makes it visible.
            if (position > 0) {
                btnInformation.setVisibility(View.GONE);
            }
            updateStepper(position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduling_controller);
        // The views must be looked up before the title and button are set below.
        init();

        txtTitle.setText(getString(R.string.mdl_vive_scheduling_title));
        btnInformation.setVisibility(View.VISIBLE);

        args = getIntent().getExtras();

        if (args != null) {
            Log.d("TEST_SCHEDULING", "Args: " + Utils.bundle2string(args));
            // Missing extras or a missing flag mean the normal four-page booking flow.
            this.isRescheduling = args.getBoolean("isRescheduling", false);
        }
        // Created before the adapter so every fragment it builds gets this same object.
        appointment = new Appointment();
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager(), isRescheduling));

        viewPager.addOnPageChangeListener(viewListener);
        if (isRescheduling) {
            // Must exist before setModelToRescheduling, which ends by asking it for the patient's
            // name and photo.
            mPresenter = new SchedulingControllerPT(this, getApplicationContext());
            setModelToRescheduling(args);
            // A limit of 3 covers all three pages, so no fragment is destroyed while paging.
            viewPager.setOffscreenPageLimit(3);
            // Only three steps are shown while rescheduling, so the last connector and the fourth
            // dot are hidden.
            viewStep3.setVisibility(View.GONE);
            imgStep4.setVisibility(View.GONE);

        } else {
            // The DataConfig extra is required here and must hold at least one element; the loop
            // assigns element 0 on every pass, so only the first entry is used whatever the list
            // size.
            ArrayList<DataConfigModel> dataConfigModels = (ArrayList<DataConfigModel>) getIntent().getSerializableExtra("DataConfig");
            for (int i = 0; i < dataConfigModels.size(); i++) {
                dataConfigModel = dataConfigModels.get(0);
                Log.d("TEST_SCHEDULING", "DataConfig: " + dataConfigModels.get(0).toString());
            }
            appointment.setIdAgreement(dataConfigModel.getIdAgreement());
            appointment.setIdCategory(dataConfigModel.getIdCategory());
            appointment.setStaticCode(dataConfigModel.getStaticCode());
            // A limit of 4 keeps all four pages alive as well.
            viewPager.setOffscreenPageLimit(4);
        }


        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previousPage();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The system back key follows the same page rules as the toolbar back button.
        previousPage();
    }

    private void init() {
        imgStep1 = (ImageView) findViewById(R.id.image_view_step_one);
        imgStep2 = (ImageView) findViewById(R.id.image_view_step_two);
        imgStep3 = (ImageView) findViewById(R.id.image_view_step_three);
        imgStep4 = (ImageView) findViewById(R.id.image_view_step_four);
        toolbar = (Toolbar) findViewById(R.id.container_new_toolbar);
        txtTitle = (TextView) toolbar.findViewById(R.id.text_view_title_new_toolbar);
        btnBack = (ImageButton) findViewById(R.id.image_button_back);
        btnInformation = (ImageButton) findViewById(R.id.image_button_information);
        viewStep1 = findViewById(R.id.view_step_one);
        viewStep2 = findViewById(R.id.view_step_two);
        viewStep3 = findViewById(R.id.view_step_three);
        viewPager = (ViewPager) findViewById(R.id.view_pager_scheduling);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_scheduling);
        view = findViewById(R.id.view_scheduling);
    }

    /**
     * Handles positions 0 to 3. The current step gets the large on icon, earlier steps the small
     * on icon and later steps the off icon, and connector N takes the title colour once the
     * position reaches N. For position 2, steps 1 and 2 are small-on, step 3 is on and step 4 is
     * off, and connectors 1 and 2 are title-coloured. Any other position leaves the stepper
     * unchanged.
     */
    private void updateStepper(int position) {
        if (position == 0) {
            imgStep1.setImageDrawable(getDrawable(R.drawable.ic_step_on));
            imgStep2.setImageDrawable(getDrawable(R.drawable.ic_step_off));
            imgStep3.setImageDrawable(getDrawable(R.drawable.ic_step_off));
            imgStep4.setImageDrawable(getDrawable(R.drawable.ic_step_off));
            viewStep1.setBackgroundResource(R.color.mdl_vive_emermedica_scheduling_dates);
            viewStep2.setBackgroundResource(R.color.mdl_vive_emermedica_scheduling_dates);
            viewStep3.setBackgroundResource(R.color.mdl_vive_emermedica_scheduling_dates);
        } else if (position == 1) {
            imgStep1.setImageDrawable(getDrawable(R.drawable.ic_step_on_small));
            imgStep2.setImageDrawable(getDrawable(R.drawable.ic_step_on));
            imgStep3.setImageDrawable(getDrawable(R.drawable.ic_step_off));
            imgStep4.setImageDrawable(getDrawable(R.drawable.ic_step_off));
            viewStep1.setBackgroundResource(R.color.mdl_vive_emermedica_scheduling_title);
            viewStep2.setBackgroundResource(R.color.mdl_vive_emermedica_scheduling_dates);
            viewStep3.setBackgroundResource(R.color.mdl_vive_emermedica_scheduling_dates);
        } else if (position == 2) {
            imgStep1.setImageDrawable(getDrawable(R.drawable.ic_step_on_small));
            imgStep2.setImageDrawable(getDrawable(R.drawable.ic_step_on_small));
            imgStep3.setImageDrawable(getDrawable(R.drawable.ic_step_on));
            imgStep4.setImageDrawable(getDrawable(R.drawable.ic_step_off));
            viewStep1.setBackgroundResource(R.color.mdl_vive_emermedica_scheduling_title);
            viewStep2.setBackgroundResource(R.color.mdl_vive_emermedica_scheduling_title);
            viewStep3.setBackgroundResource(R.color.mdl_vive_emermedica_scheduling_dates);
        } else if (position == 3) {
            imgStep1.setImageDrawable(getDrawable(R.drawable.ic_step_on_small));
            imgStep2.setImageDrawable(getDrawable(R.drawable.ic_step_on_small));
            imgStep3.setImageDrawable(getDrawable(R.drawable.ic_step_on_small));
            imgStep4.setImageDrawable(getDrawable(R.drawable.ic_step_on));
            viewStep1.setBackgroundResource(R.color.mdl_vive_emermedica_scheduling_title);
            viewStep2.setBackgroundResource(R.color.mdl_vive_emermedica_scheduling_title);
            viewStep3.setBackgroundResource(R.color.mdl_vive_emermedica_scheduling_title);
        }
    }

    /**
     * An unclamped offset from the current page: with the current page at 1, getItem(1) is 2 and
     * getItem(-1) is 0.
     */
    public int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    @Override
    public void nextPage() {
        try {
            // ViewPager clamps the target to its page range, so calling this on the last page
            // leaves the page unchanged.
            viewPager.setCurrentItem(getItem(1), true);
        } catch (Exception e) {
            Log.e("TEST_SCHED_CONTRO", "Error: " + e);
        }

    }

    @Override
    public void previousPage() {
        // Runs before any page change or finish, so a keyboard opened on a form page is closed.
        hideKeyBoard();
        try {
            // The confirm page always closes the activity: it is index 3 in the booking flow and
            // index 2 when rescheduling. Index 0 closes it too. Other pages step back one, for
            // example booking page 2 (summary) goes to page 1 (dates).
            if (viewPager.getCurrentItem() == 0) {
                finishActivity();
            } else if (viewPager.getCurrentItem() == 3) {
                finishActivity();
            } else if (viewPager.getCurrentItem() == 2) {
                if (isRescheduling) {
                    finishActivity();
                } else {
                    viewPager.setCurrentItem(getItem(-1), true);
                }
            } else {
                viewPager.setCurrentItem(getItem(-1), true);
            }
        } catch (Exception e) {
            Log.e("TEST_SCHED_CONTRO", "Error: " + e);
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    /**
     * Page order depends on isRescheduling. getCount is 3 while rescheduling and 4 otherwise.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        /**
         * Copy of the flag, fixed at construction; it shadows the activity's field of the same
         * name.
         */
        private final boolean isRescheduling;

        public PagerAdapter(FragmentManager fm, boolean isRescheduling) {
            super(fm);
            this.isRescheduling = isRescheduling;
        }

        /**
         * The rescheduling order is dates, summary, confirm; the booking order is form, dates,
         * summary, confirm. The default branch serves position 0 in each flow. Every fragment
         * receives this activity as its view, along with the shared appointment.
         */
        @Override
        public Fragment getItem(int position) {
            if (isRescheduling) {
                switch (position) {
                    case 1:
                        return SchedulingSummaryVW.newInstance(SchedulingControllerVW.this, isRescheduling, appointment);
                    case 2:
                        return SchedulingConfirmVW.newInstance(SchedulingControllerVW.this, appointment);
                    default:
                        return SchedulingDatesVW.newInstance(SchedulingControllerVW.this, isRescheduling, appointment);
                }
            } else {
                switch (position) {
                    case 1:
                        return SchedulingDatesVW.newInstance(SchedulingControllerVW.this, isRescheduling, appointment);
                    case 2:
                        return SchedulingSummaryVW.newInstance(SchedulingControllerVW.this, isRescheduling, appointment);
                    case 3:
                        return SchedulingConfirmVW.newInstance(SchedulingControllerVW.this, appointment);
                    default:
                        // The form page is the only one given the raw intent extras and the
                        // selected DataConfig entry.
                        return SchedulingFormVW.newInstance(SchedulingControllerVW.this, args, appointment, dataConfigModel);
                }
            }
        }

        @Override
        public int getCount() {
            return isRescheduling ? 3 : 4;
        }
    }


    /**
     * Copies the rescheduling extras into the shared appointment; keys absent from the bundle
     * become null fields. It is called only after mPresenter is created, since it ends with two
     * presenter calls.
     */
    public void setModelToRescheduling(Bundle bundle) {
        appointment.setIdAgreement(bundle.getString("idAgreement"));
        appointment.setIdCategory(bundle.getString("idCategory"));
        appointment.setIdPatient(bundle.getString("idPatient"));
        appointment.setIdAppointment(bundle.getString("idAppointment"));
        appointment.setAddress(bundle.getString("address"));

        Cities city = new Cities();
        city.setCodeCity(bundle.getString("codeCity"));
        city.setName(bundle.getString("nameCity"));
        appointment.setCity(city);

        SpecialityType specialityType = new SpecialityType();
        specialityType.setName(bundle.getString("speciality"));
        specialityType.setCode(bundle.getString("specialityCode"));
        appointment.setTypeSpeciality(specialityType);


        appointment.setTypeScheduling(bundle.getString("typeScheduling"));
        String dateScheduled = bundle.getString("dateScheduled");

        Log.d("TES_DATE", "dateTimeStamp: " + dateScheduled);

        // dateScheduled holds epoch milliseconds as text; only the year and the two-digit month
        // are kept (pattern yyyyMM), dropping day and time. A non-numeric value throws in
        // parseLong, is logged, and leaves the date unset.
        if (dateScheduled != null) {
            try {
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                calendar.setTimeInMillis(Long.parseLong(dateScheduled));
                String date = DateFormat.format("yyyyMM", calendar).toString();
                appointment.setDateScheduled(date);
            } catch (Exception e) {
                Log.e("Error", "Error date: " + e);
            }
        }

        // Both lookups are asynchronous; their answers arrive later through setNamePatient and
        // setPhotoPatient and complete the appointment.
        mPresenter.getPatientName(appointment.getIdPatient());
        mPresenter.getPatientPhoto(appointment.getIdPatient());
    }

    @Override
    public void setNamePatient(String namePatient) {
        // A null answer is ignored, so any earlier value in the appointment is kept.
        if (namePatient != null) {
            appointment.setNamePatient(namePatient);
        }
    }

    @Override
    public void setPhotoPatient(String profilePicUrl) {
        // Same rule as for the name: a null URL leaves the stored picture untouched.
        if (profilePicUrl != null) {
            appointment.setPicProfilePatient(profilePicUrl);
        }
    }

    @Override
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showView() {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideView() {
        view.setVisibility(View.GONE);
    }


    /**
     * Acts only when some view has focus, since its window token is needed to dismiss the
     * keyboard; failures are logged and ignored.
     */
    private void hideKeyBoard() {
        try {
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e("ERROR", "Error ocultando el teclado");
        }
    }

}
