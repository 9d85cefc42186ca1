/*
 * Abstract base holding the doctor name, id, photo URI and date that every history entry inherits,
 * each with a plain getter and setter. It cannot be built alone, so entries are made as subclasses
 * such as MedicalNotes and MedicalPrescription.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.model;

import android.net.Uri;

import java.util.Date;

/**
 * Common part of every clinic history entry (medical note, diagnosis, prescription): the doctor
 * who wrote it and its date, as the history list shows them.
 */
public abstract class ModelClinicHistory {
    private String doctorFullName;
    private String doctorId;
    private Uri doctorPhoto;
    /**
     * The Date object is stored and returned by reference, so changing it outside changes the
     * entry too.
     */
    private Date date;

    public String getDoctorFullName() {
        return doctorFullName;
    }

    public void setDoctorFullName(String doctorFullName) {
        this.doctorFullName = doctorFullName;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public Uri getDoctorPhoto() {
        return doctorPhoto;
    }

    public void setDoctorPhoto(Uri doctorPhoto) {
        this.doctorPhoto = doctorPhoto;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
