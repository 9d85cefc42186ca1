/*
 * Serializable holder for scheduling configuration: the available cities and schedule types, plus
 * the agreement id, category id and static code that Appointment also carries under the same
 * names. Java serialization of an instance succeeds only if Cities, ScheduleType and the List
 * implementations set here are also serializable. It has no constructor, so every field is null
 * until set.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.model;

import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.Cities;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.ScheduleType;

import java.io.Serializable;
import java.util.List;

public class DataConfigModel implements Serializable {
    private List<Cities> dataCities;
    private String idAgreement;
    private String idCategory;
    private List<ScheduleType> scheduleTypes;
    private String staticCode;

    public List<Cities> getDataCities() {
        return dataCities;
    }

    public void setDataCities(List<Cities> dataCities) {
        this.dataCities = dataCities;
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

    public List<ScheduleType> getScheduleTypes() {
        return scheduleTypes;
    }

    public void setScheduleTypes(List<ScheduleType> scheduleTypes) {
        this.scheduleTypes = scheduleTypes;
    }

    public String getStaticCode() {
        return staticCode;
    }

    public void setStaticCode(String staticCode) {
        this.staticCode = staticCode;
    }
}
