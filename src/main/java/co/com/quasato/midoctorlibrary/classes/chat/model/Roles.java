/*
 * Two roles mapped to path words: USUARIO gives "patients"/"patient", ESPECIALISTA
 * "doctors"/"doctor".
 */
package co.com.quasato.midoctorlibrary.classes.chat.model;

public enum Roles {
    USUARIO, ESPECIALISTA;

    /**
     * Maps the argument, not the constant it is called on.
     */
    public String getName(Roles roles){
        return roles==USUARIO?"patients":"doctors";
    }
    public String getSingleName(Roles roles){
        return roles==USUARIO?"patient":"doctor";
    }
}
