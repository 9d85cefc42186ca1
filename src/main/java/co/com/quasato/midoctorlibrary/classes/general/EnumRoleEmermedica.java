/*
 * Five role constants; their declared order fixes ordinal() values 0 to 4.
 */
package co.com.quasato.midoctorlibrary.classes.general;

public enum EnumRoleEmermedica {
    BPO_AXA,
    BPO,
    EMERMEDICA,
    EMERMEDICA_AXA,
    USER_PIN
}
