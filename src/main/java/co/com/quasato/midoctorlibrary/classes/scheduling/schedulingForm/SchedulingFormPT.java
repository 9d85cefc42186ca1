/*
 * Presenter for the scheduling form that fills the screen from Firebase lookups, the arguments
 * Bundle and an HTTP cost request. The constructor reads the beneficiary ID, starts four catalogue
 * lookups and requests the patient photo. Each result goes straight to its own View setter.
 * loadBeneficiary parses two JSON strings from the Bundle into a Beneficiary. Only when that works
 * does it push the beneficiary, a cost model, additional data and a user data object to the view.
 * getCostData turns the cost service reply into either processCost or showMessageError.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.chat.beneficiary.data.model.Beneficiary;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.AdditionalData;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.UserData;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.data.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.data.VolleyManager;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.ConsultCostModel;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.DocumentType;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.Gender;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.HealthProvider;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.InformedConsent;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.ScheduleType;
import co.com.quasato.midoctorlibrary.classes.scheduling.util.TelizeIP;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SchedulingFormPT implements SchedulingFormCT.Presenter {
    private SchedulingFormCT.View mView;
    private Context mContext;
    private Bundle mArgs;
    private FirebaseManager mFirebase;
    private VolleyManager volleyManager;
    /**
     * Read from the "ID_BENEFICIARIO" argument in the constructor and again in loadBeneficiary,
     * then copied into AdditionalData as the user ID.
     */
    private String beneficiaryID;
    /**
     * Becomes true only when loadBeneficiary has built a non-null Beneficiary.
     */
    private boolean ready = false;
    public boolean acceptInformedConsent = false;
    private Beneficiary beneficiary;
    /**
     * Holds the same list instance last passed to loadScheduleTypes, including any placeholder
     * inserted at its head.
     */
    List<ScheduleType> scheduleTypeList;

    /**
     * mArgs must not be null, since it is read right away. Spinner data and the photo are
     * requested here, so the view must already accept these callbacks when the presenter is
     * created.
     */
    public SchedulingFormPT(SchedulingFormCT.View mView, Context mContext, Bundle mArgs) {
        this.mView = mView;
        this.mContext = mContext;
        this.mArgs = mArgs;
        this.mFirebase = new FirebaseManager();
        this.volleyManager = new VolleyManager(mContext);
        beneficiaryID = mArgs.getString("ID_BENEFICIARIO");
        start();
        getPatientPhoto(beneficiaryID);
    }


    @Override
    public void loadBeneficiary() {
        beneficiaryID = mArgs.getString("ID_BENEFICIARIO");
        try {
            JSONObject completeData;
            JSONObject personalData;
            // Text that is not a JSON object, including the default used when a key is absent,
            // throws JSONException. The catch below takes it, so nothing reaches the view and
            // ready stays false.
            completeData = new JSONObject(mArgs.getString("BENFICIARY_COMPLETEDATA", ""));
            personalData = new JSONObject(mArgs.getString("BENFICIARY_PERSONALDATA", ""));
            beneficiary = Beneficiary.getBeneficiary(completeData, personalData);
            if (beneficiary != null) {
                ready = true;
                mView.loadBeneficiaryData(beneficiary);
                // These run after beneficiaryID has been refreshed above, because
                // loadAdditionalData copies that field into its model.
                loadConsultCost(completeData, personalData);
                loadAdditionalData(completeData, personalData);
                loadUserData();
            }
        } catch (JSONException e) {
            Log.e("TEST_SCHEDULING", "SchedulingFormPT: ", e);
        }
    }

    @Override
    public void start() {
        // The four lookups do not depend on each other, and each result goes straight to the
        // matching spinner setter.
        mFirebase.getDocumentTypes(new OnFirebaseValue<ArrayList<DocumentType>>() {
            @Override
            public void onResponse(ArrayList<DocumentType> list) {
                Log.d("TEST_SCHEDULING", "Lista: " + list);
                mView.loadSpinnerDocumentType(list);
            }
        });

        mFirebase.getGenders(new OnFirebaseValue<ArrayList<Gender>>() {
            @Override
            public void onResponse(ArrayList<Gender> list) {
                Log.d("TEST_SCHEDULING", "Lista: " + list);
                mView.loadSpinnerGender(list);
            }
        });

        mFirebase.getListEps(new OnFirebaseValue<List<HealthProvider>>() {
            @Override
            public void onResponse(List<HealthProvider> list) {
                Log.d("TEST_SCHEDULING", "Lista: " + list);
                mView.loadSpinnerListEPS(list);
            }
        });


        mFirebase.getRelationShips(new OnFirebaseValue<List<String>>() {
            @Override
            public void onResponse(List<String> list) {
                Log.d("TEST_SCHEDULING", "Lista: " + list);
                mView.loadSpinnerRelationShips(list);
            }
        });
    }

    @Override
    public void getInformedConsent(String idPlan) {
        mFirebase.getInformedConsent(idPlan, new OnFirebaseValue<InformedConsent>() {
            @Override
            public void onResponse(InformedConsent informedConsent) {
                // The consent is passed on as received, with no null check, unlike the photo
                // lookup.
                mView.loadInformedConsent(informedConsent);
            }
        });
    }

    @Override
    public void loadScheduleTypes(List<ScheduleType> scheduleTypeList) {
        Log.d("TEST_SCHEDULING_TYPE", "Lista: " + scheduleTypeList.toString());
        this.scheduleTypeList = scheduleTypeList;
        // Prepend a placeholder entry unless the list already starts with one
        if (!this.scheduleTypeList.get(0).getName().equals("Selecciona una opción")) {
            ScheduleType scheduleType = new ScheduleType();
            scheduleType.setCode(0);
            scheduleType.setName("Selecciona una opción");
            // This inserts into the caller's own list, so an unmodifiable list throws
            // UnsupportedOperationException.
            scheduleTypeList.add(0, scheduleType);
        }
        mView.loadSpinnerScheduleTypes(this.scheduleTypeList);
    }

    private void getPatientPhoto(String beneficiaryID) {
        Log.d("TEST_PHOTO", "beneficiaryId: " + beneficiaryID);

        mFirebase.getPatientPhoto(beneficiaryID, new OnFirebaseValue<String>() {
            @Override
            public void onResponse(String urlPhoto) {
                // A null URL makes no view call, so the view keeps whatever photo it was already
                // showing.
                if (urlPhoto != null) {
                    mView.setUrlPhoto(urlPhoto);
                }
            }
        });
    }

    /**
     * Each field is read in its own try block, so a missing or mistyped key leaves only that field
     * unset and logs it. The view always receives the model. For example, if personalData lacks
     * "EDAD", the document and the RMT and COD_SEDE values are still filled in.
     */
    private void loadConsultCost(JSONObject completeData, JSONObject personalData) {
        ConsultCostModel consultCostModel = new ConsultCostModel();
        try {
            consultCostModel.setAge(personalData.getString("EDAD"));
        } catch (Exception e) {
            Log.e("ERROR", "Error Age loadConsultCost: " + e);
        }

        try {
            consultCostModel.setDocument(personalData.getString("NUMERO_DOCUMENTO"));
        } catch (Exception e) {
            Log.e("ERROR", "Error Document loadConsultCost: " + e);
        }

        try {
            consultCostModel.setRmtCont(completeData.getLong("RMT_CONT"));
        } catch (Exception e) {
            Log.e("ERROR", "Error RmtCont loadConsultCost: " + e);
        }

        try {
            consultCostModel.setRmtRcco(completeData.getLong("RMT_RCOC"));
        } catch (Exception e) {
            Log.e("ERROR", "Error RmtRcco loadConsultCost: " + e);
        }

        try {
            consultCostModel.setRmtRccc(completeData.getLong("RMT_RCCC"));
        } catch (Exception e) {
            Log.e("ERROR", "Error RmtRccc loadConsultCost: " + e);
        }

        try {
            consultCostModel.setRmtRccb(completeData.getLong("RMT_RCCB"));
        } catch (Exception e) {
            Log.e("ERROR", "Error RmtRccb loadConsultCost: " + e);
        }

        try {
            consultCostModel.setCodSede(completeData.getInt("COD_SEDE"));
        } catch (Exception e) {
            Log.e("ERROR", "Error CodSede loadConsultCost: " + e);
        }
        mView.setConsultCostModel(consultCostModel);
    }

    /**
     * Follows the same pattern as loadConsultCost: each key is read independently, and the model
     * reaches the view even if every read fails. COD_SEDE is read here as a long, while
     * loadConsultCost reads it as an int.
     */
    private void loadAdditionalData(JSONObject completeData, JSONObject personalData){
        AdditionalData additionalData = new AdditionalData();

        try {
            additionalData.setGender(personalData.getString("SEX_BENE"));
        } catch (Exception e) {
            Log.e("ERROR", "Error Gender loadAdditionalData: " + e);
        }

        try {
            additionalData.setHeadquartersCode(completeData.getLong("COD_SEDE"));
        } catch (Exception e) {
            Log.e("ERROR", "Error HeadquartersCode loadAdditionalData: " + e);
        }

        // No JSON is read here, so no try is needed. The value is whatever beneficiaryID held when
        // this ran.
        additionalData.setIdUser(beneficiaryID);

        try {
            additionalData.setMunicipalityCode(completeData.getLong("COD_MPIO_BENE"));
        } catch (Exception e) {
            Log.e("ERROR", "Error MunicipalityCode loadAdditionalData: " + e);
        }

        try {
            additionalData.setNeighborhoodCode(personalData.getString("COD_BARR_BENE"));
        } catch (Exception e) {
            Log.e("ERROR", "Error NeighborhoodCode loadAdditionalData: " + e);
        }

        try {
            additionalData.setPolicyID(completeData.getLong("ID_POLIZA"));
        } catch (Exception e) {
            Log.e("ERROR", "Error PolicyID loadAdditionalData: " + e);
        }

        try {
            additionalData.setTypeBeneficiary(completeData.getString("TIP_BENE"));
        } catch (Exception e) {
            Log.e("ERROR", "Error PolicyID loadAdditionalData: " + e);
        }

        try {
            additionalData.setTypeContract(completeData.getString("TIPO_CONTRATO"));
        } catch (Exception e) {
            Log.e("ERROR", "Error TypeContract loadAdditionalData: " + e);
        }
        mView.setAdditionalDataModel(additionalData);
    }

    private void loadUserData(){
        UserData userData = new UserData();
        // The view and TelizeIP get the same UserData instance, so anything TelizeIP later sets on
        // it is visible through the view's reference.
        mView.setUserdata(userData);
        new TelizeIP(mContext, userData).execute();
    }


    @Override
    public void getCostData(ConsultCostModel consultCostModel) {
        mView.showProgressBar();
        volleyManager.getCostModel(consultCostModel, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("TEST_COST", "Cost: " + response);
                // null: the request could not be built.
                if (response == null) {
                    mView.hideProgressBar();
                    mView.showMessageError();
                    return;
                }
                try {
                    // A response holding status carries no price; one without it must hold
                    // Valor_servicio, else it is reported as an error.
                    if (response.has("status")) {
                        // A status value that is not a boolean throws JSONException and is
                        // reported as an error, not as a result.
                        boolean status = response.getBoolean("status");
                        mView.hideProgressBar();
                        mView.processCost(status, null);
                    } else {
                        Long value = response.getLong("Valor_servicio");
                        mView.hideProgressBar();
                        mView.processCost(true, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mView.hideProgressBar();
                    mView.showMessageError();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Network and server failures end in the same error display as an unusable reply.
                Log.e("ERROR", "getCostData: VolleyError " + error);
                mView.hideProgressBar();
                mView.showMessageError();
            }
        });
    }

    @Override
    public void finish() {
    }
}
