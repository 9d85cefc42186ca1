/*
 * Groups string constants whose values equal their own names, so code that writes a value under
 * one of these keys and code that reads it back agree on the spelling by using the same constant.
 * The keys fall into user, remote user, Firebase, CONVENIO, FAMILIAR, call and flag groups.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.chatplg.util;

public class ArgsNames {
    public static final String USER_NAME = "USER_NAME";
    public static final String USER_ROLE = "USER_ROLE";

    public static final String REMOTE_USERNAME = "REMOTE_USERNAME";
    public static final String USER_REMOTE_ID = "USER_REMOTE_ID";

    public static final String FIREBASE_TOKEN = "FIREBASE_TOKEN";
    public static final String REFRESHING_TOKEN = "REFRESHING_TOKEN";
    public static final String FIREBASE_USERID = "FIREBASE_USERID";

    public static final String CONVENIO_ID = "CONVENIO_ID";
    public static final String CONVENIO_FOTO = "CONVENIO_FOTO";
    public static final String CONVENIO_CAT = "CONVENIO_CAT";

    public static final String PREFERENCES = "PREFERENCES";

    public static final String FAMILIAR_ID = "FAMILIAR_ID";
    public static final String FAMILIAR_FOTO = "FAMILIAR_FOTO";
    public static final String FAMILIAR_NOMBRE = "FAMILIAR_NOMBRE";

    public static final String VIDEOLLAMADA_ID = "VIDEOLLAMADA_ID";

    public static final String IS_CONVENIO = "IS_CONVENIO";
    public static final String IS_FAMILIAR = "IS_FAMILIAR";
    /**
     * FOTO has no group prefix, unlike CONVENIO_FOTO and FAMILIAR_FOTO.
     */
    public static final String FOTO = "FOTO";
}
