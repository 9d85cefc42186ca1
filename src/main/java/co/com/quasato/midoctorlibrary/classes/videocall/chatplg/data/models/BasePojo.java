package co.com.quasato.midoctorlibrary.classes.videocall.chatplg.data.models;

/**
 * Base for chat models carrying the state of the request result.
 */
public class BasePojo {

    /**
     * Estados de la solicitud
     *
     * Succesful: La petición fue exitosa
     *
     * Error: Ocurrio algún error en el API
     *
     * FirebaseProblem:
     *      Surgio un problema con la base de datos remota y no realizo la ejecución
     *      exitosamente
     *
     * AccesDenied:
     *      No tiene los privilegios necesarios para realizar la transacción
     */
    public enum States{
        /**
         * The spelling of these constants matters if they are stored or compared by name.
         */
        Succesful,Error,FirebaseProblem, AccesDenied
    }

    private States estado;

    public BasePojo() {
    }

    public States getEstado() {
        return estado;
    }

    public void setEstado(States estado) {
        this.estado = estado;
    }
}
