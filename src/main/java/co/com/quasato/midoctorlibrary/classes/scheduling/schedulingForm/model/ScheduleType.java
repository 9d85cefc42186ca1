/*
 * Catalog bean for an appointment type, holding an int code, a display name and a
 * mobile-visibility flag, all set through setters after the no-argument constructor. toString
 * yields the name, so any adapter over these objects shows names while the code is what gets
 * stored.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model;

import java.io.Serializable;

/**
 * Type of appointment (e.g. virtual or in person). The code is what the appointment keeps as its
 * medioEvent; viewmobile tells whether the type is offered in the app. Serializable because it
 * travels inside DataConfigModel in an intent extra.
 */
public class ScheduleType implements Serializable {

    /**
     * A primitive, so it reads 0 until setCode is called.
     */
    private int code;
    private String name;
    /**
     * A primitive, so it reads false until setViewmobile is called.
     */
    private boolean viewmobile;

    public ScheduleType() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isViewmobile() {
        return viewmobile;
    }

    public void setViewmobile(boolean viewmobile) {
        this.viewmobile = viewmobile;
    }

    /**
     * Shown as the item's label in the schedule types spinner.
     */
    @Override
    public String toString() {
        return name;
    }
}
