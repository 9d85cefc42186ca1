/*
 * Pairs each certificate kind with a fixed numeric code, read back through getNumericType.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.model;

public enum TypeCertificate {
    AFFILIATE_CERTIFICATE(1), REQUEST_CARD(3);

    private int  type;

    TypeCertificate(int type)
    {
        this.type = type;
    }

    public int getNumericType()
    {
        return  type;
    }
}
