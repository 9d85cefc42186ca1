/*
 * Mutable bean for one prescription, built with the empty constructor and filled through setters,
 * adding to the inherited doctor and date fields. The professional card, patient name, document
 * number and medications list can be read back, while the prescription, doctor and patient ids are
 * only set.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.model;

import java.util.List;

/**
 * One medical prescription of the clinic history, with its medications.
 */
public class MedicalPrescription extends ModelClinicHistory {
    private String professionalCard;
    private String idMedicalPrescription;
    private String idDoctor;
    private String idPatient;
    private String namePatient;
    private String documentNumber;
    /**
     * Held as the caller's list reference, not a copy, and null until setMedications is called, so
     * readers check it before iterating.
     */
    private List<Medication> medications;

    public MedicalPrescription() {
    }

    public String getProfessionalCard() {
        return professionalCard;
    }

    public void setProfessionalCard(String professionalCard) {
        this.professionalCard = professionalCard;
    }

    public void setIdMedicalPrescription(String idMedicalPrescription) {
        this.idMedicalPrescription = idMedicalPrescription;
    }

    public void setIdDoctor(String idDoctor) {
        this.idDoctor = idDoctor;
    }

    public void setIdPatient(String idPatient) {
        this.idPatient = idPatient;
    }

    public String getNamePatient() {
        return namePatient;
    }

    public void setNamePatient(String namePatient) {
        this.namePatient = namePatient;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public List<Medication> getMedications() {
        return medications;
    }

    public void setMedications(List<Medication> medications) {
        this.medications = medications;
    }
}
