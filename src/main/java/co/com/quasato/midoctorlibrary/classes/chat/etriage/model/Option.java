/*
 * Holds one selectable chat option, a value with its display label, and parses it from JSON for
 * Message.
 */
package co.com.quasato.midoctorlibrary.classes.chat.etriage.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Option {
    public String value;
    public String label;

    public Option() {
    }

    public Option(String value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * Both "label" and "value" are required; if either is missing, it logs and returns null, and
     * Message skips that entry.
     */
    static Option getOption(JSONObject json){
        try {
            String tempLabel = json.getString("label");
            String tempValue = json.getString("value");
            return new Option(tempValue, tempLabel);
        } catch (JSONException e) {
            Log.e("Option", "Option: Error parse option");
            return null;
        }
    }
}
