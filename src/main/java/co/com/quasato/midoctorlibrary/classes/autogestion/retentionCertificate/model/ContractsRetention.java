/*
 * Mutable holder pairing a policy contract string with its issue date. Both fields stay null until
 * their setters are called, and the getters return the stored references.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.retentionCertificate.model;

import java.util.Date;

public class ContractsRetention {

    private String policyContract; //Poliza
    private Date creationDate;     //Fecha de Expedición

    public ContractsRetention() {
    }

    public String getPolicyContract() {
        return policyContract;
    }

    public void setPolicyContract(String policyContract) {
        this.policyContract = policyContract;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
}
