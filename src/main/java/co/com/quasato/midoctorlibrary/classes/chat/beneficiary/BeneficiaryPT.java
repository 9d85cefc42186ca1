/*
 * Drives the beneficiary-selection screen. It first reads a document number from Firebase, then
 * loads that user's beneficiaries over HTTP and shows them in a list where a tap marks one as
 * active. On continue, it registers the chosen beneficiary and takes one of two routes. Outside
 * pediatric control it opens the e-triage fragment. For pediatric control it checks the returned
 * cities, may show an appointment message, and then opens the scheduling activity. The creation
 * response and the bundle built from it are kept in fields, so nextScreen can run later from the
 * dialog's accept button.
 */
package co.com.quasato.midoctorlibrary.classes.chat.beneficiary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.beneficiary.adapter.BeneficiaryAdapter;
import co.com.quasato.midoctorlibrary.classes.chat.beneficiary.data.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.chat.beneficiary.data.VolleyManager;
import co.com.quasato.midoctorlibrary.classes.chat.beneficiary.data.model.Beneficiary;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.ETriageVW;
import co.com.quasato.midoctorlibrary.classes.common.models.AppointmentMessageModel;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.scheduling.SchedulingControllerVW;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.DataConfigModel;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.Cities;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.ScheduleType;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.SpecialityType;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter side of the beneficiary contract: the view calls start once, and calls continueAction
 * each time the continue button is pressed.
 */
class BeneficiaryPT implements BeneficiaryCT.Presenter{

    private BeneficiaryCT.View view;
    private Context mContext;
    private VolleyManager volleyManager;
    /**
     * Holds the list from the last successful load; the adapter's activeBeneficiaryPosition
     * indexes into this same list.
     */
    private List<Beneficiary> beneficiaries;
    /**
     * Stays null until the beneficiaries have loaded, and continueAction does nothing while it is
     * null.
     */
    private BeneficiaryAdapter beneficiaryAdapter;
    private FirebaseManager firebaseManager;
    /**
     * Set only when creation returns a non-empty ID; nextScreen reads it, so nextScreen must not
     * run before that.
     */
    private Bundle appointmentBundle;
    /**
     * Holds the last creation response, kept so nextScreen can parse its "dataConfig" array later.
     */
    JSONObject jsonObjectBPO;

    protected static final String TAG = "BeneficiaryPT";


    /**
     * Only builds the managers; no request is made until start is called.
     */
    BeneficiaryPT(BeneficiaryCT.View view, Context mContext) {
        this.volleyManager = new VolleyManager(mContext);
        this.view = view;
        this.mContext = mContext;
        this.firebaseManager = new FirebaseManager();
    }

    @Override
    public void start() {
        // The steps are chained: the beneficiary request needs the document number, so it runs
        // inside this callback. A null value is the failure case and ends the flow with a toast.
        firebaseManager.getDocumentNumber(new OnFirebaseValue<String>() {
            @Override
            public void onResponse(String data) {
                if (data == null) {
                    view.showToast(mContext.getString(R.string.mdl_general_error), Toast.LENGTH_LONG);
                    view.hideLoading();
                }else {
                    getBeneficiaries(data);
                }
            }
        });
    }


    private void getBeneficiaries(String documentNumber) {
        // The loading indicator is hidden in both branches; a null list is the error case.
        this.volleyManager.getBeneficiaries(documentNumber, new OnManagerResponse<List<Beneficiary>>() {
            @Override
            public void onResponse(List<Beneficiary> beneficiaries) {
                view.hideLoading();
                if(beneficiaries == null) {
                    view.showToast(mContext.getString(R.string.mdl_general_error), Toast.LENGTH_LONG);
                }else {
                    BeneficiaryPT.this.beneficiaries = beneficiaries;
                    // The adapter shares the same list. A tap stores the position, redraws the
                    // rows so the highlight moves, and enables the continue button.
                    beneficiaryAdapter = new BeneficiaryAdapter(BeneficiaryPT.this.beneficiaries, new BeneficiaryAdapter.OnItemClickListener() {
                        @Override
                        public void onClick(int position) {
                            beneficiaryAdapter.activeBeneficiaryPosition = position;
                            beneficiaryAdapter.notifyDataSetChanged();
                            view.setEnable();
                        }
                    });
                    view.setAdapter(beneficiaryAdapter);
                    beneficiaryAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    public void continueAction(final boolean isPediatricControl) {
        // Returns quietly if continue is pressed before any beneficiaries have loaded.
        if (beneficiaryAdapter == null) return;
        // A position of -1 means nothing is selected, which leads to the "select one" toast below.
        if (beneficiaryAdapter.activeBeneficiaryPosition != -1) {
            view.showLoading();
            final Beneficiary beneficiary = beneficiaries.get(beneficiaryAdapter.activeBeneficiaryPosition);
            volleyManager.createBeneficiary(beneficiary, isPediatricControl, new OnManagerResponse<JSONObject>() {
                @Override
                public void onResponse(JSONObject data) {

                    // Stored before any check, so a failed response still replaces the previous
                    // one.
                    jsonObjectBPO = data;
                    // A failed creation (null data, or no "contacId") leaves the ID "", which
                    // stops here with the error toast.
                    String beneficiaryID = "";
                    try {
                        // A null response makes this call throw; the catch below turns that into
                        // an empty ID.
                        beneficiaryID = data.getString("contacId");
                    } catch (Exception e) {
                        Log.e("ERROR_BENEFICIARY", "Error: "+e);
                    }
                    view.hideLoading();
                    Log.i(TAG, "onResponse: beneficiaryID "+beneficiaryID);
                    if (beneficiaryID.isEmpty()) {
                        view.showToast(mContext.getString(R.string.mdl_general_error), Toast.LENGTH_LONG);
                    } else {
                        // Carries the new ID and the beneficiary's complete and personal data, as
                        // strings, to whichever screen comes next.
                        appointmentBundle = new Bundle();
                        appointmentBundle.putString("ID_BENEFICIARIO",beneficiaryID);
                        appointmentBundle.putString("BENFICIARY_COMPLETEDATA",beneficiary.completeData.toString());
                        appointmentBundle.putString("BENFICIARY_PERSONALDATA",beneficiary.personalData.toString());

                        if(!isPediatricControl){
                            ETriageVW eTriageVW = new ETriageVW();
                            eTriageVW.setArguments(appointmentBundle);
                            view.navigateTo(eTriageVW);
                        }
                        else {
                            try {

                                // Only the first dataConfig entry is checked. If it has cities,
                                // the agreement message is looked up. If its city object is empty,
                                // or "dataConfig" is missing, the error dialog is shown. If the
                                // first entry has no "dataCities" key, neither branch runs.
                                if(data.has("dataConfig")){

                                    JSONArray jsonArray = data.getJSONArray("dataConfig");

                                    JSONObject obj = jsonArray.getJSONObject(0);

                                    if(obj.has("dataCities")){

                                        JSONObject cities = obj.getJSONObject("dataCities");

                                        String idAgreement = obj.getString("idAgreement");

                                        // length() counts the keys of the city object, so
                                        // {"VIRTUAL":{...}} gives 1 and goes on.
                                        if(cities.length() >0){
                                            validateDialog(idAgreement);
                                        }else {
                                            view.showMessageError();
                                        }

                                    }


                                }else {
                                    view.showMessageError();
                                }


                            }catch (Exception ex){
                                // JSON problems here, such as an empty dataConfig array or a
                                // missing idAgreement, are only logged and leave the screen as it
                                // is.
                                Log.e("ERROR_BENEFICIARY", "Error: " + ex);
                            }
                        }
                    }

                }
            });

        } else {
            view.showToast(mContext.getString(R.string.mdl_beneficiary_selectone), Toast.LENGTH_LONG);
        }
    }


    /**
     * Looks up a message for the agreement. If one exists, it is shown in a dialog whose accept
     * button calls nextScreen; otherwise the flow goes straight on.
     */
    private void validateDialog(String idAgreement){

        firebaseManager.getAppointmentMessage(idAgreement, new OnFirebaseValue<AppointmentMessageModel>() {
            @Override
            public void onResponse(AppointmentMessageModel data) {
                Log.d("TEST_APPOINTMENT", "data: "+data);
                if(data != null){
                    view.showAppointmentDialog(data);
                }else {
                    nextScreen();
                }

            }
        });

    }

    /**
     * Public so the view can call it from the appointment dialog. It passes the bundle plus the
     * parsed config list under "DataConfig", then finishes the current activity.
     */
    public void nextScreen(){
        Intent intent= new Intent(mContext, SchedulingControllerVW.class);
        intent.putExtras(appointmentBundle);
        intent.putExtra("DataConfig",getDataScheduling(jsonObjectBPO));
        mContext.startActivity(intent);
        view.finishActivity();
    }

    @Override
    public void startOnBoarding() {
        // Requested by the view only in the pediatric flow; a null category is ignored.
        volleyManager.getOnBoarding(new OnManagerResponse<Category>() {
            @Override
            public void onResponse(Category data) {
                if(data != null){
                    view.showOnBoarding(data);
                }
            }
        });
    }


    /**
     * Parses each dataConfig entry into a model. A JSON error inside one city skips only that
     * city. Any other error ends parsing and returns the entries added so far. For example, with
     * two entries where the second lacks "staticCode", the result holds one model. A null input
     * returns an empty list.
     */
    private ArrayList<DataConfigModel> getDataScheduling(JSONObject data){

        ArrayList<DataConfigModel> dataConfigList = new ArrayList<>();

        try {

            JSONArray jsonArray = data.getJSONArray("dataConfig");

            for(int a=0;a<jsonArray.length();a++){

                DataConfigModel dataConfigModel = new DataConfigModel();

                JSONObject jsonObjectConfig = jsonArray.getJSONObject(a);

                dataConfigModel.setIdAgreement(jsonObjectConfig.getString("idAgreement"));
                dataConfigModel.setIdCategory(jsonObjectConfig.getString("idCategory"));
                dataConfigModel.setStaticCode(jsonObjectConfig.getString("staticCode"));

                JSONObject dataCitiesJSON = jsonObjectConfig.getJSONObject("dataCities");


                List<Cities> listCities_d = new ArrayList<>();

                // Each key of "dataCities" is a city code and becomes that city's codeCity.
                Iterator<String> iterator = dataCitiesJSON.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    try {

                        JSONObject citieObject = dataCitiesJSON.getJSONObject(key);
                        Log.d("TEST_JSON", "Value: " + citieObject.toString());

                        Cities cities = new Cities();

                        cities.setCodeCity(key);

                        // The "VIRTUAL" key gets a fixed display name, so its object does not need
                        // a "name" field.
                        if(key.equals("VIRTUAL")){
                            cities.setName("Virtual");
                        }else {
                            cities.setName(citieObject.getString("name"));
                        }

                        // A missing "scheduleType" or "specialities" throws here and drops just
                        // this city.
                        cities.setScheduleType(getScheduleType(citieObject.getJSONObject("scheduleType")));
                        cities.setSpecialities(getListSpecialities(citieObject.getJSONArray("specialities")));

                        listCities_d.add(cities);


                    } catch (JSONException e) {
                        Log.e("ERROR_BENEFICIARY", "JSONException: " + e);
                    }
                }

                dataConfigModel.setDataCities(listCities_d);
                // A missing "scheduleTypes" reaches the outer catch, which drops this entry and
                // every later one.
                dataConfigModel.setScheduleTypes(getListScheduleTypes(jsonObjectConfig.getJSONArray("scheduleTypes")));

                dataConfigList.add(dataConfigModel);

            }

        }catch (Exception ex){
            Log.e("ERROR_BENEFICIARY", "Error getDataScheduling: " + ex);
        }


        return dataConfigList;
    }


    /**
     * Fields set before a failure are kept; for example, a missing "viewmobile" leaves code and
     * name set. It never returns null.
     */
    private ScheduleType getScheduleType(JSONObject jsonObject){
        ScheduleType scheduleType = new ScheduleType();

        try {

            scheduleType.setCode(jsonObject.getInt("code"));
            scheduleType.setName(jsonObject.getString("name"));
            scheduleType.setViewmobile(jsonObject.getBoolean("viewmobile"));

        }catch (Exception ex){
            Log.e("ERROR_BENEFICIARY", "Error getScheduleType: " + ex);
        }

        return scheduleType;
    }


    /**
     * Stops at the first bad item and returns the specialities parsed before it.
     */
    private List<SpecialityType> getListSpecialities(JSONArray specialities){

        List<SpecialityType> listSpecialities = new ArrayList<>();

        try {

            for(int s=0;s<specialities.length();s++){

                SpecialityType specialityType = new SpecialityType();

                JSONObject jsonObject = specialities.getJSONObject(s);

                specialityType.setCode(jsonObject.getString("code"));
                specialityType.setName(jsonObject.getString("name"));

                listSpecialities.add(specialityType);

            }

        }catch (Exception ex){
            Log.e("ERROR_BENEFICIARY", "Error getListSpecialities: " + ex);
        }


        return  listSpecialities;
    }

    /**
     * Stops at the first bad item and returns the schedule types parsed before it.
     */
    private List<ScheduleType> getListScheduleTypes(JSONArray scheduleTypes){

        List<ScheduleType> scheduleTypeList = new ArrayList<>();

        try {

            for(int s=0;s<scheduleTypes.length();s++){
                ScheduleType scheduleType = new ScheduleType();

                JSONObject object = scheduleTypes.getJSONObject(s);

                scheduleType.setCode(object.getInt("code"));
                scheduleType.setName(object.getString("name"));
                scheduleType.setViewmobile(object.getBoolean("viewmobile"));

                scheduleTypeList.add(scheduleType);
            }

        }catch (Exception ex){
            Log.e("ERROR_BENEFICIARY", "Error getListScheduleTypes: " + ex);
        }


        return scheduleTypeList;
    }






}
