/*
 * Holds one suggested-doctor result: a doctor to call, a specialty name, a flag for a virtual
 * schedule, a VIP indicator kept as an int, and the list of doctors offered; it is a plain holder
 * with getters and setters and no validation.
 */
package co.com.quasato.midoctorlibrary.classes.chat.suggestedoctor.model;

import co.com.quasato.midoctorlibrary.classes.chat.model.Doctor;

import java.util.List;

public class SuggestedDoctor {
    private Doctor callDoctor;
    private int isVip;
    private boolean hasVirtualSchedule;
    private String speciality;
    /**
     * Stored and returned by reference with no copy, so changes made through the list are shared
     * with whoever supplied it.
     */
    private List<Doctor> suggestedDoctor;

    public Doctor getCallDoctor() {
        return callDoctor;
    }

    public void setCallDoctor(Doctor callDoctor) {
        this.callDoctor = callDoctor;
    }

    public int getIsVip() {
        return isVip;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public boolean isHasVirtualSchedule() {
        return hasVirtualSchedule;
    }

    public void setHasVirtualSchedule(boolean hasVirtualSchedule) {
        this.hasVirtualSchedule = hasVirtualSchedule;
    }

    public String getSpeciality() {
        return speciality;
    }

    public void setSpeciality(String speciality) {
        this.speciality = speciality;
    }

    public List<Doctor> getSuggestedDoctor() {
        return suggestedDoctor;
    }

    public void setSuggestedDoctor(List<Doctor> suggestedDoctor) {
        this.suggestedDoctor = suggestedDoctor;
    }
}
