/*
 * Plain bean holding the three texts of an appointment message, filled by the database's
 * reflection mapper through the setters.
 */
package co.com.quasato.midoctorlibrary.classes.common.models;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * Message shown around an appointment, read from Firebase appointmentMessage/{agreementId} and
 * appointmentMessage/{agreementId}/specialities/{code|ALL}. Other children (specialities) are
 * ignored when mapping.
 */
@IgnoreExtraProperties
public class AppointmentMessageModel {

    private String title;
    private String subtitle;
    private String content;

    /**
     * The Firebase mapper uses this public no-argument constructor to create the object before
     * setting title, subtitle and content; any field missing in the node stays null.
     */
    public AppointmentMessageModel() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
