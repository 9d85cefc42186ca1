/*
 * Mutable bean for one medical note, built with the empty constructor and filled field by field
 * through setters, on top of the doctor and date fields it inherits from ModelClinicHistory. Only
 * the codes list, patient condition and the private and public note texts can be read back; the
 * note id, doctor, patient, privacy and service type are only set.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.model;

import co.com.quasato.midoctorlibrary.classes.chat.model.CIE10;

import java.util.List;

/**
 * One medical note of the clinic history.
 */
public class MedicalNotes extends ModelClinicHistory {
    private String idNote;
    /**
     * Stored as the caller's own list reference, so later changes to that list show here too; null
     * until setCIE10 runs.
     */
    private List<CIE10> CIE10;
    private String doctor;
    private String patient;
    private String patientCondition;
    private CodeBName privacity;
    private String privateNote;
    private String publicNote;
    private String typeService;

    public MedicalNotes() {
    }

    public void setIdNote(String idNote) {
        this.idNote = idNote;
    }

    public List<CIE10> getCIE10() {
        return CIE10;
    }

    public void setCIE10(List<CIE10> CIE10) {
        this.CIE10 = CIE10;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public void setPatient(String patient) {
        this.patient = patient;
    }

    public String getPatientCondition() {
        return patientCondition;
    }

    public void setPatientCondition(String patientCondition) {
        this.patientCondition = patientCondition;
    }

    public void setPrivacity(CodeBName privacity) {
        this.privacity = privacity;
    }

    public String getPrivateNote() {
        return privateNote;
    }

    public void setPrivateNote(String privateNote) {
        this.privateNote = privateNote;
    }

    public String getPublicNote() {
        return publicNote;
    }

    public void setPublicNote(String publicNote) {
        this.publicNote = publicNote;
    }

    public void setTypeService(String typeService) {
        this.typeService = typeService;
    }
}
