/*
 * Loads the clinical history of a user or of a family member for a health-data tab and passes it
 * to the view. The constructor reads the requested id and the role path segment from the bundle.
 * start() shows the loader and then either reuses the cached HealthData or asks FirebaseAuthHelper
 * for a token, after which getHealthData sends a GET and parses the JSON into HealthData before
 * calling showData. The private getters return defaults (empty string, 0, 0.0, false, or an empty
 * JSON array or object) when a key is absent or cannot be read as that type, so most missing
 * fields do not stop parsing. The healthData field is the cache shared by start() and the response
 * callback.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.subviews;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.FamilyInfo;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.HealthData;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.Medicine;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.Vaccine;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.data.Volleymanager;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.chat.model.CIE10;
import co.com.quasato.midoctorlibrary.classes.chat.model.FamilyMember;
import co.com.quasato.midoctorlibrary.classes.chat.model.LifestyleResponse;
import co.com.quasato.midoctorlibrary.classes.chat.model.Roles;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.FirebaseAuthHelper;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.OnTokenComplete;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthDataTabPT implements HealthDataTabCT.Presenter {

    /**
     * Vista que implementa el presentador
     */
    private HealthDataTabCT.View view;
    /**
     * Servicios web que enlaza las vistas con el web sevice
     */
    private Volleymanager volleymanager;
    /**
     * String que indica la ruta donde consultar los datos del historia clinica
     */
    private String servicesHost;
    /**
     * Id del usuario a consultar el historia clinico (usuario o familiar)
     */
    private String userRequest;
    /**
     * Rol a consultar el historia clinico ( usuario o familiar)
     */
    private String userRequestRol;

    /**
     * Log tag used by the parse helpers and by the parse-error branch of the response callback.
     */
    private String tag = HealthDataTabPT.class.getSimpleName();
    /**
     * Contexto del presentador
     */
    private Context mContext;
    /**
     * Modelo de datos del historio clinico del usuario o su familiar
     */
    private HealthData healthData;

    /**
     * Constructor
     *
     * @param view View a asignar
     */
    public HealthDataTabPT(HealthDataTabCT.View view, Bundle bundleInfo, Context mContext) {
        this.view = view;
        this.mContext = mContext;
        // This manager carries no token; getHealthData replaces it with one built from the
        // Firebase token before any request is sent.
        this.volleymanager = new Volleymanager(this.mContext, null);
        // Base of the clinical-history URL built in getHealthData.
        this.servicesHost = this.mContext.getString(R.string.servicesHost);
        Roles typeUser;

        // Bundle.getInt returns 0 for a missing key, so an absent USER_ROLE is treated as USUARIO;
        // any other value, such as 1 or 2, is treated as ESPECIALISTA.
        if (bundleInfo.getInt("USER_ROLE")==0) {
            typeUser = Roles.USUARIO;
        } else {
            typeUser = Roles.ESPECIALISTA;
        }

        //Consultar el historio clinico del usuario
        if (typeUser == Roles.USUARIO) {
            //inicializar los datos para hacer peticiones al historio clinico
            this.userRequest = bundleInfo.getString("FIREBASE_USERID");
        } else {
            // A specialist requests the history of the id stored under USER_REMOTE_ID, not their
            // own Firebase id.
            this.userRequest = bundleInfo.getString("USER_REMOTE_ID");
        }

        // The role segment defaults to the user role; IS_FAMILIAR only swaps this segment and
        // leaves the id chosen above unchanged.
        this.userRequestRol = this.mContext.getString(R.string.mdl_nameRolUsuario);

        //Consultar el historial clinico del familiar
        if (bundleInfo.getBoolean("IS_FAMILIAR", false)) {
            this.userRequestRol = this.mContext.getString(R.string.mdl_nameRolFamily);
        }
    }

    /**
     * Shows the loader first; showData hides it. On a request or parse error the loader is
     * hidden and a message is shown.
     */
    @Override
    public void start() {
        // The loader is shown on both paths; showData or one of the error branches hides it again.
        this.view.setVisibilityLoadview(View.VISIBLE);

        // A model kept from an earlier successful parse is shown without a new request or token.
        if (this.healthData != null) {
            showData();
        } else {
            // The history is requested only once the token callback fires, and the token is passed
            // on to getHealthData.
            final FirebaseAuthHelper authHelper = new FirebaseAuthHelper(this.mContext, new OnTokenComplete() {
                @Override
                public void onComplete(String token, String tokenType) {
                    getHealthData(token);
                }
            });
            authHelper.getToken();
        }
    }

    private void getHealthData(String token) {
        // This replaces the manager from the constructor so the GET carries the token.
        this.volleymanager = new Volleymanager(this.mContext, null, token);
        // For example, with host H, role segment R and id 42 the URL is
        // H/healthClinic/clinicalHistory/R/42.
        String url = String.format("%s/healthClinic/clinicalHistory/%s/%s", this.servicesHost, this.userRequestRol, this.userRequest);
        Log.d("HealthData", "getHealthData: url: " + url);
        this.volleymanager.requestGet(new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject volleyRes) {

                // A new model is created per response and assigned before parsing ends; a
                // JSONException mid-parse clears it so later start() calls request it again.
                healthData = new HealthData();
                JSONArray jsonArray;
                JSONObject jsonObject;

                // Top-level fields go through helpers that catch their own errors; inside this
                // block only the direct getJSONObject calls in the medicine and vaccine loops can
                // throw, and such a throw abandons the whole parse.
                try {
                    /* CIE10 */
                    jsonArray = getJSONArray(volleyRes, "CIE10");
                    healthData.setCIE10(getListCIE10(jsonArray));

                    // InfoFamiliar actual
                    jsonArray = getJSONArray(volleyRes, "actualFamilyInfo");
                    healthData.setActualFamilyInfo(getFamilyInfo(jsonArray));

                    // Consumo de Alcohol
                    jsonObject = getJSONObject(volleyRes, "alcoholConsume");
                    healthData.setAlcoholConsume(getResponse(jsonObject));

                    // Alergias
                    jsonArray = getJSONArray(volleyRes, "allergies");
                    healthData.setAllergies(getList(jsonArray));

                    // Restricciones dieteticas
                    jsonArray = getJSONArray(volleyRes, "dietaryRestrictions");
                    healthData.setDietaryRestrictions(getList(jsonArray));

                    // Consumo de drogas
                    jsonArray = getJSONArray(volleyRes, "drugsConsume");
                    healthData.setDrugsConsume(getList(jsonArray));

                    // Estatura
                    healthData.setHeight(getDouble(volleyRes, "height"));

                    //Medicamentos
                    jsonArray = getJSONArray(volleyRes, "medicines");
                    List<Medicine> medicines = new ArrayList<>();
                    // Each element must be a JSON object; one non-object element makes
                    // getJSONObject throw and sends control to the catch below.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Medicine m = new Medicine();
                        // bprice is set only when the key is present, so Medicine keeps its own
                        // default otherwise; the other fields fall back to the helper defaults.
                        if (jsonArray.getJSONObject(i).has("bprice"))
                            m.setBprice(getDouble(jsonArray.getJSONObject(i), "bprice"));
                        m.setCat(getString(jsonArray.getJSONObject(i), "cat"));
                        m.setFormula(getBoolean(jsonArray.getJSONObject(i), "formula"));
                        m.setIdCat(getInt(jsonArray.getJSONObject(i), "idCat"));
                        m.setIdLab(getInt(jsonArray.getJSONObject(i), "idLab"));
                        // A missing img key gives an empty string to Uri.parse instead of a null
                        // Uri; imgLarge is handled the same way.
                        m.setImg(Uri.parse(getString(jsonArray.getJSONObject(i), "img")));
                        m.setImgLarge(Uri.parse(getString(jsonArray.getJSONObject(i), "imgLarge")));
                        m.setLab(getString(jsonArray.getJSONObject(i), "lab"));
                        m.setName(getString(jsonArray.getJSONObject(i), "name"));
                        m.setPrice(getInt(jsonArray.getJSONObject(i), "price"));
                        m.setReference(getString(jsonArray.getJSONObject(i), "reference"));
                        m.setShortname(getString(jsonArray.getJSONObject(i), "shortname"));
                        medicines.add(m);
                    }
                    healthData.setMedicines(medicines);


                    // InfoFamiliar anterior
                    jsonArray = getJSONArray(volleyRes, "oldFamilyInfo");
                    healthData.setOldFamilyInfo(getFamilyInfo(jsonArray));

                    // Actividad fisica
                    jsonObject = getJSONObject(volleyRes, "physicalActivity");
                    healthData.setPhysicalActivity(getResponse(jsonObject));


                    // Actividad sexual
                    jsonObject = getJSONObject(volleyRes, "sexualActivity");
                    healthData.setSexualActivity(getResponse(jsonObject));

                    // Consumo de tabaco
                    jsonObject = getJSONObject(volleyRes, "tabbacoConsume");
                    healthData.setTabbacoConsume(getResponse(jsonObject));

                    // Vacunas
                    jsonArray = getJSONArray(volleyRes, "vaccines");
                    List<Vaccine> vaccines = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Vaccine vVaccine = new Vaccine();
                        // Each vaccine entry must contain a "vaccine" object, because
                        // getJSONObject throws without it and aborts the parse; a missing year
                        // becomes 0.
                        vVaccine.setVaccine(new LifestyleResponse(
                                getString(jsonArray.getJSONObject(i).getJSONObject("vaccine"), "CODE"),
                                getString(jsonArray.getJSONObject(i).getJSONObject("vaccine"), "NAME")
                        ));
                        vVaccine.setYear(getInt(jsonArray.getJSONObject(i), "year"));
                        vaccines.add(vVaccine);

                    }
                    healthData.setVaccines(vaccines);

                    // Peso
                    healthData.setWeight(getDouble(volleyRes, "weight"));

                    // The view receives the model only after every field has been set.
                    showData();

                } catch (JSONException | NoSuchFieldException e) {
                    // The partly filled model is dropped so the next start() sends a new request
                    // instead of showing incomplete data.
                    healthData = null;
                    Log.e(tag, e.getMessage());
                    view.setVisibilityLoadview(View.GONE);
                    view.showMessage(mContext.getString(R.string.mdl_chat_health_data_error_get_data));
                }

            }

            @Override
            public void onError(VolleyError error) {
                // healthData is not touched here, and it is still null on this path, so the next
                // start() requests again.
                Log.e("Health Data", error.toString());
                view.setVisibilityLoadview(View.GONE);
                view.showMessage(mContext.getString(R.string.mdl_chat_health_data_error_get_data));
            }
        }, url);
    }


    /**
     * Obtiene una lista de CIE10
     */
    private List<CIE10> getListCIE10(JSONArray jsonArray) {

        // Each item has its own try, so a bad element is skipped and the rest are kept; for
        // example [obj, 5, obj] yields two CIE10 entries.
        List<CIE10> toReturn = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                toReturn.add(
                        new CIE10(getString(jsonArray.getJSONObject(i),"CODE"),
                        getString(jsonArray.getJSONObject(i),"NAME")));
            } catch (JSONException | NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        return toReturn;
    }

    /**
     * Obtiene la información del familiar
     * @param jsonArray Familiar
     * @return Modelo de la información de familiar
     */
    private List<FamilyInfo> getFamilyInfo(JSONArray jsonArray) {

        // A single try wraps the loop, so an error at item i keeps items 0 to i-1 and drops the
        // rest; for example, with three members where the second lacks "familyMember", the result
        // holds one entry.
        List<FamilyInfo> aux = new ArrayList<>();
        FamilyInfo item;

        try {

            for (int i = 0; i < jsonArray.length(); i++) {

                item = new FamilyInfo();

                // Each member's "CIE10" key is read directly and must be an array, but its
                // elements then get the per-item skipping of getListCIE10.
                item.setCIE10(
                        getListCIE10(jsonArray.getJSONObject(i).getJSONArray("CIE10"))
                );

                item.setAge(
                        getInt(jsonArray.getJSONObject(i), "age")
                );

                item.setMember(
                        new FamilyMember(
                                getString(jsonArray.getJSONObject(i).getJSONObject("familyMember"), "CODE"),
                                getString(jsonArray.getJSONObject(i).getJSONObject("familyMember"), "NAME")
                        )
                );

                aux.add(item);
            }

        } catch (JSONException | NoSuchFieldException e) {
            Log.e(tag, e.getMessage());
        }
        return aux;
    }

    /**
     * Builds code and name pairs in the same way as getListCIE10: unreadable elements are logged
     * under the tag and skipped, and missing CODE or NAME keys become empty strings.
     */
    private List<LifestyleResponse> getList(JSONArray jsonArray) {
        List<LifestyleResponse> toReturn = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                toReturn.add(
                        new LifestyleResponse(
                                getString(jsonArray.getJSONObject(i), "CODE"),
                                getString(jsonArray.getJSONObject(i), "NAME")
                        )
                );
            } catch (JSONException | NoSuchFieldException e) {
                Log.e(tag, e.getMessage());
            }
        }

        return toReturn;
    }


    /**
     * Obtiene la respuesta que se tiene de los estlos de vida habitos de vida
     */
    private LifestyleResponse getResponse(JSONObject jsonObject) {

        // The empty response is returned when CODE is absent, which includes the empty object that
        // getJSONObject returns for a missing key; NAME defaults to an empty string.
        LifestyleResponse toReturn = new LifestyleResponse();

        try {
            if (jsonObject.has("CODE")) {
                toReturn = new LifestyleResponse(getString(jsonObject,"CODE"), getString(jsonObject,"NAME"));
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage());
        }
        return toReturn;
    }

    /**
     * Muestra los datos al usuario (el historial clinico)
     */
    private void showData() {
        // Data is set before the loader is hidden, so the loader covers the view until it is
        // filled.
        this.view.setDataToView(this.healthData);
        this.view.setVisibilityLoadview(View.GONE);
    }


    /* Metodos para obtener atributos de Json*/

    private String getString(JSONObject jsonObject, String key) {
        // Each getter below returns its default when the key is absent and logs and returns the
        // default when the read fails.
        String value = "";
        if (jsonObject.has(key)) {
            try {
                value = jsonObject.getString(key);
            } catch (JSONException e) {
                Log.e(tag,e.getMessage());
            }
        }
        return value;
    }

    private int getInt(JSONObject jsonObject, String key) {
        int value = 0;
        if (jsonObject.has(key)) {
            try {
                value = jsonObject.getInt(key);
            } catch (JSONException e) {
                Log.e(tag,e.getMessage());
            }
        }
        return value;
    }

    private double getDouble(JSONObject jsonObject, String key) {
        double value = 0.0;
        if (jsonObject.has(key)) {
            try {
                value = jsonObject.getDouble(key);
            } catch (JSONException e) {
                Log.e(tag,e.getMessage());
            }
        }
        return value;
    }

    private boolean getBoolean(JSONObject jsonObject, String key) {
        boolean value = false;
        if (jsonObject.has(key)) {
            try {
                value = jsonObject.getBoolean(key);
            } catch (JSONException e) {
                Log.e(tag,e.getMessage());
            }
        }
        return value;
    }

    private JSONArray getJSONArray(JSONObject jsonObject, String key) {
        // An empty array makes the parse loops run zero times, so a missing list key yields an
        // empty list rather than an error.
        JSONArray value = new JSONArray();
        if (jsonObject.has(key)) {
            try {
                value = jsonObject.getJSONArray(key);
            } catch (JSONException e) {
                Log.e(tag,e.getMessage());
            }
        }
        return value;
    }

    private JSONObject getJSONObject(JSONObject jsonObject, String key) {
        // An empty object lets getResponse and later reads run without null checks when the key is
        // missing.
        JSONObject value = new JSONObject();
        if (jsonObject.has(key)) {
            try {
                value = jsonObject.getJSONObject(key);
            } catch (JSONException e) {
                Log.e(tag,e.getMessage());
            }
        }
        return value;
    }
}
