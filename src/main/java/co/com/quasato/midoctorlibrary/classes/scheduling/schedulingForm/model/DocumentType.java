/*
 * Holds one document-type item with code, name and type strings, filled field by field by
 * FirebaseManager. toString returns only the name, so printing an item shows its name.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model;

import androidx.annotation.NonNull;

public class DocumentType {

    private String CODE;
    private String NAME;
    private String TYPE;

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

    public String getTYPE() {
        return TYPE;
    }

    public void setTYPE(String TYPE) {
        this.TYPE = TYPE;
    }
}
