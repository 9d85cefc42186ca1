/*
 * Static readers that return a default instead of throwing: an empty string, false or 0 when the
 * key is absent or its value cannot be converted. JSONObject's own coercion still applies, so a
 * numeric string such as "12" read with getInt yields 12. The json argument must not be null.
 */
package co.com.quasato.midoctorlibrary.classes.general.base;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonTools {

    public static String getString(JSONObject json, String name) {
        String str = "";
        if (json.has(name)) {
            try {
                str = json.getString(name);
            } catch (JSONException e) {
            }
        }
        return str;
    }

    public static Boolean getBoolean(JSONObject json, String name) {
        Boolean val = false;
        if (json.has(name)) {
            try {
                val = json.getBoolean(name);
            } catch (JSONException e) {
            }
        }
        return val;
    }

    public static int getInt(JSONObject json, String name) {
        int val = 0;
        if (json.has(name)) {
            try {
                val = json.getInt(name);
            } catch (JSONException e) {
            }
        }
        return val;
    }

}
