/*
 * Drives the telemedicine contact list through the MiDoctorPLG plugin, once as a patient and once
 * as a doctor. Each scenario starts the backend from a fresh ChatData.data() object, edited first
 * where it needs another user or family records. It then logs in with a token from that data,
 * launches the screen and reads the host's texts or the fragment in the main container. Every host
 * is closed before the next backend starts.
 */
package co.com.quasato.midoctorlibrary.classes.chat.list;

import android.support.v7.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.Backend;
import co.com.quasato.midoctorlibrary.classes.chat.ChatData;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.ChatVW;
import co.go.talrerex.AppHost;

import static co.com.quasato.midoctorlibrary.classes.chat.ChatData.screen;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ListTest {

    @Test
    public void theDirectoryFiltersBySpecialityAndSearchAndADoctorOpensTheChat() throws Exception {
        // Same steps as ChatData.open, except that launchTelemedicine follows the login instead of
        // launchChat.
        Backend.start(ChatData.data());
        AppHost host = new AppHost();
        assertEquals("true", host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put("login-ana"), 10000).arg());
        // recent contacts: her doctor
        assertTrue(host.call("MiDoctorPLG", "launchTelemedicine", new JSONArray().put(""), 5000).success);
        // The empty argument opens the list without a speciality, on the recent contacts. Her only
        // relation in the data is the general medicine doctor.
        assertTrue(screen(host) instanceof ListVW);
        assertTrue(host.texts().toString(), host.texts().toString().contains("Luis Martínez"));
        // The doctors tab lists every doctor in the data, each name prefixed with "Dr(a). ", not
        // only her own doctor.
        host.tap("mdl_chat_list_btn_doctors");
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains("Dr(a). Luis Martínez") && texts.contains("Dr(a). Marta Ríos"));
        ((android.widget.SearchView) host.view("mdl_chat_list_searchview")).setQuery("marta", false);
        // setQuery with submit false only changes the text, so the filtering must run on text
        // change; the idle lets the change reach the list. The lower-case query still keeps the
        // capitalised name, while the other doctor drops out.
        host.idle();
        texts = host.texts();
        assertTrue(texts.toString(), texts.contains("Dr(a). Marta Ríos") && !texts.contains("Dr(a). Luis Martínez"));
        // Row 0 is the only doctor left after the search. Picking it opens the chat with that
        // doctor's user id as the current contact.
        host.pick("mdl_chat_list_recyclerdoctors", 0);
        assertTrue(screen(host) instanceof ChatVW);
        assertEquals("doctor-marta", ((ChatVW) screen(host)).getCurrentContactId());
        host.close();
    }

    @Test
    public void aSpecialityLaunchShowsOnlyItsDoctorsAndADoctorSeesHisPatients() throws Exception {
        Backend.start(ChatData.data());
        AppHost host = new AppHost();
        host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put("login-ana"), 10000);
        // "2" is the paediatrics CODE in ChatData's specialities, so only the paediatrics doctor
        // should be listed.
        host.call("MiDoctorPLG", "launchTelemedicine", new JSONArray().put("2"), 5000);
        host.tap("mdl_chat_list_btn_doctors");
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains("Dr(a). Marta Ríos") && !texts.contains("Dr(a). Luis Martínez"));
        // the filter's speciality search: a changed letter searches all specialities again
        host.tap("mdl_chat_list_btn_filter");
        host.tap("mdl_chat_list_filter_btn_speciality");
        ((android.widget.SearchView) host.view("mdl_chat_list_filter_searchview")).setQuery("medi", false);
        ((android.widget.SearchView) host.view("mdl_chat_list_filter_searchview")).setQuery("pedi", false);
        host.idle();
        // Typed alone, "medi" matches only general medicine. If "pedi" then searched within that
        // result the count would be 0, so a count of 1 shows that the search ran over all
        // specialities again.
        assertEquals(1, ((RecyclerView) host.view("mdl_chat_list_filter_recycler")).getAdapter().getItemCount());
        host.close();

        Backend.start(ChatData.data());
        host = new AppHost();
        // Second session on a freshly started backend with unedited data, logged in as the doctor
        // this time.
        host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put("login-luis"), 10000);
        host.call("MiDoctorPLG", "launchTelemedicine", new JSONArray().put(""), 5000);
        texts = host.texts();
        // A doctor's list holds his patients from the relations, and the other doctor is not among
        // them. The check uses toString().contains, so a row whose text holds more than the name
        // still matches.
        assertTrue(texts.toString(), texts.toString().contains("Ana Gómez"));
        assertFalse(texts.contains("Dr(a). Marta Ríos"));
        host.close();

        // the doctor calls a patient who is not yet among his contacts
        JSONObject data = ChatData.data();
        // Adds a second patient with no relation to the doctor; she reuses the existing patient's
        // city object.
        data.getJSONObject("users").put("patient-eva", new JSONObject().put("token", "login-eva").put("type", 0).put("country", "CO")
                .put("profile", new JSONObject().put("fullName", "Eva Díaz").put("city", data.getJSONObject("users").getJSONObject("patient-ana").getJSONObject("profile").get("city"))));
        Backend.start(data);
        host = new AppHost();
        host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put("login-luis"), 10000);
        // launchCall takes the patient's user id and an empty second argument. Success is judged
        // on the backend: its videoCalls section must name her within 5 s.
        host.call("MiDoctorPLG", "launchCall", new JSONArray().put("patient-eva").put(""), 5000);
        waitFor(host, () -> Backend.get().section("videoCalls").toString().contains("patient-eva"), 5000);
        host.close();
    }

    @Test
    public void thePatientPickerOfAFamilyAsksAgainAfterATurn() throws Exception {
        JSONObject data = ChatData.data();
        // Adds a family member to the patient. A flag goes under privateUsers/patients/{her
        // id}/family, and the member's record goes under firebase users/family, with idPatient
        // pointing back to her.
        data.getJSONObject("firebase").put("privateUsers", new JSONObject("{\"patients\":{\"patient-ana\":{\"family\":{\"fam-sofia\":true}}}}"))
                .put("users", new JSONObject("{\"family\":{\"fam-sofia\":{\"firstName\":\"Sofía\",\"lastName\":\"Gómez\",\"idPatient\":\"patient-ana\",\"relationship\":{\"CODE\":4,\"NAME\":\"Hija\"}}}}"));
        Backend.start(data);
        AppHost host = new AppHost();
        host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put("login-ana"), 10000);
        host.call("MiDoctorPLG", "launchTelemedicine", new JSONArray().put(""), 5000);
        // With a family member present, the list first asks which patient the session is for,
        // showing the member's first name.
        assertTrue(host.texts().toString(), host.texts().toString().contains("Sofía"));
        // The turn recreates the activity. Since no patient was picked, the picker must come back.
        host.rotate();
        // no patient was taken for her: the picker is there again
        assertTrue(host.texts().toString(), host.texts().toString().contains("Sofía"));
        host.close();
    }
}
