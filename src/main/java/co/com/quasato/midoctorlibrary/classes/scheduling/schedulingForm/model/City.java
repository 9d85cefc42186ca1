/*
 * Holds one city item with a code and a display name, filled by FirebaseManager from the
 * database's city list; toString returns the name.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model;

import androidx.annotation.NonNull;

public class City {

    private String CODE;
    private String NAME;

    @NonNull
    @Override
    public String toString() {
        return NAME;
    }

    public String getCODE() {
        return CODE;
    }

    public void setCODE(String CODE) {
        this.CODE = CODE;
    }

    public String getNAME() {
        return NAME;
    }

    public void setNAME(String NAME) {
        this.NAME = NAME;
    }
}
