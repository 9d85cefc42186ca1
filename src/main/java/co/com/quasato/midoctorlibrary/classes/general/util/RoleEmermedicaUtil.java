/*
 * Maps an exact, case-sensitive role string to its EnumRoleEmermedica constant, so "BPO-AXA" gives
 * BPO_AXA. Any other text, including lower-case variants, yields null. A null role throws
 * NullPointerException, because a switch on a null String does.
 */
package co.com.quasato.midoctorlibrary.classes.general.util;

import co.com.quasato.midoctorlibrary.classes.general.EnumRoleEmermedica;

public final class RoleEmermedicaUtil {

    public static EnumRoleEmermedica toRole(final String role) {
        EnumRoleEmermedica enumRoleEmermedica = null;
        switch (role) {
            case "BPO-AXA":
                enumRoleEmermedica = EnumRoleEmermedica.BPO_AXA;
                break;
            case "EMERMEDICA":
                enumRoleEmermedica = EnumRoleEmermedica.EMERMEDICA;
                break;
            case "EMERMEDICA-AXA":
                enumRoleEmermedica = EnumRoleEmermedica.EMERMEDICA_AXA;
                break;
            case "BPO":
                enumRoleEmermedica = EnumRoleEmermedica.BPO;
                break;
            case "USER-PIN":
                enumRoleEmermedica = EnumRoleEmermedica.USER_PIN;
                break;
        }
        return enumRoleEmermedica;
    }
}
