/*
 * Holds a consent flag and a Long date value, with a no-argument constructor and getters and
 * setters for both.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model;

public class InformedConsentModel {

    private boolean accept;

    private Long date;

    public InformedConsentModel() {
    }

    public boolean isAccept() {
        return accept;
    }

    public void setAccept(boolean accept) {
        this.accept = accept;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }
}
