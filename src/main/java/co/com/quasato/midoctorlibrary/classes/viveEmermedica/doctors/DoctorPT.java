/*
 * Loads the doctors for a city and specialty and hands them to the view. start asks the doctors
 * VolleyManager for a JSON array; on success getmodelsDoctor turns each element into a Doctor, and
 * the same list goes first to setAdapterDoctors, then to setAdapterDoctorsSize. The getString and
 * getBoolean helpers let missing or mistyped fields fall back to defaults.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors;

import android.content.Context;
import android.net.Uri;

import co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors.data.VolleyManager;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors.model.Doctor;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors.model.DoctorSpecialities;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors.util.OnVolleyResponse;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorPT  implements DoctorCT.Presenter {
    private DoctorCT.View view;
    private Context mContext;
    private VolleyManager volleyManager;


    public DoctorPT(DoctorCT.View view, Context mContext) {
        this.view = view;
        this.mContext = mContext;
        this.volleyManager = new VolleyManager(mContext);
    }

    /**
     * Each call sends a new request, and each successful response replaces the list the view
     * shows.
     */
    public void start(String city, String specialist) {
        volleyManager.getDoctors(city, specialist, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONArray response) {
                ArrayList<Doctor> doctors = getmodelsDoctor(response);
                view.setAdapterDoctors(doctors);
                view.setAdapterDoctorsSize(doctors);
            }

            @Override
            public void onError(VolleyError error) {

            }
        });


    }
    /**
     * Returns one Doctor per array element, in order. A JSONException only stops filling the
     * current Doctor, which is still added with the fields set so far; for example, an element
     * without a city object keeps its name, address, mobile, image and flag but gets no city,
     * state or specialties.
     */
    public ArrayList<Doctor> getmodelsDoctor(JSONArray response){
        ArrayList<Doctor> doctors = new ArrayList<>();
        Doctor doctor;
        JSONObject obj;

        for (int i = 0; i < response.length(); i++) {
            doctor = new Doctor();

            try {
                obj = response.getJSONObject(i);
                doctor.setFullname(getString(obj, "fullname"));
                doctor.setAddress(getString(obj, "address"));
                doctor.setMobile(getString(obj, "mobile"));
                doctor.setImg(Uri.parse(getString(obj, "img")));
                doctor.setAxaBelong(getBoolean(obj, "axaBelong"));

                // City and state both come from the nested city object, under the upper-case keys
                // NAME and STATE.
                doctor.setCity(getString(obj.getJSONObject("city"), "NAME"));
                doctor.setState(getString(obj.getJSONObject("city"), "STATE"));
                JSONArray arrayJsonDoctorSpecialities = obj.getJSONArray("doctorSpecialities");
                ArrayList<DoctorSpecialities> arrayDoctorSpecialities = new ArrayList<>();
                for (int j = 0; j < arrayJsonDoctorSpecialities.length(); j++) {
                    // obj is reused for each specialty entry; all of the doctor's own fields have
                    // already been read by this point.
                    obj = arrayJsonDoctorSpecialities.getJSONObject(j);
                    DoctorSpecialities doctorSpecialities = new DoctorSpecialities();
                    doctorSpecialities.setName(getString(obj, "name"));
                    doctorSpecialities.setCode(getString(obj, "code"));

                    arrayDoctorSpecialities.add(doctorSpecialities);
                }
                doctor.setDoctorSpecialities(arrayDoctorSpecialities);


            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            doctors.add(doctor);
        }

        return doctors;
    }
    /**
     * Returns an empty string when the key is absent or its value can't be read as a string.
     */
    private String getString(JSONObject jsonObject, String key) {
        if (jsonObject.has(key)) {
            try {
                return jsonObject.getString(key);
            } catch (JSONException ex) {
                return "";
            }
        }
        return "";
    }

    /**
     * Same pattern for booleans, falling back to false.
     */
    private Boolean getBoolean(JSONObject jsonObject, String key) {
        Boolean defaultValue = false;
        if (jsonObject.has(key)) {
            try {
                return jsonObject.getBoolean(key);
            } catch (JSONException ex) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
