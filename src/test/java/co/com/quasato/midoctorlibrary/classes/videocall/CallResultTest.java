/*
 * Checks what the host activity shows once a call ends, using the same helpers as LaunchCallTest.
 * shows is the shared probe: it is true only when MiDoctorActivity is on top and one of its
 * support fragments is of the given class; IncomingCallTest reuses it for the medical note. The
 * answered case fills in and submits the rating, then checks what the backend stored. The
 * unanswered case lets the 45-second ring run out, and the rejected case writes status 3 from
 * outside the app.
 */
package co.com.quasato.midoctorlibrary.classes.videocall;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import backend.Backend;
import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.MiDoctorActivity;
import co.com.quasato.midoctorlibrary.classes.chat.calification.CalificationVW;
import co.com.quasato.midoctorlibrary.classes.chat.suggestedoctor.SuggesteDoctorVW;
import co.go.talrerex.AppHost;
import co.go.talrerex.CordovaBridge;

import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.answered;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.calling;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.data;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.start;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.talkAndHangUp;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** After a call, MiDoctorActivity runs its results: the rating, or the suggested doctors when unanswered. */
@RunWith(RobolectricTestRunner.class)
public class CallResultTest {

    static boolean shows(AppHost host, Class<? extends Fragment> cls) {
        // Any other activity on top, such as a call screen that is still closing, counts as not
        // showing.
        if (!(host.top() instanceof MiDoctorActivity)) return false;
        for (Fragment f : ((AppCompatActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return true;
        }
        return false;
    }

    @Test
    public void anAnsweredCallEndsWithTheRating() throws Exception {
        Backend.start(data());
        AppHost host = new AppHost();
        String endId = start(host);
        JSONObject vc = answered(host);
        talkAndHangUp(host, vc, endId);
        waitFor(host, () -> shows(host, CalificationVW.class), 5000);
        // Picking 2 and 4 is expected back as bedsideManner 2 and qualityVideoCall 4 in the stored
        // rating.
        host.pick("mdl_calification_rating_subject", 2);
        host.pick("mdl_calification_rating_service", 4);
        host.type("mdl_calification_txt_opinion", "Se cortaba el audio");
        host.tap("mdl_calification_btn_continue");
        // With these scores the bad-rating message appears; it is compared against the string
        // resource rather than a literal.
        waitFor(host, () -> host.texts().contains(host.top().getString(R.string.mdl_calification_badcalification_message)), 5000);
        // Ratings are stored keyed by the call id, along with the patient who gave them.
        JSONObject rating = Backend.get().section("ratings").getJSONObject(vc.getString("id"));
        assertEquals("patient-ana", rating.getString("patient"));
        assertEquals(2, rating.getJSONObject("rating").getDouble("bedsideManner"), 0);
        assertEquals(4, rating.getJSONObject("rating").getDouble("qualityVideoCall"), 0);
        assertEquals("Se cortaba el audio", rating.getJSONObject("rating").getString("comment"));
        // Accepting the message dismisses the rating fragment, which the next line checks.
        host.button("Aceptar");
        assertFalse(shows(host, CalificationVW.class));
        host.close();
    }

    @Test
    public void anUnansweredCallEndsWithItsJsonAndTheSuggestedDoctors() throws Exception {
        JSONObject data = data();
        // Adds a second doctor with state 1, availability 1 and a paediatrics speciality, so the
        // suggestion list has someone besides the doctor who was called.
        data.getJSONObject("users").put("doctor-marta", new JSONObject("{\"type\":1,\"profile\":{\"fullName\":\"Marta Ríos\","
                + "\"state\":1,\"availability\":1,\"specialities\":{\"s1\":{\"CODE\":\"2\",\"NAME\":\"Pediatría\"}}}}"));
        Backend.start(data);
        AppHost host = new AppHost();
        String endId = start(host);
        JSONObject vc = calling(host);

        // Advances the main looper's virtual clock by 45 seconds with no answer; the call then
        // ends as unanswered, with callEndByPatient 4.
        shadowOf(Looper.getMainLooper()).idleFor(45, TimeUnit.SECONDS);
        CordovaBridge.Answer end = host.await(endId, 10000);
        assertNotNull(end);
        JSONObject json = (JSONObject) end.arg();
        assertEquals(vc.getString("id"), json.getString("idVideoCall"));
        assertEquals(4, json.getInt("callEndByPatient"));
        waitFor(host, () -> shows(host, SuggesteDoctorVW.class), 5000);
        waitFor(host, () -> host.texts().contains("Dr(a). Marta Ríos"), 5000);
        // The doctor who was called also appears, by name and without the Dr(a). prefix.
        assertTrue(host.texts().contains("Luis Martínez"));
        waitFor(host, () -> Backend.get().requests.contains("POST /videoCall/noAnswer"), 5000);
        // After POST /videoCall/noAnswer, the backend's copy of the call carries statusCall 4.
        assertEquals(4, Backend.get().section("videoCalls").getJSONObject(vc.getString("id")).getInt("statusCall"));
        host.close();
    }

    @Test
    public void aRejectedCallEndsWithItsJson() throws Exception {
        Backend.start(data());
        AppHost host = new AppHost();
        String endId = start(host);
        JSONObject vc = calling(host);
        // The template takes the side and the user id; only the patient's record gets status 3.
        String base = "videoCall/%s/%s/" + vc.getString("id") + "/statusCall";
        // Writing 3 ends the call as rejected; unlike the timeout case, the resulting JSON has no
        // callEndByPatient.
        com.google.firebase.database.FirebaseDatabase.getInstance().write(String.format(base, "patient", "patient-ana"), 3);
        CordovaBridge.Answer end = host.await(endId, 10000);
        assertNotNull(end);
        JSONObject json = (JSONObject) end.arg();
        assertEquals(vc.getString("id"), json.getString("idVideoCall"));
        assertFalse(json.has("callEndByPatient"));
        waitFor(host, () -> host.top() instanceof MiDoctorActivity, 5000);
        host.close();
    }
}
