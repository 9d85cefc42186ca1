/*
 * Mutable bean that collects an appointment's details during scheduling: place, city, times,
 * agreement and category ids, provider, speciality, cost, reason, and the patient's identity and
 * photo. It has no constructor, so every object field starts null and medioEvent starts at 0. The
 * setters check nothing. SchedulingConfirmVW reads the speciality, scheduling type, address, date,
 * hour range, patient name and photo to build its summary. It also passes idAgreement together
 * with the speciality code to fetch the final message.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.model;

import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.Cities;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.ConsultCostModel;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.Gender;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.HealthProvider;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.SpecialityType;

public class Appointment {
    /**
     * The confirm view shows this in place of the scheduling type for any appointment that is not
     * "Virtual".
     */
    private String address;
    private Cities city;
    private Gender gender;
    private String mobile;
    /**
     * This is a boxed Long, so it stays null until set, and code that unboxes it must check first.
     */
    private Long startEvent;
    private Long endEvent;
    /**
     * Sent with typeSpeciality's code to SchedulingConfirmPT.getAppointmentFinalMessage when
     * Continue is pressed on the confirm screen.
     */
    private String idAgreement;
    private String idCategory;
    /**
     * This is a primitive int, so an unset value reads as 0 rather than null.
     */
    private int medioEvent;
    /**
     * Boxed like the event times. It is separate from costModel, and nothing here keeps the two in
     * step.
     */
    private Long cost;
    private String reason;
    private HealthProvider healthProvider;
    private AdditionalData additionalData;
    private ConsultCostModel costModel;
    private String staticCode;
    /**
     * The confirm view shows getName() as the appointment type and sends getCode() for the final
     * message. If this is null, the Continue click only logs an exception.
     */
    private SpecialityType typeSpeciality;
    /**
     * The confirm view compares this case-sensitively with "Virtual". That exact value is shown as
     * text, and any other value makes the view show the address with a house icon instead.
     */
    private String typeScheduling;
    /**
     * dateSelected and rangeHour are put into TextViews unchanged, so they must already be in
     * display form.
     */
    private String dateSelected;
    private String rangeHour;
    private String namePatient;
    private String idPatient;
    /**
     * Loaded into the confirm view's image only when it is non-null and non-empty; otherwise the
     * layout's default image stays.
     */
    private String picProfilePatient;
    private String idAppointment;
    private String dateScheduled;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Cities getCity() {
        return city;
    }

    public void setCity(Cities city) {
        this.city = city;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public Long getStartEvent() {
        return startEvent;
    }

    public void setStartEvent(Long startEvent) {
        this.startEvent = startEvent;
    }

    public Long getEndEvent() {
        return endEvent;
    }

    public void setEndEvent(Long endEvent) {
        this.endEvent = endEvent;
    }

    public String getIdAgreement() {
        return idAgreement;
    }

    public void setIdAgreement(String idAgreement) {
        this.idAgreement = idAgreement;
    }

    public String getIdCategory() {
        return idCategory;
    }

    public void setIdCategory(String idCategory) {
        this.idCategory = idCategory;
    }

    public int getMedioEvent() {
        return medioEvent;
    }

    public void setMedioEvent(int medioEvent) {
        this.medioEvent = medioEvent;
    }

    public Long getCost() {
        return cost;
    }

    public void setCost(Long cost) {
        this.cost = cost;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public HealthProvider getHealthProvider() {
        return healthProvider;
    }

    public void setHealthProvider(HealthProvider healthProvider) {
        this.healthProvider = healthProvider;
    }

    public AdditionalData getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(AdditionalData additionalData) {
        this.additionalData = additionalData;
    }

    public ConsultCostModel getCostModel() {
        return costModel;
    }

    public void setCostModel(ConsultCostModel costModel) {
        this.costModel = costModel;
    }

    public String getStaticCode() {
        return staticCode;
    }

    public void setStaticCode(String staticCode) {
        this.staticCode = staticCode;
    }

    public SpecialityType getTypeSpeciality() {
        return typeSpeciality;
    }

    public void setTypeSpeciality(SpecialityType typeSpeciality) {
        this.typeSpeciality = typeSpeciality;
    }

    public String getTypeScheduling() {
        return typeScheduling;
    }

    public void setTypeScheduling(String typeScheduling) {
        this.typeScheduling = typeScheduling;
    }

    public String getDateSelected() {
        return dateSelected;
    }

    public void setDateSelected(String dateSelected) {
        this.dateSelected = dateSelected;
    }

    public String getRangeHour() {
        return rangeHour;
    }

    public void setRangeHour(String rangeHour) {
        this.rangeHour = rangeHour;
    }

    public String getNamePatient() {
        return namePatient;
    }

    public void setNamePatient(String namePatient) {
        this.namePatient = namePatient;
    }

    public String getIdPatient() {
        return idPatient;
    }

    public void setIdPatient(String idPatient) {
        this.idPatient = idPatient;
    }

    public String getPicProfilePatient() {
        return picProfilePatient;
    }

    public void setPicProfilePatient(String picProfilePatient) {
        this.picProfilePatient = picProfilePatient;
    }

    public String getIdAppointment() {
        return idAppointment;
    }

    public void setIdAppointment(String idAppointment) {
        this.idAppointment = idAppointment;
    }

    public String getDateScheduled() {
        return dateScheduled;
    }

    public void setDateScheduled(String dateScheduled) {
        this.dateScheduled = dateScheduled;
    }
}
