/*
 * Holds one beneficiary built from two JSON objects: completeData, the outer record from the
 * search reply, and personalData, its deciphered personal details. The static getBeneficiary
 * factory requires a name and a document number and returns null without them. The constructor
 * then copies the remaining fields one at a time. Each read sits in its own try, so a missing key
 * leaves only that field at its default and logs the error.
 */
package co.com.quasato.midoctorlibrary.classes.chat.beneficiary.data.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Beneficiary {
    public JSONObject personalData;
    public String nombre, documento;
    public JSONObject completeData;
    protected static final String TAG = "Beneficiary";

    public boolean updatePersonalData;

    public String rmtCont;
    public String birthDate, phone, celBeneficiary, address, email, documentType, gender, age, emailBene, documentNumber;

    /**
     * Every string field starts as the empty string and updatePersonalData as false, so a missing
     * key leaves the field empty rather than null.
     */
    private Beneficiary(JSONObject completeData, JSONObject personalData, String nombre, String documento) {
        updatePersonalData = false;
        rmtCont = "";
        birthDate = "";
        phone = "";
        celBeneficiary = "";
        address = "";
        email = "";
        documentType = "";
        gender = "";
        age = "";
        emailBene = "";
        documentNumber = "";
        this.personalData = personalData;
        this.completeData = completeData;
        this.nombre = nombre;
        this.documento = documento;

        try {
            // Read from completeData rather than personalData, as are rmtCont and documentType
            // below.
            updatePersonalData = (completeData.getBoolean("actualizarBeneficiario"));
        } catch (JSONException e) {
            Log.e(TAG, "Beneficiary: ", e);
        }
        try {
            rmtCont = completeData.getString("RMT_CONT");
        } catch (JSONException e) {
            Log.e(TAG, "Beneficiary: ", e);
        }
        try {
            documentType = completeData.getString("TIPO_DOCUMENTO");
        } catch (JSONException e) {
            Log.e(TAG, "Beneficiary: ", e);
        }
        try {
            birthDate = personalData.getString("FEC_NACIMIENTO");
        } catch (JSONException e) {
            Log.e(TAG, "Beneficiary: ", e);
        }
        try {
            // Falls back to CEL_BENE only when TEL_BENE is present but empty; for example,
            // TEL_BENE empty and CEL_BENE 123 gives phone 123. If TEL_BENE is missing, getString
            // throws first and phone stays empty.
            phone = personalData.getString("TEL_BENE");

            if (phone == null || phone.isEmpty()) {
                phone = personalData.getString("CEL_BENE");
            }

        } catch (JSONException e) {
            Log.e(TAG, "Beneficiary: ", e);
        }
        try {
            celBeneficiary = personalData.getString("CEL_BENE");
        } catch (JSONException e) {
            Log.e(TAG, "Beneficiary: ", e);
        }
        try {
            address = personalData.getString("DIR_BENE");
        } catch (JSONException e) {
            Log.e(TAG, "Beneficiary: ", e);
        }
        try {
            gender = personalData.getString("SEX_BENE");
        } catch (JSONException e) {
            Log.e(TAG, "Beneficiary: ", e);
        }
        try {
            age = personalData.getString("EDAD");
        } catch (JSONException e) {
            Log.e(TAG, "Beneficiary: ", e);
        }
        try {
            emailBene = personalData.getString("CORREO_ELECTRONICO");
        } catch (JSONException e) {
            Log.e(TAG, "Beneficiary: ", e);
        }
        try {
            // The factory reads this same key into documento, so both fields hold the same value.
            documentNumber = personalData.getString("NUMERO_DOCUMENTO");
        } catch (JSONException e) {
            Log.e(TAG, "Beneficiary: ", e);
        }

    }

    /**
     * Returns null when NUMERO_DOCUMENTO or NOMBRE_BENEFICIARIO is missing from personalData.
     * VolleyManager drops such entries from its list.
     */
    public static Beneficiary getBeneficiary(JSONObject completeData, JSONObject personalData) {
        try {
            String documento = personalData.getString("NUMERO_DOCUMENTO");
            String nombre = personalData.getString("NOMBRE_BENEFICIARIO");

            return new Beneficiary(completeData, personalData, nombre, documento);
        } catch (JSONException e ) {
            Log.e(TAG, "Beneficiary: ", e);
        }
        return null;
    }
}
