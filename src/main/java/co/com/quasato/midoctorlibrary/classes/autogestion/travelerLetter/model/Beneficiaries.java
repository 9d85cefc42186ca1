/*
 * A beneficiary value with a name and a document number, built from a JSON object of personal
 * data.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.travelerLetter.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A beneficiary of the patient's contracts as the self-service screens use it: name and document
 * number, read from the deciphered personal data (the same fields as
 * chat.beneficiary.data.model.Beneficiary). Spinners show toString(), the name.
 */
public class Beneficiaries {
    /**
     * Public and mutable. Other code reads nombre directly, for example to build the spinner
     * labels.
     */
    public String nombre, documento;
    protected static final String TAG = "Beneficiaries";

    public Beneficiaries(String nombre, String documento) {
        this.nombre = nombre;
        this.documento = documento;
    }

    /**
     * Returns null unless both the document number and the beneficiary name are present.
     */
    public static Beneficiaries getBeneficiary(JSONObject completeData, JSONObject personalData) {
        // Only personalData is read. completeData does not affect the result.
        try {
            // getString throws JSONException when a key is missing, which ends in the log below
            // and a null return.
            String documento = personalData.getString("NUMERO_DOCUMENTO");
            String nombre = personalData.getString("NOMBRE_BENEFICIARIO");

            return new Beneficiaries(nombre, documento);
        } catch (JSONException e) {
            Log.e(TAG, "Beneficiaries: ", e);
        }
        return null;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
