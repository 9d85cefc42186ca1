/*
 * Serializable bean for one speciality with a name and a string code. The booking request sends
 * the code as specialityCode and the name as speciality, while toString returns the name for
 * labels.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model;

import java.io.Serializable;

/**
 * A medical speciality offered for an appointment (JSON keys name/code). Serializable because it
 * travels inside DataConfigModel in an intent extra.
 */
public class SpecialityType implements Serializable {

    private String name;
    private String code;

    public SpecialityType() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Shown as the item's label in the specialities spinner.
     */
    @Override
    public String toString() {
        return name;
    }
}
