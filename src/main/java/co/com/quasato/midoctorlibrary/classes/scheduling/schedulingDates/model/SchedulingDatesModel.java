/*
 * Mutable holder for one schedule row, used for both section headers and time slots, which dayType
 * tells apart.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.model;

public class SchedulingDatesModel {

    //region Atributos
    private Long startHour;
    private Long startTime;
    private Long finishHour;
    private String date;
    private String idAgreement;
    private Long quantity;
    /**
     * Shown as the row text by both holders, and compared against fixed labels for section rows.
     */
    private String timeRange;
    /**
     * When left null, getItemViewType treats the row as a section header.
     */
    private DayType dayType;
    //endregion

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Long getStartHour() {
        return startHour;
    }

    public void setStartHour(Long startHour) {
        this.startHour = startHour;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getFinishHour() {
        return finishHour;
    }

    public void setFinishHour(Long finishHour) {
        this.finishHour = finishHour;
    }

    public String getIdAgreement() {
        return idAgreement;
    }

    public void setIdAgreement(String idAgreement) {
        this.idAgreement = idAgreement;
    }

    public Long getQuantity() {
        return quantity;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }

    public DayType getDayType() {
        return dayType;
    }

    public void setDayType(DayType dayType) {
        this.dayType = dayType;
    }

    public String getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(String timeRange) {
        this.timeRange = timeRange;
    }
}
