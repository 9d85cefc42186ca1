/*
 * Filters and orders the doctor list shown in the chat list. It applies the BaseSort search and
 * filters, keeps doctors with state 1, and returns them grouped by availability, with each group
 * ordered by compareDoctors. When any recent conversation exists, the result is empty.
 */
package co.com.quasato.midoctorlibrary.classes.chat.list.util;

import co.com.quasato.midoctorlibrary.classes.chat.model.Doctor;
import co.com.quasato.midoctorlibrary.classes.chat.model.RecentConversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SortDoctors extends BaseSort {

    /**
     * recentConversation is only checked for emptiness; its entries are never read.
     */
    public List<Doctor> sort(List<Doctor> doctors, Map<String, RecentConversation> recentConversation) {

        if (searchString.length() > 0 || filterList.size() > 0) {
            doctors = filterDoctors(doctors);
        }

        // Only doctors whose state is exactly 1 continue.
        doctors = filterByState(doctors);

        List<Doctor> finalDoctors = new ArrayList<>();
        List<Doctor> filteredDoctors = new ArrayList<>();

        // The doctors are only listed when there are no recent conversations
        if (recentConversation.size() == 0) {
            filteredDoctors = doctors;
        }

        List<Doctor> disponibleAvailability = new ArrayList<>();
        List<Doctor> ocupadoAvailability = new ArrayList<>();
        List<Doctor> ausenteAvailability = new ArrayList<>();
        List<Doctor> desconectadoAvailability = new ArrayList<>();

        // Doctors with an availability outside the four listed cases fall through the default
        // branch and are dropped.
        for (Doctor doctor : filteredDoctors) {
            switch (doctor.getAvailability()) {
                case DISPONIBLE:
                    disponibleAvailability.add(doctor);
                    break;
                case OCUPADO:
                    ocupadoAvailability.add(doctor);
                    break;
                case AUSENTE:
                    ausenteAvailability.add(doctor);
                    break;
                case DESCONECTADO:
                    desconectadoAvailability.add(doctor);
                    break;
                default:
                    break;
            }
        }

        Collections.sort(disponibleAvailability, comparatorDoctors);

        // The availability flag returns only available doctors, already sorted.
        if (filterByAvailability) {
            return disponibleAvailability;
        }

        Collections.sort(ausenteAvailability, comparatorDoctors);
        Collections.sort(ocupadoAvailability, comparatorDoctors);
        Collections.sort(desconectadoAvailability, comparatorDoctors);

        // Appends from the back so the final order is available, away, busy, disconnected.
        ocupadoAvailability.addAll(desconectadoAvailability);
        ausenteAvailability.addAll(ocupadoAvailability);
        disponibleAvailability.addAll(ausenteAvailability);
        finalDoctors.addAll(disponibleAvailability);

        return finalDoctors;
    }

    /**
     * Same state rule as SortContacts.filterByState, applied directly to doctors.
     */
    private List<Doctor> filterByState(List<Doctor> doctors) {
        List<Doctor> filteredDoctors = new ArrayList<>();
        for (Doctor doctor : doctors) {
            if (doctor.getState() == 1) {
                filteredDoctors.add(doctor);
            } else {
                int state = doctor.getState();
            }
        }

        return filteredDoctors;
    }

}
