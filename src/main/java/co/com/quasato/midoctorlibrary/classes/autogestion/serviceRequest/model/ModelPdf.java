/*
 * A holder for a single downloaded file string, filled through setFile or by direct field access.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.serviceRequest.model;

/**
 * A PDF downloaded by name from selfManagement/getFileByName: its content in base64.
 */
public class ModelPdf {

    public String file;

    public void setFile(String file) {
        this.file = file;
    }
}
