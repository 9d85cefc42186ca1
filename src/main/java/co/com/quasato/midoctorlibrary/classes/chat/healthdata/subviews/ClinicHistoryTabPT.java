/*
 * Presents a patient's clinic history in a tab, split into three lists: diagnoses, medical notes
 * and medical prescriptions. start obtains an auth token, then fetches the whole history from the
 * health-data service; createModels parses the JSON into model lists, sorts them newest first and
 * hands the list for the selected type to the RecyclerView adapter. While parsing, every record's
 * year is added to the year spinner. setYear and setMonth trigger search, which picks between the
 * unfiltered request and the month/year request. setType only swaps which parsed list is shown.
 * setAdapterPT and setAdapterYear must run before any response arrives, since parsing and
 * reloading write into both adapters.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.subviews;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.adapters.ClinicHistoryRVAdapter;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.CodeBName;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.Diagnoses;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.Examination;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.Files;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.HealthProvider;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.MedicalNotes;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.MedicalPrescription;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.Medication;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.Medicine;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.ModelClinicHistory;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.util.OnClinicHistorySelectedListener;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.data.Volleymanager;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.chat.managers.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.chat.model.CIE10;
import co.com.quasato.midoctorlibrary.classes.chat.model.CodeName;
import co.com.quasato.midoctorlibrary.classes.chat.model.Roles;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.FirebaseAuthHelper;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.OnTokenComplete;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClinicHistoryTabPT implements ClinicHistoryTabCT.Presenter, OnClinicHistorySelectedListener {

    /**
     * year holds the spinner's current text, type the label of the shown list, and token stays
     * empty until start's callback fills it; search does nothing while it is empty. userRequest
     * and userRequestRol become the last two path segments of both request URLs.
     */
    private String tag, year, type, token, servicesHost, userRequest, userRequestRol;
    private ClinicHistoryRVAdapter adapter;
    /**
     * Stay null until the first response is parsed; start uses that to tell a first launch from a
     * return to the tab.
     */
    private List<ModelClinicHistory> listMedicalNotes, listDiagnoses, listMedicalPrescriptions;
    private ClinicHistoryTabCT.View mView;
    private Context mContext;
    /**
     * True while the shown data came from the unfiltered request and false after a month/year
     * request, so search can skip refetching data that is already loaded.
     */
    private boolean searchInitialRequest;
    /**
     * Zero means no month is chosen, which search treats as "no filter".
     */
    private int month;
    private FirebaseManager firebaseManager;
    private Volleymanager volleymanager;
    private Bundle mArgs;
    /**
     * Years found in the parsed records, led by the placeholder label; addYear copies it into
     * adapterSpinnerYear.
     */
    private List<String> listYears;
    private ArrayAdapter<String> adapterSpinnerYear;

    public ClinicHistoryTabPT(ClinicHistoryTabCT.View view, Bundle args, Context context) {
        this.tag = ClinicHistoryTabPT.class.getSimpleName();
        this.year = "";
        this.month = 0;
        this.type = "";
        this.token = "";
        this.listYears = new ArrayList<>();
        this.mView = view;
        this.mContext = context;
        this.mArgs = args;
        this.firebaseManager = new FirebaseManager();
        this.volleymanager = new Volleymanager(mContext, null);
        this.servicesHost = this.mContext.getString(R.string.servicesHost);
        // A USER_ROLE of 0, or none at all, selects the user role and the FIREBASE_USERID key; any
        // other value selects the specialist role and USER_REMOTE_ID. The role name sent is the
        // user name unless IS_FAMILIAR is true, in which case it is the family name.
        Roles codeUserRole = mArgs.getInt("USER_ROLE", 0) == 0 ? Roles.USUARIO : Roles.ESPECIALISTA;
        if (codeUserRole == Roles.USUARIO)
            userRequest = mArgs.getString("FIREBASE_USERID");
        else
            userRequest = mArgs.getString("USER_REMOTE_ID");
        userRequestRol = mContext.getString(R.string.mdl_nameRolUsuario);
        boolean isFamiliar = mArgs.getBoolean("IS_FAMILIAR", false);
        if (isFamiliar)
            userRequestRol = mContext.getString(R.string.mdl_nameRolFamily);
    }

    @Override
    public void start() {
        mView.changeLoadView(true);
        // The three lists are all null only before any response; after createModels all three
        // exist, even if empty, so later calls just redraw from memory.
        if (listMedicalNotes == null && listDiagnoses == null && listMedicalPrescriptions == null) {
            // The history request runs only inside the token callback, so the first request
            // already uses a Volleymanager built with the token.
            FirebaseAuthHelper helper = new FirebaseAuthHelper(mContext, new OnTokenComplete() {
                @Override
                public void onComplete(String tkn, String applicationId) {
                    setToken(tkn);
                    getInitClinicHistory();
                }
            });
            helper.getToken();
        } else {
            reloadRV();
        }
    }

    private void setToken(String tkn) {
        token = tkn;
        // Replaces the tokenless manager made in the constructor. Every later request goes through
        // this instance.
        volleymanager = new Volleymanager(mContext, null, token);
    }

    @Override
    public void setYear(int position) {
        // position indexes the adapter's current items, which addYear rebuilds from listYears.
        // Selecting the year already held makes no request.
        String newYear = adapterSpinnerYear.getItem(position);
        if (!year.equals(newYear)) {
            year = newYear;
            search();
        }
    }

    @Override
    public void setMonth(int m) {
        // Choosing the same month again is ignored. Only a change starts a new search.
        boolean flag = month != m;
        if (flag) {
            month = m;
            search();
        }
    }

    @Override
    public void setType(String t) {
        // Changing the type never calls the network; it just shows a different list already
        // parsed.
        if (!type.equals(t)) {
            type = t;
            reloadRV();
        }
    }

    private void reloadRV() {
        mView.changeLoadView(true);
        // The type is matched against the three localized labels. If it matches none, the adapter
        // keeps whatever list it held and is only refreshed. The adapter must already exist, made
        // by setAdapterPT.
        if (type.equals(mContext.getString(R.string.mdl_chat_health_data_tab_clinic_history_medical_note)))
            adapter.setList(listMedicalNotes);
        else if (type.equals(mContext.getString(R.string.mdl_chat_health_data_tab_clinic_history_medical_note_diagnoses)))
            adapter.setList(listDiagnoses);
        else if (type.equals(mContext.getString(R.string.mdl_chat_health_data_tab_clinic_history_medical_medical_prescriptions)))
            adapter.setList(listMedicalPrescriptions);
        adapter.notifyDataSetChanged();
        mView.changeLoadView(false);
    }

    @Override
    public void search() {
        if (!token.equals("")) {
            mView.changeLoadView(true);
            // The placeholder year means "all years": the full history is fetched again only when
            // a filtered result is on screen. For example, after viewing month 3 of "2021" and
            // going back to the placeholder, searchInitialRequest is false, so the unfiltered
            // request runs.
            if (year.equals(mContext.getString(R.string.mdl_year))) {
                if (!searchInitialRequest) {
                    getInitClinicHistory();
                } else {
                    mView.changeLoadView(false);
                }
            } else {
                // A real year with a month gives the filtered request. A real year with month 0
                // falls back to the unfiltered data, using the same skip-if-loaded rule.
                if (month != 0) {
                    getClinicHistory();
                } else {
                    if (!searchInitialRequest) {
                        getInitClinicHistory();
                    } else {
                        mView.changeLoadView(false);
                    }
                }
            }
        }
    }

    @Override
    public void setAdapterPT(RecyclerView RVClinicHistory) {
        // Starts empty; reloadRV later points it at one of the parsed lists, and this presenter
        // receives its item clicks.
        adapter = new ClinicHistoryRVAdapter(new ArrayList<ModelClinicHistory>(), this);
        RVClinicHistory.setAdapter(adapter);
    }

    @Override
    public void setAdapterYear(Spinner SPYear) {
        // The adapter is created over listYears, but getInitClinicHistory later swaps in a new
        // list, so addYear refreshes the adapter's contents explicitly rather than relying on this
        // list reference.
        adapterSpinnerYear = new ArrayAdapter<>(mContext, R.layout.mdl_spinner_item, listYears);
        adapterSpinnerYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SPYear.setAdapter(adapterSpinnerYear);
    }

    private void getInitClinicHistory() {
        searchInitialRequest = true;
        // Restarts the year list with only the placeholder, so years come solely from the records
        // about to be parsed. Years read earlier are not carried over.
        listYears = new ArrayList<>();
        listYears.add(mContext.getString(R.string.mdl_year));
        // Example URL: host + "/healthClinic/healthData/" + role name + "/" + user id. On error
        // the loader is hidden and a localized message is shown; the old lists stay as they were.
        volleymanager.requestGet(new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                createModels(response);
            }

            @Override
            public void onError(VolleyError error) {
                Log.e(tag, String.valueOf(error.getMessage()));
                mView.changeLoadView(false);
                mView.showMessage(mContext.getString(R.string.mdl_chat_health_data_error_get_data));
            }
        }, String.format("%s/healthClinic/healthData/%s/%s", servicesHost, userRequestRol, userRequest));
    }

    private void getClinicHistory() {
        // Marks the data as filtered so that returning to "all" refetches. The year list is not
        // reset here, so the spinner keeps the years collected by the unfiltered load and any new
        // ones.
        searchInitialRequest = false;
        volleymanager.requestGet(new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                createModels(response);
            }

            @Override
            public void onError(VolleyError error) {
                Log.e(tag, String.valueOf(error.getMessage()));
                mView.changeLoadView(false);
                mView.showMessage(mContext.getString(R.string.mdl_chat_health_data_error_get_data));
            }
        }, String.format("%s/healthClinic/healthData/%s/%s/%s/%s", servicesHost, month, year, userRequestRol, userRequest));
    }

    private void createModels(JSONObject response) {
        // The lists are reset before parsing, so a key that fails to read leaves its list, and
        // every list parsed after it, empty instead of null. For example, a response missing "ehr"
        // throws on the first read, so notes and prescriptions are never read and all three tabs
        // show nothing.
        listDiagnoses = new ArrayList<>();
        listMedicalNotes = new ArrayList<>();
        listMedicalPrescriptions = new ArrayList<>();
        try {
            listDiagnoses = getDiagnoses(response.getJSONArray("ehr"));
            listMedicalNotes = getMedicalNotes(response.getJSONArray("medicalNotes"));
            listMedicalPrescriptions = getMedicalPrescriptions(response.getJSONArray("medicalPrescriptions"));
        } catch (JSONException e) {
            Log.e(tag, e.getMessage());
        }
        // Sorting runs even after a parse error, and reloadRV then shows the list matching the
        // current type and hides the loader.
        listDiagnoses = sortList(listDiagnoses);
        listMedicalNotes = sortList(listMedicalNotes);
        listMedicalPrescriptions = sortList(listMedicalPrescriptions);
        reloadRV();
    }

    private List<ModelClinicHistory> sortList(List<ModelClinicHistory> listToSort) {
        // Newest first: dates of 200 ms and 100 ms order as 200, 100. A pair with a null date
        // compares equal, so such records keep their place relative to that element.
        Collections.sort(listToSort, new Comparator<ModelClinicHistory>() {
            @Override
            public int compare(ModelClinicHistory mch1, ModelClinicHistory mch2) {
                if (mch1.getDate() != null && mch2.getDate() != null)
                    return mch2.getDate().compareTo(mch1.getDate());
                else
                    return 0;
            }
        });
        return listToSort;
    }

    private List<ModelClinicHistory> getDiagnoses(JSONArray array) {
        List<ModelClinicHistory> list = new ArrayList<>();
        // One Diagnoses object per entry. It is added even when parsing stops partway, so an entry
        // whose "dateCreated" is missing still appears, with only the fields set before that
        // point.
        for (int i = 0; i < array.length(); i++) {
            Diagnoses m = new Diagnoses();
            try {
                // CODE and NAME are read from event.vinculationType; the ehr object's own
                // vinculationType is stored separately further down.
                m.setVinculationType(new CodeName(getString(array.getJSONObject(i).getJSONObject("event").getJSONObject("vinculationType"), "CODE"), getString(array.getJSONObject(i).getJSONObject("event").getJSONObject("vinculationType"), "NAME")));
                JSONObject dataDoctor = array.getJSONObject(i).getJSONObject("dataDoctor");
                m.setDoctorFullName(getString(dataDoctor, "fullName"));
                m.setDoctorId(getString(dataDoctor, "doctor"));
                m.setDoctorPhoto(Uri.parse(getString(dataDoctor, "photo")));
                JSONObject ehr = array.getJSONObject(i).getJSONObject("ehr");
                m.setPrivateNotes(getString(ehr, "PrivateNotes"));
                // Codes are read only from the array under the "CO" key of cie10, cups, drugs and
                // examinations. A missing key throws and ends parsing of this entry.
                JSONArray cie10 = ehr.getJSONObject("cie10").getJSONArray("CO");
                List<CIE10> listCie10 = new ArrayList<>();
                for (int j = 0; j < cie10.length(); j++) {
                    listCie10.add(new CIE10(getString(cie10.getJSONObject(j), "CODE"), getString(cie10.getJSONObject(j), "NAME")));
                }
                m.setCie10(listCie10);
                m.setComents(getString(ehr, "coments"));
                m.setCondition(getString(ehr, "condition"));
                JSONArray cups = ehr.getJSONObject("cups").getJSONArray("CO");
                List<CodeName> listCups = new ArrayList<>();
                for (int j = 0; j < cups.length(); j++) {
                    String code = getString(cups.getJSONObject(j), "CODE");
                    String name = getString(cups.getJSONObject(j), "NAME");
                    listCups.add(new CodeName(code, name));
                }
                m.setCups(listCups);
                // getLong is used directly here, unlike the lenient helpers, so a missing
                // "dateCreated" throws. addYear must run after the date is set because it reads
                // the date back.
                m.setDate(new Date(ehr.getLong("dateCreated")));
                addYear(m.getDate());
                m.setDoctor(getString(ehr, "doctor"));
                m.setDosis(getString(ehr, "dosis"));
                m.setDrugs(getMedicines(ehr.getJSONObject("drugs").getJSONArray("CO")));
                JSONArray examinations = ehr.getJSONObject("examinations").getJSONArray("CO");
                List<Examination> listExaminations = new ArrayList<>();
                for (int j = 0; j < examinations.length(); j++) {
                    String name = getString(examinations.getJSONObject(j), "NAME");
                    String synonymous = getString(examinations.getJSONObject(j), "synonymous");
                    listExaminations.add(new Examination(name, synonymous));
                }
                m.setExaminations(listExaminations);
                JSONArray files = ehr.getJSONArray("files");
                List<Files> listFiles = new ArrayList<>();
                for (int j = 0; j < files.length(); j++) {
                    String fileName = getString(files.getJSONObject(j), "name");
                    String fileUrl = getString(files.getJSONObject(j), "url");
                    listFiles.add(new Files(fileName, fileUrl));
                }
                m.setFiles(listFiles);
                String entity = getString(ehr.getJSONObject("healthProvider"), "entity");
                String group = getString(ehr.getJSONObject("healthProvider"), "group");
                m.setHealthProvider(new HealthProvider(entity, group));
                m.setMedioEvent(getInt(ehr, "medioEvent"));
                m.setPatient(getString(ehr, "patient"));
                m.setPhysicals(getString(ehr, "physicals"));
                // CODE of privacity is read as a boolean and NAME as text, with false and "" as
                // defaults.
                m.setPrivacity(new CodeBName(getBoolean(ehr.getJSONObject("privacity"), "CODE"), getString(ehr.getJSONObject("privacity"), "NAME")));
                m.setStartEvent(new Date(ehr.getLong("startEvent")));
                m.setVinculationTypeDiagnoses(new CodeName(getString(ehr.getJSONObject("vinculationType"), "CODE"), getString(ehr.getJSONObject("vinculationType"), "NAME")));
                m.setKeyEventDiagnoses(getString(ehr, "keyEvent"));
            } catch (JSONException e) {
                Log.e(tag, e.getMessage());
            } catch (NoSuchFieldException e) {
                Log.e(tag, e.getMessage());
            }
            list.add(m);
        }
        return list;
    }

    private List<Medicine> getMedicines(JSONArray temp) {
        List<Medicine> list = new ArrayList<>();
        // Unlike the diagnoses, a medicine is added only after every field reads, so one with no
        // "price" is dropped; "bprice" is optional and is left unset when absent.
        for (int i = 0; i < temp.length(); i++) {
            Medicine m = new Medicine();
            try {
                if (temp.getJSONObject(i).has("bprice"))
                    m.setBprice(temp.getJSONObject(i).getDouble("bprice"));
                m.setCat(getString(temp.getJSONObject(i), "cat"));
                m.setFormula(getBoolean(temp.getJSONObject(i), "formula"));
                m.setIdCat(getInt(temp.getJSONObject(i), "idCat"));
                m.setIdLab(getInt(temp.getJSONObject(i), "idLab"));
                m.setImg(Uri.parse(getString(temp.getJSONObject(i), "img")));
                m.setImgLarge(Uri.parse(getString(temp.getJSONObject(i), "imgLarge")));
                m.setLab(getString(temp.getJSONObject(i), "lab"));
                m.setName(getString(temp.getJSONObject(i), "name"));
                m.setPrice(temp.getJSONObject(i).getInt("price"));
                m.setReference(getString(temp.getJSONObject(i), "reference"));
                m.setShortname(getString(temp.getJSONObject(i), "shortname"));
                list.add(m);
            } catch (JSONException e) {
                Log.e(tag, e.getMessage());
            }
        }
        return list;
    }

    private List<ModelClinicHistory> getMedicalNotes(JSONArray array) {
        List<ModelClinicHistory> list = new ArrayList<>();
        // A note is added only when the whole entry parses; otherwise it is skipped and the error
        // is logged.
        for (int i = 0; i < array.length(); i++) {
            MedicalNotes m = new MedicalNotes();
            try {
                JSONObject dataDoctor = array.getJSONObject(i).getJSONObject("dataDoctor");
                m.setDoctorFullName(getString(dataDoctor, "fullName"));
                m.setDoctorId(getString(dataDoctor, "doctor"));
                m.setDoctorPhoto(Uri.parse(getString(dataDoctor, "photo")));
                JSONObject dataNote = array.getJSONObject(i).getJSONObject("dataNote");
                m.setIdNote(getString(dataNote, "idNote"));
                JSONObject note = dataNote.getJSONObject("note");
                JSONObject cie10 = note.getJSONObject("CIE10");
                List<CIE10> listCie10 = new ArrayList<>();
                // CIE10 here is an object keyed by arbitrary names, not an array. Only values that
                // are themselves objects become codes, in the object's key order.
                Iterator<?> keys = cie10.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if (cie10.get(key) instanceof JSONObject) {
                        listCie10.add(new CIE10(getString(cie10.getJSONObject(key), "CODE"), getString(cie10.getJSONObject(key), "NAME")));
                    }
                }
                m.setCIE10(listCie10);
                m.setDate(new Date(note.getLong("date")));
                addYear(m.getDate());
                m.setDoctor(getString(note, "doctor"));
                m.setPatient(getString(note, "patient"));
                m.setPatientCondition(getString(note, "patientCondition"));
                m.setPrivacity(new CodeBName(getBoolean(note.getJSONObject("privacity"), "CODE"), getString(note.getJSONObject("privacity"), "NAME")));
                m.setPrivateNote(getString(note, "privateNote"));
                m.setPublicNote(getString(note, "publicNote"));
                m.setTypeService(getString(note, "typeService"));
                list.add(m);
            } catch (JSONException | NoSuchFieldException e) {
                Log.e(tag, e.getMessage());
            }
        }
        return list;
    }

    private List<ModelClinicHistory> getMedicalPrescriptions(JSONArray array) {
        List<ModelClinicHistory> list = new ArrayList<>();
        // Entries are added even when parsing fails partway, like the diagnoses; a prescription
        // without medications keeps only the fields read before the failure.
        for (int i = 0; i < array.length(); i++) {
            MedicalPrescription m = new MedicalPrescription();
            try {
                JSONObject dataDoctor = array.getJSONObject(i).getJSONObject("dataDoctor");
                m.setDoctorFullName(getString(dataDoctor, "fullName"));
                m.setDoctorId(getString(dataDoctor, "doctor"));
                m.setDoctorPhoto(Uri.parse(getString(dataDoctor, "photo")));
                m.setProfessionalCard(getString(dataDoctor, "professionalCard"));
                m.setIdMedicalPrescription(getString(array.getJSONObject(i), "idMedicalPrescription"));
                JSONObject medicalPrescription = array.getJSONObject(i).getJSONObject("medicalPrescription");
                m.setDate(new Date(medicalPrescription.getLong("date")));
                addYear(m.getDate());
                m.setIdDoctor(getString(medicalPrescription, "idDoctor"));
                m.setIdPatient(getString(medicalPrescription, "idPatient"));
                m.setNamePatient(getString(medicalPrescription, "namePatient"));
                m.setDocumentNumber(getString(medicalPrescription, "documentNumber"));
                JSONObject medications = medicalPrescription.getJSONObject("medications");
                List<Medication> listMedications = new ArrayList<>();
                // Medications are an object keyed by arbitrary names. Each object value becomes
                // one Medication, with numeric fields defaulting to 0 and text to "".
                Iterator<?> keys = medications.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if (medications.get(key) instanceof JSONObject) {
                        Medication medication = new Medication();
                        medication.setCode(getInt(medications.getJSONObject(key), "code"));
                        medication.setImage(Uri.parse(getString(medications.getJSONObject(key), "image")));
                        medication.setObservation(getString(medications.getJSONObject(key), "observation"));
                        medication.setQuantity(getInt(medications.getJSONObject(key), "quantity"));
                        medication.setName(getString(medications.getJSONObject(key), "name"));
                        listMedications.add(medication);
                    }
                }
                m.setMedications(listMedications);
            } catch (JSONException e) {
                Log.e(tag, e.getMessage());
            }
            list.add(m);
        }
        return list;
    }

    @Override
    public void onClinicHistorySelected(int position) {
        Bundle bundle = new Bundle();
        // position comes from the adapter, which reloadRV fed the list for the same type, so it
        // indexes that list. The casts hold because each list is filled only by its own parser.
        if (type.equals(mContext.getString(R.string.mdl_chat_health_data_tab_clinic_history_medical_note))) {
            if (listMedicalNotes != null) {
                MedicalNotes note = (MedicalNotes) listMedicalNotes.get(position);
                MedicalNoteVW w = new MedicalNoteVW();
                w.setData(note);
                // Notes and diagnoses pass the USER_NAME argument on to the detail view; the
                // prescription view gets an empty bundle.
                bundle.putString("USER_NAME", mArgs.getString("USER_NAME"));
                w.setArguments(bundle);
                mView.goTo(w);
            }
        } else if (type.equals(mContext.getString(R.string.mdl_chat_health_data_tab_clinic_history_medical_note_diagnoses))) {
            if (listDiagnoses != null) {
                Diagnoses diagnoses = (Diagnoses) listDiagnoses.get(position);
                DiagnosesVW w = new DiagnosesVW();
                w.setData(diagnoses);
                bundle.putString("USER_NAME", mArgs.getString("USER_NAME"));
                w.setArguments(bundle);
                mView.goTo(w);
            }
        } else if (type.equals(mContext.getString(R.string.mdl_chat_health_data_tab_clinic_history_medical_medical_prescriptions))) {
            if (listMedicalPrescriptions != null) {
                MedicalPrescription prescription = (MedicalPrescription) listMedicalPrescriptions.get(position);
                MedicalRecommendationVW w = new MedicalRecommendationVW();
                w.setData(prescription);
                w.setArguments(bundle);
                mView.goTo(w);
            }
        }
    }

    /**
     * Lenient reader: a missing key gives "" and a read error is logged and also gives "", so
     * callers never see an exception from it.
     */
    private String getString(JSONObject jo, String name) {
        String temp = "";
        if (jo.has(name)) {
            try {
                temp = jo.getString(name);
            } catch (JSONException e) {
                Log.e(tag, e.getMessage());
            }
        }
        return temp;
    }

    /**
     * Same rule as getString, defaulting to 0 for a missing or unreadable value.
     */
    private int getInt(JSONObject jo, String name) {
        int temp = 0;
        if (jo.has(name)) {
            try {
                temp = jo.getInt(name);
            } catch (JSONException e) {
                Log.e(tag, e.getMessage());
            }
        }
        return temp;
    }

    /**
     * Same rule, defaulting to false.
     */
    private boolean getBoolean(JSONObject jo, String name) {
        boolean temp = false;
        if (jo.has(name)) {
            try {
                temp = jo.getBoolean(name);
            } catch (JSONException e) {
                Log.e(tag, e.getMessage());
            }
        }
        return temp;
    }

    // Adds the year of the given date to the year spinner if it is not listed yet
    private void addYear(Date date) {
        // The year comes from the default calendar and time zone, e.g. a date in 2019 gives
        // "2019".
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        String year = String.format("%s", c.get(Calendar.YEAR));
        boolean yearExist = false;
        for (int i = 0; i < listYears.size(); i++) {
            if (listYears.get(i).equals(year))
                yearExist = true;
        }
        // New years are appended in the order records are parsed (diagnoses, then notes, then
        // prescriptions), so the spinner is not sorted. The adapter is cleared and refilled
        // because it may no longer share listYears' storage.
        if (!yearExist) {
            listYears.add(year);
            adapterSpinnerYear.clear();
            adapterSpinnerYear.addAll(listYears);
            adapterSpinnerYear.notifyDataSetChanged();
        }
    }
}
