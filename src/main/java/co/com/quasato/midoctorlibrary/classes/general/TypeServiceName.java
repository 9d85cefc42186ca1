/*
 * Holds string constants that name service types, shared as fixed keys across the library.
 */
package co.com.quasato.midoctorlibrary.classes.general;

public class TypeServiceName {
    public static final String CALL = "call";
    public static final String CHAT = "chat";
    public static final String ETRIAGE = "etriage";
    public static final String PEDIATRIC_CONTROL = "pediatricControl";
    public static final String VIVEEMERMEDICA = "viveEmermedica";
    public static final String BENEFICIARY = "beneficiary";
    public static final String CALLING = "calling";
    public static final String AUTOGESTION = "autoGestion";
    public static final String NOTIFICATION = "notificacion";

    /**
     * The private constructor stops instantiation, so the class is used only through its static
     * constants.
     */
    private TypeServiceName() {}
}
