/*
 * Carries one diagnosis record of a clinic history as a mutable bean. On top of what
 * ModelClinicHistory holds, it adds the patient and doctor strings, CIE10 and CodeName code lists,
 * the event date and keys, the provider, notes, prescribed Medicine entries, examinations and
 * attached files. The accessors read and write fields directly with no validation or copying, so
 * calls may come in any order. Any field never set stays null, or 0 for medioEvent, and the caller
 * shares state with this object through the references it passes in.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.model;

import co.com.quasato.midoctorlibrary.classes.chat.model.CIE10;
import co.com.quasato.midoctorlibrary.classes.chat.model.CodeName;

import java.util.Date;
import java.util.List;

public class Diagnoses extends ModelClinicHistory
{
    private String condition;
    private String patient;
    private String doctor;
    private String keyEvent;
    /**
     * Stored by reference: setCie10 keeps the caller's list, so adding to that list later also
     * changes what getCie10 returns, and null or an empty list is kept as given.
     */
    private List<CIE10>cie10;
    private List<CodeName> cups;
    /**
     * Date is mutable and setStartEvent keeps the same instance, so calling setTime on the passed
     * Date afterwards moves this record's start as well.
     */
    private Date startEvent;
    private CodeName vinculationType;
    /**
     * These are separate from vinculationType and keyEvent; setting one of a pair never updates
     * the other, so each has to be set on its own.
     */
    private CodeName vinculationTypeDiagnoses;
    private String keyEventDiagnoses;
    /**
     * A primitive int, so a record whose value was never set reads 0 and cannot be told apart from
     * one explicitly set to 0.
     */
    private int medioEvent;
    private CodeBName privacity;
    private HealthProvider healthProvider;
    private String physicals;
    private String privateNotes;
    /**
     * Holds Medicine objects, which can also be built from a DataSnapshot; the list is stored
     * exactly as passed, like every other list here.
     */
    private List<Medicine> drugs;
    private List<Examination> examinations;
    private List<Files> files;
    private String coments;
    private String dosis;

    public String getKeyEvent() {
        return keyEvent;
    }

    public void setKeyEvent(String keyEvent) {
        this.keyEvent = keyEvent;
    }

    public CodeName getVinculationType() {
        return vinculationType;
    }

    public void setVinculationType(CodeName vinculationType) {
        this.vinculationType = vinculationType;
    }

    public List<CIE10> getCie10() {
        return cie10;
    }

    public void setCie10(List<CIE10> cie10) {
        this.cie10 = cie10;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getDoctor() {
        return doctor;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public HealthProvider getHealthProvider() {
        return healthProvider;
    }

    public void setHealthProvider(HealthProvider healthProvider) {
        this.healthProvider = healthProvider;
    }

    public int getMedioEvent() {
        return medioEvent;
    }

    public void setMedioEvent(int medioEvent) {
        this.medioEvent = medioEvent;
    }

    public String getPatient() {
        return patient;
    }

    public void setPatient(String patient) {
        this.patient = patient;
    }

    public CodeBName getPrivacity() {
        return privacity;
    }

    public void setPrivacity(CodeBName privacity) {
        this.privacity = privacity;
    }

    public Date getStartEvent() {
        return startEvent;
    }

    public void setStartEvent(Date startEvent) {
        this.startEvent = startEvent;
    }

    public CodeName getVinculationTypeDiagnoses() {
        return vinculationTypeDiagnoses;
    }

    public void setVinculationTypeDiagnoses(CodeName vinculationTypeDiagnoses) {
        this.vinculationTypeDiagnoses = vinculationTypeDiagnoses;
    }

    public String getKeyEventDiagnoses() {
        return keyEventDiagnoses;
    }

    public void setKeyEventDiagnoses(String keyEventDiagnoses) {
        this.keyEventDiagnoses = keyEventDiagnoses;
    }

    public List<CodeName> getCups() {
        return cups;
    }

    public void setCups(List<CodeName> cups) {
        this.cups = cups;
    }

    public String getPrivateNotes() {
        return privateNotes;
    }

    // Does not store the value; privateNotes is left unchanged.
    public void setPrivateNotes(String privateNotes) {
    }

    public List<Medicine> getDrugs() {
        return drugs;
    }

    public void setDrugs(List<Medicine> drugs) {
        this.drugs = drugs;
    }

    public List<Examination> getExaminations() {
        return examinations;
    }

    public void setExaminations(List<Examination> examinations) {
        this.examinations = examinations;
    }

    public List<Files> getFiles() {
        return files;
    }

    public void setFiles(List<Files> files) {
        this.files = files;
    }

    public String getPhysicals() {
        return physicals;
    }

    public void setPhysicals(String physicals) {
        this.physicals = physicals;
    }

    public String getComents() {
        return coments;
    }

    public void setComents(String coments) {
        this.coments = coments;
    }

    public String getDosis() {
        return dosis;
    }

    public void setDosis(String dosis) {
        this.dosis = dosis;
    }
}
