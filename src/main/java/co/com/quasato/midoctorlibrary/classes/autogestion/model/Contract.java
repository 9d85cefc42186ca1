/*
 * Holds one policy contract offered for selection: its contract text, creation date and a numeric
 * value, with toString returning the contract text so a list or spinner can show it directly.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.model;

import java.util.Date;

public class Contract {
    private String policyContract;
    private Date creationDate;
    private Long rmtCont;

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

    public Long getRmtCont() {
        return rmtCont;
    }

    public void setRmtCont(Long rmtCont) {
        this.rmtCont = rmtCont;
    }

    @Override
    public String toString() {
        return policyContract;
    }
}
