/*
 * Drives the scheduling-dates screen. getAvailableDates fetches day strings over Volley, reformats
 * them for display and hands them to the view. getListOfDates turns a shown date back into
 * yyyyMMdd, loads that day's slots from Firebase, sorts them by start, labels their hours and
 * inserts Mañana/Tarde/Noche headers before calling setListAdapter. The list returned by
 * getDatesFormatting is the presenter's own field, and the view keeps that same instance.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnArrayVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.data.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.data.VolleyManager;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.model.DayType;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.model.SchedulingDatesModel;

import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This Class is the Presenter of MVP architecture for {@link SchedulingDatesVW }.
 * Implement the {@link SchedulingDatesCT.Presenter}, for clean business logic.
 */
public class SchedulingDatesPT implements SchedulingDatesCT.Presenter {

    /* Variables */
    private final VolleyManager volleyManager;
    /**
     * Grows on each getDatesFormatting call and is returned as is, so the caller shares this
     * instance.
     */
    private final ArrayList<String> datesFormatting = new ArrayList<>();
    private final FirebaseManager mFirebase;
    /**
     * Start hours are seconds since midnight: 43200 s is 12:00 and 64800 s is 18:00, the bounds of
     * the morning and afternoon bands.
     */
    private static final int MAX_MORNING_TIME = 43200;
    private static final int MAX_AFTERNOON_TIME = 64800;
    private final SchedulingDatesCT.View view;
    private Context mContext;

    /**
     * Constructor that implement the variables
     *
     **/
    public SchedulingDatesPT(SchedulingDatesCT.View vw, Context context) {
        this.view = vw;
        this.mContext = context;
        volleyManager = new VolleyManager(this.mContext);
        mFirebase = new FirebaseManager();
    }

    /**
     * Method for init services
     * {@inheritDoc}
     */
    @Override
    public void start() {

    }

    @Override
    public void getAvailableDates(String codeCity, String idGreement) {
        // On success the view receives the formatted days. On a network error it gets the
        // no-availability alert instead.
        volleyManager.getAvailableDates(codeCity, idGreement, new OnArrayVolleyResponse() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("TEST_DATES", "Jsonarray " + response.toString());
                ArrayList<String> listDates = getListDates(response);
                Log.d("TEST_DATES", "Listado " + listDates.toString());
                view.setMainDate(getDatesFormatting(listDates));
            }

            @Override
            public void onError(VolleyError error) {
                Log.d("TEST_DATES", "Jsonarray " + error.toString());
                view.showAlertDialog(mContext.getString(R.string.mdl_vive_scheduling_no_scheduling_available));
            }
        });
    }

    /**
     * JSONArray.getString turns any non-null entry into text. An entry it rejects is logged and
     * skipped, so the result can be shorter than the array.
     */
    private ArrayList<String> getListDates(JSONArray response) {
        ArrayList<String> listDates = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            try {
                listDates.add(response.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return listDates;
    }

    /**
     * Each yyyyMMdd string is parsed and rewritten in the default locale, for example "20240315"
     * becomes "March / 15 / 2024" in English. A parse failure stops the loop and is logged,
     * leaving only the entries added before it.
     */
    public ArrayList<String> getDatesFormatting(ArrayList<String> listDates) {
        try {
            for (int i = 0; i < listDates.size(); i++) {
                Date date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(listDates.get(i));
                String strDate = new SimpleDateFormat("MMMM / dd / yyyy", Locale.getDefault()).format(date);
                datesFormatting.add(strDate);
            }
            Log.d("TEST_DATES", "Listado " + datesFormatting.toString());
        } catch (Exception e) {
            Log.e("TEST_SCHEDULINGPT", "Exception " + e);
        }
        return datesFormatting;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getListOfDates(String codeCity, String dateSelected, String idGreement) {
        try {
            // This parse must use the same pattern and locale as getDatesFormatting, or the text
            // shown on screen will not round-trip. On failure the error is only logged and the
            // view gets no new list.
            Date date = new SimpleDateFormat("MMMM / dd / yyyy", Locale.getDefault()).parse(dateSelected);
            Log.d("TEST_DATES", "Date: " + " " + date.toString());
            String strDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date);
            Log.d("TEST_DATES", "DateFormat: " + " " + strDate);
            mFirebase.getListDates(codeCity, strDate, idGreement, new OnFirebaseValue<ArrayList<SchedulingDatesModel>>() {
                @Override
                public void onResponse(ArrayList<SchedulingDatesModel> response) {
                    // A day without slots in the database comes back as null: an empty list.
                    Log.d("TEST_DATES", "Listado: " + response);
                    processData(response != null ? response : new ArrayList<SchedulingDatesModel>());
                }
            });
        } catch (Exception e) {
            Log.e("TEST_SCHEDULINGPT", "Exception " + e);
        }
    }

    /**
     * Sorting must come before getProcessDataCompleted, because that method assumes each time band
     * forms one contiguous run.
     */
    private void processData(ArrayList<SchedulingDatesModel> list) {
        sortData(list);
        for (int i = 0; i < list.size(); i++) {
            // Start and finish are stored differently: the start is seconds of the day, while the
            // finish is an epoch timestamp in milliseconds read in the device time zone. A slot
            // from 28800 s gets the label "08:00 a <finish HH:mm>".
            String strHoraInicial = convertSecondsToHour(list.get(i).getStartHour().intValue());
            String strHoraFinal = convertTimeStampToHour(list.get(i).getFinishHour());
            String hourRange = "" + strHoraInicial + " a " + strHoraFinal;
            list.get(i).setTimeRange(hourRange);
            Log.d("TEST_FORMATTED", "Horarios: " + list.get(i).getTimeRange());
        }
        getProcessDataCompleted(list);
    }

    /**
     * Inserts one header row before the first slot of each band. After an insert at i, the next
     * pass looks at the slot that moved to i+1; its band flag is already set, so no second header
     * appears. For starts 28800, 50400 and 68400 the result is Mañana, 08:00, Tarde, 14:00, Noche,
     * 19:00.
     */
    private void getProcessDataCompleted(ArrayList<SchedulingDatesModel> list) {
        boolean morning = false;
        boolean afternoon = false;
        boolean night = false;

        // The size is read on every pass because section headers are inserted into the list.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getStartHour() < MAX_MORNING_TIME) {
                if (!morning) {
                    SchedulingDatesModel item = new SchedulingDatesModel();
                    item.setTimeRange("Mañana");
                    item.setDayType(DayType.IS_SECTION);
                    list.add(i, item);
                    morning = true;
                }
            } else if (list.get(i).getStartHour() >= MAX_MORNING_TIME && list.get(i).getStartHour() < MAX_AFTERNOON_TIME) {
                if (!afternoon) {
                    SchedulingDatesModel item = new SchedulingDatesModel();
                    item.setTimeRange("Tarde");
                    item.setDayType(DayType.IS_SECTION);
                    list.add(i, item);
                    afternoon = true;
                }
            } else if (list.get(i).getStartHour() >= MAX_AFTERNOON_TIME) {
                if (!night) {
                    SchedulingDatesModel item = new SchedulingDatesModel();
                    item.setTimeRange("Noche");
                    item.setDayType(DayType.IS_SECTION);
                    list.add(i, item);
                    night = true;
                }
            }
        }
        for (int j = 1; j < list.size(); j++) {
            Log.d("TEST_FORMATTED", "Tipo y hora: " + list.get(j).getDayType() + " - " + list.get(j).getTimeRange());
        }
        view.setListAdapter(list);
    }

    private void sortData(ArrayList<SchedulingDatesModel> list) {
        Collections.sort(list, new Comparator<SchedulingDatesModel>() {
            @Override
            public int compare(SchedulingDatesModel o1, SchedulingDatesModel o2) {
                // Orders by start hour ascending through Long.compareTo.
                return o1.getStartHour().compareTo(o2.getStartHour());
            }
        });
    }

    /**
     * Seconds of the day become HH:mm, with the leftover seconds dropped. For example, 45000 gives
     * 12 hours and (45000 - 43200) / 60 = 30 minutes, so "12:30".
     */
    private String convertSecondsToHour(int seconds) {
        int hours = (seconds / 60 / 60);
        int minutes = (seconds - hours * 60 * 60) / 60;
        return String.format(Locale.getDefault(), "%02d:%02d", hours, minutes);
    }

    /**
     * The Calendar holds the current default time zone, so the same timestamp can show a different
     * hour on devices set to other zones.
     */
    private String convertTimeStampToHour(Long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Log.d("TEST_DATE", "convertTimeStampToHour: " + simpleDateFormat.format(calendar.getTime()));
        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * Method for finished services
     * {@inheritDoc}
     */
    @Override
    public void finish() {

    }
}
