/*
 * Holds string constants that other code uses as keys. Callers refer to the constant name, but any
 * stored data carries the string value, so both sides of an exchange must use the same constant.
 * Changing a value breaks data written under the old key.
 */
package co.com.quasato.midoctorlibrary.classes.general;

public class ArgsNames {

    /**
     * The private constructor stops instantiation; the class exists only for its constants.
     */
    private ArgsNames(){

    }

    public static final String FAMILIAR_NOMBRE = "FAMILIAR_NOMBRE";
    public static final String FAMILIAR_FOTO = "FAMILIAR_FOTO";
    public static final String FAMILIAR_ID = "FAMILIAR_ID";
    public static final String FOTO = "FOTO";
    public static final String VIDEOLLAMADA_ID = "VIDEOLLAMADA_ID";
    public static final String PREFERENCES = "PREFERENCES";
    public static final String REMOTE_USERNAME = "REMOTE_USERNAME";
    /**
     * The value differs from the constant's name: the stored key is "ID_VIDEOCALL_HISTORY", not
     * "ID_CHAT_VIDEOCALL_HISTORY".
     */
    public static final String ID_CHAT_VIDEOCALL_HISTORY = "ID_VIDEOCALL_HISTORY";
    public static final String TYPE_SERVICE = "TYPE_SERVICE";
    public static final String ID_CONVERSATION = "ID_CONVERSATION";
    public static final String USER_NAME = "USER_NAME";
    public static final String FIREBASE_USERID = "FIREBASE_USERID";
    public static final String REFRESHING_TOKEN = "REFRESHING_TOKEN";
    public static final String FIREBASE_TOKEN = "FIREBASE_TOKEN";
    public static final String USER_REMOTE_ID = "USER_REMOTE_ID";
    /**
     * The stored key is "NUMERO_DOCUMENTO", so code reading by the literal string must use that
     * value, not the constant's name.
     */
    public static final String BENEFICIARY_DOC_ET = "NUMERO_DOCUMENTO";
    /**
     * The stored key drops the name's suffix and is "NOMBRE_BENEFICIARIO".
     */
    public static final String NOMBRE_BENEFICIARIO_ET = "NOMBRE_BENEFICIARIO";
    public static final String BENFICIARY_USER_NAME = "BENFICIARY_USER_NAME";
    /**
     * The stored key is "ID_BENEFICIARIO", different from the constant's own name.
     */
    public static final String ID_USER_BENFICIARY = "ID_BENEFICIARIO";
    public static final String USER_SELECTED = "USER_SELECTED";
    public static final String USER_SELECTED_ID = "USER_SELECTED_ID";
    public static final String IS_FAMILIAR = "IS_FAMILIAR";
    public static final String IS_CONVENIO = "IS_CONVENIO";
    public static final String USER_ROLE = "USER_ROLE";
    public static final String SHOW_CLINIC_HISTORY = "SHOW_CLINIC_HISTORY";
    public static final String ID_SPECIALITY = "ID_SPECIALITY";
    public static final String IS_PEDIATRIC_CONTROL = "IS_PEDIATRIC_CONTROL";
    public static final String BENFICIARY_PERSONALDATA = "BENFICIARY_PERSONALDATA";
    public static final String BENFICIARY_COMPLETEDATA = "BENFICIARY_COMPLETEDATA";
    public static final String CONVENIO_ID = "CONVENIO_ID";
    public static final String CONVENIO_CAT = "CONVENIO_CAT";
    public static final String CONVENIO_FOTO = "CONVENIO_FOTO";
    public static final String CASE_ID = "CASE_ID";
}
