/*
 * Two roles, Usuario and Especialista, whose ordinals 0 and 1 follow declaration order.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.chatplg.util;

public enum Roles {
    Usuario,
    Especialista,
}
