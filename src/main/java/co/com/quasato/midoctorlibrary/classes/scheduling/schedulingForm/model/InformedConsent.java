/*
 * Two-field bean holding a consent title and body, built through the no-argument constructor and
 * setters. It has no behaviour of its own beyond the getters and setters.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model;

/**
 * Informed consent text of an agreement (termsAndConditionsBA/<idAgreement>), mapped by the
 * database's bean mapper; the form shows it and asks the user to accept it.
 */
public class InformedConsent {

    private String title;
    private String content;

    public InformedConsent() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
