/*
 * Shared doctor filtering and ordering for the chat-list sorters. setFilters stores the search
 * text, the selected speciality and city, and the availability flag. filterDoctors keeps doctors
 * whose name contains the search text and who pass every selected filter. compareDoctors orders
 * doctors by VIP status, then category, then profile percentage, then rating; subclasses reuse it
 * through comparatorDoctors.
 */
package co.com.quasato.midoctorlibrary.classes.chat.list.util;

import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.chat.list.subviews.filter.FilterVW;
import co.com.quasato.midoctorlibrary.classes.chat.model.Doctor;
import co.com.quasato.midoctorlibrary.classes.chat.model.SelectableModel;
import co.com.quasato.midoctorlibrary.classes.chat.model.Speciality;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BaseSort {
    private static final String TAG = BaseSort.class.getSimpleName();

    /**
     * The empty default means no name search; the sorters test its length before calling
     * filterDoctors.
     */
    String searchString = "";
    Boolean filterByAvailability = false;
    EnumMap<FilterVW.FilterTypes, SelectableModel> filterList = new EnumMap<FilterVW.FilterTypes, SelectableModel>(FilterVW.FilterTypes.class);

    Comparator<Doctor> comparatorDoctors = new Comparator<Doctor>() {
        @Override
        public int compare(Doctor o1, Doctor o2) {
            return compareDoctors(o1, o2);
        }
    };

    /**
     * Higher values sort first at each level: VIP before non-VIP, then higher getCategoryIcare,
     * then higher getProfilePercentage. Any pair not resolved to -1 or by the rating step returns
     * 1, including a non-VIP o1 against a VIP o2.
     */
    public int compareDoctors(Doctor o1, Doctor o2) {
        if (o1.isVip() && !o2.isVip()) {
            return -1;
        } else if (o1.isVip() == o2.isVip()) {
            if (o1.getCategoryIcare() > o2.getCategoryIcare()) {
                return -1;
            } else if (o1.getCategoryIcare() == o2.getCategoryIcare()) {
                if (o1.getProfilePercentage() > o2.getProfilePercentage()) {
                    return -1;
                } else if (o1.getProfilePercentage() == o2.getProfilePercentage()) {
                    // The raw bit pattern keeps the float's sign in its top bit, so when o2 has
                    // the higher rating the result is positive and o2 sorts first; equal ratings
                    // give 0.
                    return Float.floatToRawIntBits(o2.getRating() - o1.getRating());
                }
            }
        }

        return 1;
    }

    /**
     * Stores references rather than copies, and the cast requires the map to be an EnumMap, such
     * as the one FilterVW passes.
     */
    public void setFilters(String searchString, Map<FilterVW.FilterTypes, SelectableModel> filterList, Boolean filterByAvailability) {
        this.searchString = searchString;
        this.filterByAvailability = filterByAvailability;
        this.filterList = (EnumMap) filterList;
    }

    /**
     * Builds the result one doctor at a time: each doctor that passes the name search is appended,
     * and each filter then keeps or drops that last entry. Example: with a speciality and a city
     * set, a doctor with a matching speciality in another city is appended, kept by the speciality
     * check, then removed by the city check.
     */
    List<Doctor> filterDoctors(List<Doctor> pDoctors) {

        List<Doctor> doctorFiltered = new ArrayList<>();

        for (Doctor doctor : pDoctors) {
            if (searchString.length() > 0) {
                if (doctor.getFullName().toLowerCase().contains(searchString.toLowerCase())) {
                    doctorFiltered.add(doctor);
                } else {
                    continue;
                }
            } else {
                doctorFiltered.add(doctor);
            }
            // Iteration follows FilterTypes order, so speciality is checked before city.
            for (Map.Entry<FilterVW.FilterTypes, SelectableModel> filter :filterList.entrySet()) {
                if (filter.getKey() == FilterVW.FilterTypes.SPECIALITY) {
                    doctorFiltered = filterDoctorWithSpeciality(filter, doctor, doctorFiltered);
                } else {
                    doctorFiltered = filterDoctorWithCity(filter, doctor, doctorFiltered);
                }
                // Stops checking once a filter has dropped the doctor, so later filters cannot add
                // them back.
                if (!doctorInFilter(doctor, doctorFiltered)) {
                    break;
                }
            }
        }

        return doctorFiltered;
    }

    /**
     * Matches either the main speciality or any listed one by code. A match adds the doctor only
     * if they are not already last, and a miss removes only the last entry when it is this doctor.
     */
    private List<Doctor> filterDoctorWithSpeciality(Map.Entry<FilterVW.FilterTypes, SelectableModel> filter, Doctor doctor, List<Doctor> doctorFiltered) {
        // Filter by main speciality
        Boolean foundSpeciality = false;
        if (filter.getValue().getCode().equals(doctor.getMainSpeciality().getCode())) {
            foundSpeciality = true;
        } else {
            for (Speciality speciality : doctor.getSpecialities()) {
                if (speciality.getCode().equals(filter.getValue().getCode())) {
                    foundSpeciality = true;
                    break;
                }
            }
        }
        if (foundSpeciality) {
            if (!doctorInFilter(doctor, doctorFiltered)) {
                doctorFiltered.add(doctor);
            }
        } else {
            if (doctorInFilter(doctor, doctorFiltered)) {
                doctorFiltered.remove(doctorFiltered.size() - 1);
            }
        }

        return doctorFiltered;
    }

    private List<Doctor> filterDoctorWithCity(Map.Entry<FilterVW.FilterTypes, SelectableModel> filter, Doctor doctor, List<Doctor> doctorFiltered) {
        // Filter by city
        if (filter.getValue() == null) {
            // Logging only; a null value still throws just below.
            Log.e(TAG, "filter NULL: " + filter);
        }
        // A doctor without a city never passes a city filter and is removed if they are the last
        // entry.
        if (doctor.getCity() == null) {
            Log.e(TAG, "doctor City NULL: " + doctor);
            Log.e(TAG,"Doctor ID: " + doctor.getId());
            if (doctorInFilter(doctor, doctorFiltered)) {
                doctorFiltered.remove(doctorFiltered.size() - 1);
            }
            return doctorFiltered;
        }
        if (filter.getValue().getCode().equals(doctor.getCity().getCode())) {
            if (!doctorInFilter(doctor, doctorFiltered)) {
                doctorFiltered.add(doctor);
            }
        } else {
            if (doctorInFilter(doctor, doctorFiltered)) {
                doctorFiltered.remove(doctorFiltered.size() - 1);
            }
        }

        return doctorFiltered;
    }

    /**
     * Checks only the last element by id; the add-then-remove flow above always leaves the current
     * doctor, if present, at the end.
     */
    private Boolean doctorInFilter(Doctor doctor, List<Doctor> doctorFiltered) {
        if (!doctorFiltered.isEmpty()) {
            return doctorFiltered.get(doctorFiltered.size() - 1).getId().equals(doctor.getId());
        }
        return false;
    }
}
