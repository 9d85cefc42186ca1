/*
 * Holds the backend data shared by the chat tests and the steps that start a session on it. data()
 * builds a new JSONObject on every call, so a test can edit its copy before Backend.start without
 * affecting other tests. open() starts the backend with that data, logs in through the plugin and
 * launches the chat screen. screen() reads the fragment in the main container, and shows() polls
 * the host until a text appears.
 */
package co.com.quasato.midoctorlibrary.classes.chat;

import android.support.v4.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Backend;
import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.MiDoctorActivity;
import co.go.talrerex.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The chat tests' backend data (Ana, patient; Luis, general medicine, her doctor; Marta, paediatrics) and shared steps. */
public final class ChatData {
    /**
     * Private, so no instance can be made; every member is static.
     */
    private ChatData() {
    }

    /**
     * The JSON is written with single quotes and becomes valid JSON when every apostrophe is
     * replaced with a double quote, so no value in it may contain an apostrophe of its own. Each
     * user's token is what loginWithToken takes. The relations under firebase link the patient and
     * her doctor in both directions, which is why each one finds the other as a contact.
     */
    public static JSONObject data() throws Exception {
        // One city object is pasted into all three profiles, so every user shares the same city.
        String city = "{'CODE':'11001','NAME':'Bogotá','STATE':'Bogotá D.C.'}";
        return new JSONObject(("{'users':{"
                + "'patient-ana':{'token':'login-ana','type':0,'country':'CO','profile':{'fullName':'Ana Gómez','city':" + city + "}},"
                + "'doctor-luis':{'token':'login-luis','type':1,'country':'CO','profile':{'fullName':'Luis Martínez','state':1,'availability':1,"
                + "'specialities':{'s1':{'CODE':'1','NAME':'Medicina general'}},'city':" + city + "}},"
                + "'doctor-marta':{'token':'login-marta','type':1,'country':'CO','profile':{'fullName':'Marta Ríos','state':1,'availability':2,"
                + "'specialities':{'s1':{'CODE':'2','NAME':'Pediatría'}},'city':" + city + "}}},"
                + "'specialities':{'es':{'CO':[{'CODE':'1','NAME':'Medicina general'},{'CODE':'2','NAME':'Pediatría'}]},'en':{'CO':[{'CODE':'1','NAME':'General medicine'},{'CODE':'2','NAME':'Pediatrics'}]}},"
                + "'firebase':{'relations':{'doctorsPatient':{'patient-ana':{'doctor-luis':1}},'patientsDoctor':{'doctor-luis':{'patient-ana':1}}}},"
                + "'chats':[{'patient':'patient-ana','doctor':'doctor-luis','state':2,'doctorCreated':0,'minutesAgo':30,'messages':["
                + "{'from':'patient-ana','text':'Buenos días, doctor'},{'from':'doctor-luis','text':'Hola Ana, ¿desde cuándo?'}]}],"
                + "'clinicalHistory':{'patient-ana':{'height':1.65,'weight':60,'allergies':[{'CODE':'1','NAME':'Penicilina'}]}}}")
                .replace('\'', '"'));
    }

    /**
     * Casts the top activity to MiDoctorActivity, so it throws ClassCastException while another
     * activity is on top. It gives null when the container holds no fragment.
     */
    public static Fragment screen(AppHost host) {
        return ((MiDoctorActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.mdl_main_container);
    }

    /** Waits (bounded) until the screen shows the text. */
    public static boolean shows(AppHost host, String text) throws Exception {
        // Runs up to 200 rounds of idle plus a 25 ms sleep, about 5 s of sleeping in all, and then
        // gives false instead of failing.
        for (int i = 0; i < 200; i++) {
            host.idle();
            if (host.texts().contains(text)) return true;
            Thread.sleep(25);
        }
        return false;
    }

    /**
     * Starts the backend before the host is made. It then asserts that login answers the string
     * "true" within 10 s and that launchChat succeeds within 5 s; launch is passed through
     * unchanged as the plugin's arguments.
     */
    public static AppHost open(JSONObject data, String login, JSONArray launch) throws Exception {
        Backend.start(data);
        AppHost host = new AppHost();
        assertEquals("true", host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put(login), 10000).arg());
        assertTrue(host.call("MiDoctorPLG", "launchChat", launch, 5000).success);
        return host;
    }
}
