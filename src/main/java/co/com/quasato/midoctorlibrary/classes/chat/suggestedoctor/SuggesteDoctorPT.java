/*
 * Loads the doctors suggested after a video call and drives the suggested-doctor screen. start
 * reads the call and agreement arguments, asks Firebase for an ID token for later calls, and
 * requests the suggestions with the token from FirebaseAuthHelper. The JSON reply is parsed into
 * the call's doctor plus a deduplicated suggestion list, kept in suggestedDoctor and pushed to the
 * View and DoctorAdapter by setView. The adapter from setDoctorAdapter must exist before that
 * reply arrives, and callAgainDoctor and startChatDoctor need suggestedDoctor, so they work only
 * after a successful load. Taps on adapter rows come back through onClickVideoCall and
 * onClickChat.
 */
package co.com.quasato.midoctorlibrary.classes.chat.suggestedoctor;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.data.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.data.Volleymanager;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.chat.model.Doctor;
import co.com.quasato.midoctorlibrary.classes.chat.model.Roles;
import co.com.quasato.midoctorlibrary.classes.chat.model.Speciality;
import co.com.quasato.midoctorlibrary.classes.chat.suggestedoctor.adapters.DoctorAdapter;
import co.com.quasato.midoctorlibrary.classes.chat.suggestedoctor.model.SuggestedDoctor;
import co.com.quasato.midoctorlibrary.classes.chat.suggestedoctor.util.OnSuggeteDoctorActionListener;
import co.com.quasato.midoctorlibrary.classes.chat.util.CallerHelper;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.FirebaseAuthHelper;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.OnTokenComplete;

import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggesteDoctorPT implements SuggesteDoctorCT.Presenter, OnSuggeteDoctorActionListener {

    private String tagSD = SuggesteDoctorPT.class.getSimpleName();
    private SuggesteDoctorCT.View view;
    private CallerHelper callerHelper;
    private Bundle mArgs;
    private Context mContext;
    private AppCompatActivity myActivity;
    private String servicesHost;
    /**
     * Filled asynchronously by getToken. It stays empty until that task succeeds, or stays empty
     * if no non-anonymous user is signed in. callDoctor sends whatever it holds when the user
     * taps.
     */
    private String token = "";

    /**
     * The success callback in callDoctor writes this field as USER_REMOTE_ID, so both entry points
     * set it before calling callDoctor.
     */
    private String idUserCall;
    /**
     * Rebuilt on each parse. doctorsId mirrors the ids already in this list so a doctor repeated
     * in another array is dropped.
     */
    private List<Doctor> suggeDoctors;
    private ArrayList<String> doctorsId;
    private DoctorAdapter doctorAdapter;
    private boolean isConvenio;
    private String idLastCall;
    /**
     * Null until a reply parses without error; callAgainDoctor and startChatDoctor dereference it.
     */
    private SuggestedDoctor suggestedDoctor;

    private FirebaseManager firebaseManager;

    public SuggesteDoctorPT(SuggesteDoctorCT.View view, Bundle mArgs, Context context, AppCompatActivity myActivity) {
        this.view = view;
        this.mArgs = mArgs;
        mContext = context;
        this.myActivity = myActivity;
        callerHelper = new CallerHelper(mContext);
        // The host is read from resources once, so the endpoint base is fixed for this presenter's
        // life.
        servicesHost = context.getString(R.string.servicesHost);
        firebaseManager = new FirebaseManager();
    }

    @Override
    public void start() {
        // The loading view stays up until setView hides it or onErrorGetSuggestedDoctor leaves the
        // screen; a null reply does neither.
        view.showLoadingView();
        getToken();

        // These fields are set before FirebaseAuthHelper is created, so its callback sees them
        // when getSuggestedDoctor builds the URL from idLastCall and isConvenio.
        idLastCall = mArgs.getString("idVideoCall");
        isConvenio = mArgs.getBoolean("isConvenio", false);
        new FirebaseAuthHelper(mContext, new OnTokenComplete() {
            @Override
            public void onComplete(String token, String uid) {
                getSuggestedDoctor(token);
            }
        }).getToken();
    }

    @Override
    public void setDoctorAdapter(RecyclerView doctorRv) {
        // Starts with an empty list; setView later swaps in the parsed suggestions.
        doctorAdapter = new DoctorAdapter(new ArrayList<Doctor>(), mContext, myActivity, this);
        doctorRv.setAdapter(doctorAdapter);
    }

    @Override
    public void getSuggestedDoctor(String token) {
        // Example: host "h" and call "c" give "h/user/suggestedDoctors/c"; under an agreement the
        // idAgreement argument (the call's results name it so) is appended as one more path segment.
        String service = String.format("%s/user/suggestedDoctors/%s", servicesHost, idLastCall);
        if (isConvenio) {
            service = String.format("%s/user/suggestedDoctors/%s/%s", servicesHost, idLastCall, mArgs.getString("idAgreement"));
        }
        // Uses the token parameter, not the token field, so this request does not wait for
        // getToken.
        Volleymanager volley = new Volleymanager(mContext, null, token);
        volley.requestGet(new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                // A null reply is ignored, which leaves the loading view shown.
                if(response != null){
                    suggestedDoctor = new SuggestedDoctor();
                    Doctor mainDoctor = new Doctor();
                    try {
                        JSONObject dataVideoCall = response.getJSONObject("dataVideoCallModal");
                        JSONObject mainDoc = dataVideoCall.getJSONObject("doctor");
                        mainDoctor.setFullName(mainDoc.getString("fullName"));
                        mainDoctor.setId(mainDoc.getString("key"));
                        if(mainDoc.has("photo")){
                            mainDoctor.setPhoto(Uri.parse(mainDoc.getString("photo")));
                        }
                        mainDoctor.setAvailability(Doctor.getAvailability(mainDoc.getInt("availability")));
                        JSONObject mainSpeciality = mainDoc.getJSONObject("mainSpeciality");
                        mainDoctor.setMainSpeciality(new Speciality(mainSpeciality.getString("CODE"),mainSpeciality.getString("NAME")));
                        if(mainDoc.has("specialities")){
                            JSONArray specialties = mainDoc.getJSONArray("specialities");
                            List<Speciality> searchListSpecialities = new ArrayList<>();
                            for(int i = 0; i < specialties.length(); i++){
                                searchListSpecialities.add(new Speciality((specialties.getJSONObject(i)).getString("CODE"),(specialties.getJSONObject(i)).getString("NAME")));
                            }
                            mainDoctor.setSpecialities(searchListSpecialities);
                        }
                        suggestedDoctor.setCallDoctor(mainDoctor);

                        // The suggestions sit under dataVideoCallModal.doctorsList, with one array
                        // per key; getSuggestedDoctors flattens them.
                        JSONObject doctorList = dataVideoCall.getJSONObject("doctorsList");
                        getSuggestedDoctors(doctorList);
                        suggestedDoctor.setSuggestedDoctor(suggeDoctors);
                    } catch(JSONException | NoSuchFieldException e) {
                        Log.e(tagSD, e.getMessage());
                        onErrorGetSuggestedDoctor();
                        return;
                    }
                    setView(suggestedDoctor);
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.e(tagSD, "VolleyError: ", error.fillInStackTrace());
                onErrorGetSuggestedDoctor();
            }
        }, service);
    }

    private void onErrorGetSuggestedDoctor(){
        view.showMessage(mContext.getString(R.string.mdl_suggestedoctor_error_get_doctor));
        view.goBakToChat();
    }

    /**
     * Walks every key of doctorList and passes only array values to getSpecialitiesSuggested; any
     * other value is skipped. Both lists are reset first, so a repeated request does not append to
     * the earlier result. Example: {"x":[{key:a},{key:b}],"y":[{key:b},{key:c}],"n":5} yields a,
     * b, c. Doctor b is built from whichever array the key iterator reaches first.
     */
    private void getSuggestedDoctors(JSONObject doctorList) throws JSONException {
        suggeDoctors = new ArrayList<>();
        doctorsId = new ArrayList<>();
        Iterator<String> keys = doctorList.keys();
        while (keys.hasNext()) {
            String keyE = keys.next();
            Object objE = doctorList.get(keyE);
            if (objE instanceof JSONArray) {
                JSONArray jsonE = doctorList.getJSONArray(keyE);
                getSpecialitiesSuggested(jsonE);
            }
        }
    }

    private void getSpecialitiesSuggested(JSONArray doctorsSpeciality) {
        boolean isRepeated;
        JSONObject doctor;
        String doctorId;
        try {
            // A JSONException ends this array's loop but keeps the doctors already added from it,
            // and the caller still goes on to later arrays.
            for (int i = 0; i < doctorsSpeciality.length(); i++) {
                doctorId = doctorsSpeciality.getJSONObject(i).getString("key");
                // skip doctors already listed under another speciality
                isRepeated = false;
                for (String e : doctorsId) {
                    if (e.equals(doctorId)) {
                        isRepeated = true;
                    }
                }
                if (!isRepeated) {
                    doctor = doctorsSpeciality.getJSONObject(i);
                    doctorsId.add(doctorId);
                    suggeDoctors.add(getSuggestedDoctor(doctor));
                }
            }
        } catch (JSONException e) {
            Log.e(tagSD, e.getMessage());
        }
    }

    /**
     * Builds one suggested Doctor the same way the reply handler builds the call's doctor, plus
     * the vip flag. On a missing or bad field it logs and returns the doctor filled up to that
     * point, so a partial entry can still reach the list.
     */
    private Doctor getSuggestedDoctor(JSONObject doc) {
        Doctor doctor = new Doctor();
        try{
            JSONObject mainDoc = doc;
            doctor.setFullName(mainDoc.getString("fullName"));
            doctor.setId(mainDoc.getString("key"));
            if(mainDoc.has("photo")){
                doctor.setPhoto(Uri.parse(mainDoc.getString("photo")));
            }
            doctor.setAvailability(Doctor.getAvailability(mainDoc.getInt("availability")));
            JSONObject mainSpeciality = mainDoc.getJSONObject("mainSpeciality");
            doctor.setMainSpeciality(new Speciality(mainSpeciality.getString("CODE"),mainSpeciality.getString("NAME")));
            if(mainDoc.has("specialities")){
                JSONArray specialties = mainDoc.getJSONArray("specialities");
                List<Speciality> searchListSpecialities = new ArrayList<>();

                for(int i = 0; i < specialties.length(); i++){
                    searchListSpecialities.add(new Speciality((specialties.getJSONObject(i)).getString("CODE"),(specialties.getJSONObject(i)).getString("NAME")));
                }

                doctor.setSpecialities(searchListSpecialities);
            }
            if(mainDoc.has("vip"))
                doctor.setVip(mainDoc.getString("vip").equals("1") ? true : false);
        }catch (JSONException | NoSuchFieldException e){
            Log.e(tagSD, e.getMessage());
        }
        return doctor;
    }

    /**
     * Requires doctorAdapter from setDoctorAdapter. The schedule-appointment control is always
     * hidden here. Availability is first set from the REST payload, then overwritten by the
     * Firebase listener started below.
     */
    private void setView(SuggestedDoctor suggestedDoctor){
        view.setFullNameDoctor(suggestedDoctor.getCallDoctor().getFullName());
        view.setPhotoDoctor(suggestedDoctor.getCallDoctor().getPhoto());
        view.setSpecialityDoctor(suggestedDoctor.getCallDoctor().getMainSpeciality().getName());
        view.setVisibilityScheduleAppointment(View.GONE);
        view.setVisibilityVIPDoctor(suggestedDoctor.getIsVip() != 0 ? View.VISIBLE : View.GONE);
        view.setAvailabilityDoctor(suggestedDoctor.getCallDoctor().getAvailability());
        getRealTimeAvailabilityDoctor(suggestedDoctor.getCallDoctor().getId());
        doctorAdapter.setDoctors(suggestedDoctor.getSuggestedDoctor());
        doctorAdapter.notifyDataSetChanged();
        view.hideLoadingView();
    }

    public void getRealTimeAvailabilityDoctor(String uid_doctor){
        // Each Doctor that FirebaseManager delivers for this id repaints the availability badge.
        firebaseManager.getDataDoctor(uid_doctor, new OnFirebaseValue<Doctor>() {
            @Override
            public void onResponse(Doctor response) {
                view.setAvailabilityDoctor(response.getAvailability());
            }
        });
    }

    @Override
    public void callAgainDoctor() {
        // Redials the doctor from the finished call; this needs a loaded suggestedDoctor.
        idUserCall = suggestedDoctor.getCallDoctor().getId();
        callDoctor(idUserCall);
    }

    public void callDoctor(String idDoctor) {
        // Both buttons stay disabled while the request runs, and each callback re-enables them.
        view.disableActions(true);
        // Family, agreement and category ids go out as empty strings unless their flags are set.
        // For example, isFamily false with isConvenio true sends idFamiliar "" together with the
        // agreement and category ids from the arguments.
        String idFamiliar = "";
        if(mArgs.getBoolean("isFamily", false))
            idFamiliar = mArgs.getString("idFamily");
        String idAgreement = "", idCategory = "";
        if(isConvenio){
            idAgreement = mArgs.getString("idAgreement");
            idCategory = mArgs.getString("idCategory");
        }
        OnVolleyResponse callBack = new OnVolleyResponse() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    Bundle args = getBundle();
                    // Reads the idUserCall field rather than idDoctor, which is why callers set
                    // that field first.
                    args.putString("USER_REMOTE_ID", idUserCall);
                    args.putString("REMOTE_USERNAME", "");
                    // CallerHelper reports a response without videoCallId through onError, so it is
                    // present here.
                    args.putString("VIDEOLLAMADA_ID", (String) response.get("videoCallId"));
                    view.launchCall(args);
                } catch (JSONException e) {
                    Log.e(tagSD, e.getMessage());
                }
                view.disableActions(false);
                view.goBakToChat();
            }

            @Override
            public void onError(VolleyError error) {
                // On failure the user stays on this screen with the actions restored.
                view.disableActions(false);
                view.showToast(mContext.getString(R.string.mdl_videoCall_errorInitCall), Toast.LENGTH_LONG);
            }
        };
        // The three empty strings are fixed arguments. token is the field filled by getToken, and
        // it is empty if that task has not completed.
        callerHelper.startCall(idDoctor, idAgreement, idCategory, idFamiliar, "", "", "", token, callBack);
    }

    @Override
    public void startChatDoctor() {
        // The chat takes the same user, family and agreement keys as a call (the call's results
        // name them differently).
        Bundle args = getBundle();
        args.putString("USER_REMOTE_ID", suggestedDoctor.getCallDoctor().getId());
        view.startChatDoctor(args);
    }

    @Override
    public void onClickVideoCall(String idUserCall) {
        // Stored before callDoctor so its success callback reports this doctor.
        this.idUserCall = idUserCall;
        callDoctor(this.idUserCall);
    }

    @Override
    public void onClickChat(String uid_doctor) {
        // Same payload as startChatDoctor, but for the doctor in the tapped row.
        Bundle args = getBundle();
        args.putString("USER_REMOTE_ID", uid_doctor);
        view.startChatDoctor(args);
    }

    private void getToken() {
        FirebaseUser currentUser = (MiDoctor.getInstance()).getFirebaseAuth().getCurrentUser();
        if (currentUser != null && ! currentUser.isAnonymous()) {
            // getIdToken(false) does not force a refresh, and the result is stored only when the
            // task succeeds.
            currentUser.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        token = task.getResult().getToken();
                    }
                }
            });
        }
    }

    /**
     * Shared payload for calls and chats: the patient id, the family and agreement flags with
     * their ids when set, and the user role.
     */
    private Bundle getBundle() {
        Bundle args = new Bundle();
        args.putString("FIREBASE_USERID", mArgs.getString("idPatient"));
        // Family id is read from idFamily here, as callDoctor also sends it as the familiar
        // id.
        args.putBoolean("IS_FAMILIAR", mArgs.getBoolean("isFamily"));
        if(mArgs.getBoolean("isFamily", false))
            args.putString("FAMILIAR_ID", mArgs.getString("idFamily"));
        // IS_CONVENIO comes straight from the arguments, while the CONVENIO ids follow the
        // isConvenio field. start fills that field from the same key with the same false default,
        // so the two agree once start has run.
        args.putBoolean("IS_CONVENIO", mArgs.getBoolean("isConvenio"));
        if(isConvenio) {
            args.putString("CONVENIO_ID", mArgs.getString("idAgreement"));
            args.putString("CONVENIO_CAT", mArgs.getString("idCategory"));
        }
        // Sends the enum ordinal, so reordering Roles changes the number sent.
        args.putInt("USER_ROLE", Roles.USUARIO.ordinal());
        return args;
    }
}
