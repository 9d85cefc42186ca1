/*
 * Models one video call as Firebase stores it: the session token and id, the overall and call
 * status codes, each side's network status and a creation time. statusCall is kept as a plain
 * Integer, and the incoming-call presenter turns it into a StatusCall by ordinal. The inherited
 * estado tells whether the record loaded correctly.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.models.pojo;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * Stored keys that have no matching property here are ignored when Firebase maps a snapshot into
 * this class.
 */
@IgnoreExtraProperties
public class VideoCall extends BasePojo {

    private String token;
    private String sessionId;
    private Integer status;
    private Integer statusCall;
    private Integer networkStatusDoctor;
    private Integer networkStatusPatient;
    private Long createDate;

    /**
     * Order matters because statusCallChanged reads values()[statusCall]: 0 is Timbrando, 1
     * Contestada and so on up to 5 Error. Reordering or inserting constants changes how stored
     * codes are read.
     */
    public enum StatusCall{
        Timbrando,
        Contestada,
        Colgada,
        Rechazada,
        Sin_Respuesta,
        Error;
    }

    /**
     * Firebase's class mapping needs a public no-argument constructor, and it then fills the
     * fields through the setters.
     */
    public VideoCall(){

    }

    /**
     * createDate is not set here and stays null until setCreateDate is called.
     */
    public VideoCall (String token, String sessionId, Integer status, Integer statusCall, Integer networkStatusDoctor, Integer networkStatusPatient){
        this.token = token;
        this.sessionId = sessionId;
        this.status = status;
        this.statusCall = statusCall;
        this.networkStatusDoctor = networkStatusDoctor;
        this.networkStatusPatient = networkStatusPatient;
    }


    public String getToken() {
        return token;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getStatusCall() {
        return statusCall;
    }

    public Integer getNetworkStatusDoctor() {
        return networkStatusDoctor;
    }

    public Integer getNetworkStatusPatient() {
        return networkStatusPatient;
    }

    public Long getCreateDate() {
        return createDate;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusCall(Integer statusCall) {
        this.statusCall = statusCall;
    }

    public void setNetworkStatusDoctor(Integer networkStatusDoctor) {
        this.networkStatusDoctor = networkStatusDoctor;
    }

    public void setNetworkStatusPatient(Integer networkStatusPatient) {
        this.networkStatusPatient = networkStatusPatient;
    }

    public void setCreateDate(Long createDate) {
        this.createDate = createDate;
    }
}
