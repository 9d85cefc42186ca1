/*
 * Mutable bean for one city of the scheduling configuration; SchedulingFormVW filters cities by
 * the code of their schedule type and fills the specialities spinner from the chosen city.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model;

import java.io.Serializable;
import java.util.List;

/**
 * One city of an agreement's scheduling configuration: its code (the key of dataCities, e.g. "BOG"
 * or "VIRTUAL"), its name, the type of appointment it is for and the specialities offered there.
 * Serializable because it travels inside DataConfigModel in an intent extra.
 */
public class Cities implements Serializable {

    /**
     * For serialization to succeed, ScheduleType and SpecialityType must be serializable too.
     */
    private String codeCity;
    private String name;
    /**
     * May be null; the form skips such cities when it filters by type code.
     */
    private ScheduleType scheduleType;
    /**
     * May be null; the form then shows an empty specialities spinner.
     */
    private List<SpecialityType> specialities;

    public Cities() {
    }

    public String getCodeCity() {
        return codeCity;
    }

    public void setCodeCity(String codeCity) {
        this.codeCity = codeCity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ScheduleType getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(ScheduleType scheduleType) {
        this.scheduleType = scheduleType;
    }

    public List<SpecialityType> getSpecialities() {
        return specialities;
    }

    public void setSpecialities(List<SpecialityType> specialities) {
        this.specialities = specialities;
    }

    /**
     * Shown as the item's label in the cities spinner.
     */
    @Override
    public String toString() {
        // A null name leaves the spinner item's label blank.
        return name;
    }
}
