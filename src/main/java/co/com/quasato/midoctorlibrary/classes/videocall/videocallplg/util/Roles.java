/*
 * Enum with the two constants Usuario and Especialista.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util;

public enum Roles {
    Usuario,
    Especialista
}
