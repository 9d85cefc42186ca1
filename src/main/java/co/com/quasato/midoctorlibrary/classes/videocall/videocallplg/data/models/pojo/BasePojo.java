/*
 * Holds a load-result state for model objects; the incoming-call presenter acts on a VideoCall
 * only when this equals Succesful.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.models.pojo;

public class BasePojo {
    private States estado;
    public States getEstado() {
        return estado;
    }

    public void setEstado(States estado) {
        this.estado = estado;
    }

    public enum States{
        Succesful,
        Error,
        FirebaseProblem,
        AccesDenied
    }



}
