/*
 * Fragment that lets the user step through the available appointment days, pick a time slot and
 * continue. In rescheduling mode the days are requested as soon as the view is created; otherwise
 * they are requested when the fragment becomes visible. The presenter answers through setMainDate,
 * which shows the first day and requests its slots, and setListAdapter, which fills the grid. The
 * adapter reports a slot choice through setScheduleSelected, which enables Continue. Continue
 * writes the choice into the shared Appointment and moves the listener to the next page. The
 * listener, appointment and mode are static, so every instance shares the values from the latest
 * newInstance call.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.scheduling.SchedulingControllerCT;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.Appointment;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.adapter.SchedulingDatesAdapter;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.model.SchedulingDatesModel;

import java.util.ArrayList;

public class SchedulingDatesVW extends Fragment implements SchedulingDatesCT.View {

    /* variables */
    private RecyclerView recyclerView;
    private TextView txtDateSelected, txtBtnContinue;
    private LinearLayout containerContinue;
    private ImageView imgNext, imgBack;
    private View view;
    // Listener
    private static SchedulingControllerCT.View listener;
    // Presenter and adapter
    private SchedulingDatesCT.Presenter mPresenter;
    private SchedulingDatesAdapter adapter;
    private ArrayList<String> listDates = new ArrayList<>();
    /**
     * Stays true until the fragment is first shown. Only after that does hiding the fragment reset
     * the screen.
     */
    private Boolean isFirstTime = true;
    /**
     * Holds the chosen range text in first and its start value, as a string of digits, in second.
     * Both being empty means no slot has been chosen yet.
     */
    private Pair<String, String> rangeSchedule = new Pair<>("", "");
    private Long finishSchedule;
    /**
     * Index into listDates of the day on screen, driving both the arrows and the slot requests.
     */
    private int position = 0;
    /**
     * Value 1 is used both as the adapter view type that spans the full width and as the span of a
     * single cell; COLUMN is the grid width.
     */
    private static final int FULL_COLUMN = 1;
    private static final int COLUMN = 2;
    private static Appointment appointment;
    private static boolean isRescheduling = false;

    /**
     * Default and required constructor, nothing to do here
     */
    public SchedulingDatesVW() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_scheduling_dates, container, false);
        init();
        txtBtnContinue.setText("Continuar");
        // Start up dates Presenter
        mPresenter = new SchedulingDatesPT(this, getContext());
        // Outside rescheduling mode, setUserVisibleHint starts the first fetch instead.
        if (isRescheduling) {
            mPresenter.getAvailableDates(appointment.getCity().getCodeCity(), appointment.getIdAgreement());
        }
        setAdapter();

        // At creation listDates is usually still empty, so size minus one is -1 and the arrow
        // keeps its layout visibility.
        if (position == listDates.size() - 1) {
            imgNext.setVisibility(View.INVISIBLE);
        }

        // Moves to the next day, clears the highlighted slot and requests that day's slots. The
        // arrows are then updated so Back shows past the first day and Next hides on the last.
        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    position++;
                    txtDateSelected.setText(listDates.get(position));
                    adapter.cleanBackground();
                    // Start up Presenter
                    mPresenter.getListOfDates(appointment.getCity().getCodeCity(), txtDateSelected.getText()
                            .toString(), appointment.getIdAgreement());
                    if (position > 0) {
                        imgBack.setVisibility(View.VISIBLE);
                    }
                    if (position == listDates.size() - 1) {
                        imgNext.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    Log.e("TEST_SCHEDULING_DATES", "Error: " + e);
                }
                // Outside the try, so Continue is disabled on every click. The slot chosen for the
                // previous day must be picked again first.
                disableContinueButton();
            }
        });

        // Mirror of the Next arrow: Back disappears on the first day and Next reappears whenever a
        // later day exists.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    position--;
                    txtDateSelected.setText(listDates.get(position));
                    adapter.cleanBackground();
                    mPresenter.getListOfDates(appointment.getCity().getCodeCity(), txtDateSelected.getText()
                            .toString(), appointment.getIdAgreement());
                    if (position == 0) {
                        imgBack.setVisibility(View.GONE);
                    }
                    if (position < listDates.size() - 1) {
                        imgNext.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Log.e("TEST_SCHEDULING_DATES", "Error: " + e);
                }
                disableContinueButton();
            }
        });

        // The click only fires while the container is enabled, which happens once
        // setScheduleSelected has received a non-empty range and start.
        containerContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (!rangeSchedule.first.isEmpty() && !rangeSchedule.second.isEmpty()) {
                        // The start is parsed from its string form here, while the finish was
                        // already parsed when the slot was chosen.
                        setDataToModel(rangeSchedule.first, Long.parseLong(rangeSchedule.second), finishSchedule, txtDateSelected.getText().toString());
                        adapter.cleanBackground();
                        imgBack.setVisibility(View.GONE);
                        listener.nextPage();
                    } else {
                        showAlertDialog(getString(R.string.mdl_vive_scheduling_select_date_required));

                    }
                } catch (Exception e) {
                    Log.e("TEST_SCHEDULING_DATES", "Error: " + e);
                }

            }
        });
        disableContinueButton();
        return view;
    }

    /**
     * Static method for creating the fragment.
     *
     * @param isRescheduling Boolean
     */
    public static SchedulingDatesVW newInstance(SchedulingControllerCT.View mListener, boolean isRescheduling, Appointment mAppointment) {
        // The arguments are stored in static fields rather than in the fragment's arguments
        // bundle, so they apply to all instances.
        SchedulingDatesVW fragment = new SchedulingDatesVW();
        listener = mListener;
        appointment = mAppointment;
        SchedulingDatesVW.isRescheduling = isRescheduling;
        return fragment;
    }

    /**
     * Called by the pager as visibility changes. Showing the fragment fetches the days; hiding it
     * after the first show clears the screen through getBack. Rescheduling mode skips both.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isRescheduling && appointment != null) {
            if (isVisibleToUser) {
                isFirstTime = false;
                // Start up Presenter
                mPresenter.getAvailableDates(appointment.getCity().getCodeCity(), appointment.getIdAgreement());
            } else if (!isFirstTime) {
                getBack();
            }
        }
    }

    /**
     * Clears the days and the slot grid and shows "Sin fechas disponibles". Because listDates is
     * the presenter's own list, clearing it also empties the presenter's copy.
     */
    private void getBack() {
        listDates.clear();
        position = 0;
        txtDateSelected.setText("Sin fechas disponibles");
        imgNext.setVisibility(View.GONE);
        ArrayList<SchedulingDatesModel> listChild = new ArrayList<>();
        adapter.setListDates(listChild);
        adapter.notifyDataSetChanged();
    }

    /**
     * This method initialize the desing components linking with fields from class
     */
    private void init() {
        txtDateSelected = view.findViewById(R.id.text_view_date_selected);
        imgNext = view.findViewById(R.id.image_view_next);
        imgBack = view.findViewById(R.id.image_view_back);
        containerContinue = view.findViewById(R.id.container_continue);
        txtBtnContinue = containerContinue.findViewById(R.id.custom_button_with_image_text_view_title_button);
        recyclerView = view.findViewById(R.id.recycler_view_dates);
    }

    /**
     * Instantiate list of Dates with the Adapter
     */
    private void setAdapter() {
        adapter = new SchedulingDatesAdapter(getContext(), this);
        recyclerView.setLayoutManager(getGridLayoutManager());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Declare a Layout Manager with grid view, that is responsible for taking a View and positioning it inside a RecyclerView,
     * in addition to recycling these views that are no longer useful.
     *
     * @return recyclerViewLayoutManager
     */
    private GridLayoutManager getGridLayoutManager() {

        GridLayoutManager recyclerViewLayoutManager = new GridLayoutManager(getContext(), COLUMN);
        recyclerViewLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // View type 1 takes both grid columns; every other type takes one.
                switch (adapter.getItemViewType(position)) {
                    case FULL_COLUMN:
                        return COLUMN;
                    default:
                        return FULL_COLUMN;
                }
            }
        });

        return recyclerViewLayoutManager;
    }

    @Override
    public void setListAdapter(ArrayList<SchedulingDatesModel> listDates) {
        adapter.setListDates(listDates);
        adapter.notifyDataSetChanged();
    }

    /**
     * Zero days shows the alert, whose OK button then leads back to the previous page. One day
     * hides Next, and more than one shows it. When any day exists, the first is displayed and its
     * slots are requested.
     */
    @Override
    public void setMainDate(ArrayList<String> listDates) {
        Log.d("TEST_SIZE", "Tamaño: " + listDates.size());
        this.listDates = listDates;
        if (listDates.size() <= 1) {
            imgNext.setVisibility(View.GONE);
        }
        if (listDates.size() > 0) {
            if (listDates.size() > 1) {
                imgNext.setVisibility(View.VISIBLE);
            }
            txtDateSelected.setText(listDates.get(0));
            // Start up Presenter
            mPresenter.getListOfDates(appointment.getCity().getCodeCity(), txtDateSelected.getText()
                    .toString(), appointment.getIdAgreement());
        } else {
            showAlertDialog(getString(R.string.mdl_vive_scheduling_no_scheduling_available));
        }
    }

    public void showAlertDialog(String message) {
        new AlertDialog.Builder(requireContext(), R.style.DialogTheme)
                .setTitle(getString(R.string.mdl_vive_scheduling_alert_title))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Whether the alert dismisses or navigates back depends on listDates when
                        // OK is pressed, not when the alert was built.
                        if (listDates.size() > 0) {
                            dialog.dismiss();
                        } else {
                            listener.previousPage();
                        }
                    }
                })
                .create()
                .show();
    }

    private void setDataToModel(String rangeHour, Long startEvent, Long endEvent, String dateSelected) {
        appointment.setRangeHour(rangeHour);
        appointment.setDateSelected(dateSelected);
        appointment.setStartEvent(startEvent);
        appointment.setEndEvent(endEvent);
    }

    @Override
    public void setScheduleSelected(String schedule, String start, String finish) {
        // finish must be numeric, because it is parsed at once. Continue is enabled only when it
        // is currently disabled and both range and start are non-empty.
        rangeSchedule = new Pair<>(schedule, start);
        finishSchedule = Long.parseLong(finish);
        if (!containerContinue.isEnabled() && !schedule.isEmpty() && !start.isEmpty()) {
            enableContinueButton();
        }
    }

    /**
     * The tint and the enabled state change together, so the colour always matches whether
     * Continue responds.
     */
    private void enableContinueButton() {
        Log.d("TEST_BUTTON", "enableContinueButton");
        containerContinue.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.mdl_vive_emermedica_scheduling)));
        containerContinue.setEnabled(true);
    }

    /**
     * Uses the dates colour to show the inactive state and blocks clicks until a slot is picked.
     */
    private void disableContinueButton() {
        Log.d("TEST_BUTTON", "disableContinueButton");
        containerContinue.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.mdl_vive_emermedica_scheduling_dates)));
        containerContinue.setEnabled(false);
    }
}
