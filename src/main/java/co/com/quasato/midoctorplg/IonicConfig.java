/*
 * Holds one JSON text that the plugin's getIonicConfig action hands unchanged to the web layer.
 */
package co.com.quasato.midoctorplg;

public class IonicConfig {
    /**
     * A JSON object with a nested config object plus top-level server and service keys. It is
     * static but not final, so code in this package could reassign it, and the plugin sends it as
     * a string without parsing it.
     */
    static String jsonIonic = "{\"config\":{\"apiKey\": \"YOUR_FIREBASE_API_KEY\",\n" +
            "        \"authDomain\": \"sample-project.firebaseapp.example\",\n" +
            "        \"databaseURL\": \"https://sample-project.firebaseio.example\",\n" +
            "        \"projectId\": \"sample-project\",\n" +
            "        \"storageBucket\": \"sample-project.appspot.example\",\n" +
            "        \"messagingSenderId\": \"YOUR_MESSAGING_SENDER_ID\",\n" +
            "        \"appId\": \"YOUR_FIREBASE_APP_ID\",\n" +
            "        \"measurementId\": \"YOUR_MEASUREMENT_ID\"},\n" +
            "  \"nodeServer\": \"https://sample-project.uc.r.appspot.example\",\n" +
            "    \"apiKeyTokBox\": \"YOUR_TOKBOX_API_KEY\",\n" +
            "    \"TelizeKey\": \"YOUR_TELIZE_KEY\",\n" +
            "    \"recaptchaKey\": \"YOUR_RECAPTCHA_KEY\",\n" +
            "    \"recaptchaSecretKey\": \"YOUR_RECAPTCHA_SECRET_KEY\"\n" +
            "}";
}
