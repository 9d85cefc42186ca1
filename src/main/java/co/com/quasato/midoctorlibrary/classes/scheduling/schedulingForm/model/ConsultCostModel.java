/*
 * Carries the inputs of a cost request, which VolleyManager reads field by field into its JSON
 * body. The constructor fills every field with a default, so a fresh object returns empty strings
 * and zeros rather than nulls. Age is kept as text and only turned into an integer when the
 * request is built, so it must hold plain digits by then or the request is reported as failed. The
 * Long amounts can later be set to null, and such a field is then left out of the body.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model;

public class ConsultCostModel {

    /**
     * Stored as text but parsed with Integer.parseInt, so "35" works while "" or "35 years" stops
     * the request.
     */
    private String age;
    private String document;
    private Long rmtCont;
    private Long rmtRcco;
    private Long rmtRccc;
    private Long rmtRccb;
    private int codSede;
    private int idCiudadKh;

    /**
     * All four Long amounts and both ints start at zero, so untouched fields are sent as 0.
     */
    public ConsultCostModel() {
        this.age = "";
        this.document = "";
        this.rmtCont = 0L;
        this.rmtRcco = 0L;
        this.rmtRccc = 0L;
        this.rmtRccb = 0L;
        this.codSede = 0;
        this.idCiudadKh = 0;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public Long getRmtCont() {
        return rmtCont;
    }

    public void setRmtCont(Long rmtCont) {
        this.rmtCont = rmtCont;
    }

    public Long getRmtRcco() {
        return rmtRcco;
    }

    public void setRmtRcco(Long rmtRcco) {
        this.rmtRcco = rmtRcco;
    }

    public Long getRmtRccc() {
        return rmtRccc;
    }

    public void setRmtRccc(Long rmtRccc) {
        this.rmtRccc = rmtRccc;
    }

    public Long getRmtRccb() {
        return rmtRccb;
    }

    public void setRmtRccb(Long rmtRccb) {
        this.rmtRccb = rmtRccb;
    }

    public int getCodSede() {
        return codSede;
    }

    public void setCodSede(int codSede) {
        this.codSede = codSede;
    }

    public int getIdCiudadKh() {
        return idCiudadKh;
    }

    public void setIdCiudadKh(int idCiudadKh) {
        this.idCiudadKh = idCiudadKh;
    }
}
