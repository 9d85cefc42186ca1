/*
 * Holds one speciality's name and code in public fields, null until their setters assign them.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors.model;

/**
 * A specialty a doctor practises (keys name, code).
 */
public class DoctorSpecialities {

    public String name;
    public String code;

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
