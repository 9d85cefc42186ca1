/*
 * Covers the patient calling her doctor from the page, and holds helpers that the other call and
 * chat tests import. data() is the smallest backend data, and start() logs the patient in and
 * opens the endCall callback. calling() launches the call and finds it in the backend, answer()
 * writes statusCall into the Firebase records in place of the doctor's app, and talkAndHangUp()
 * checks the running call and ends it. waitFor() is the polling loop behind the waits here, and
 * top() builds its condition for a given activity class.
 */
package co.com.quasato.midoctorlibrary.classes.videocall;

import android.Manifest;
import android.app.Activity;
import android.widget.FrameLayout;

import com.google.firebase.database.FirebaseDatabase;
import com.opentok.android.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import backend.Backend;
import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.call.CallVW;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.calling.CallingVW;
import co.go.talrerex.AppHost;
import co.go.talrerex.CordovaBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchCallTest {


    /** The patient Ana and the doctor Luis, whose profile the ringing screen shows. */
    static JSONObject data() throws Exception {
        // The doctor's Firebase profile has a longer first name than his backend profile.
        // talkAndHangUp expects the full name built from that Firebase firstName and lastName.
        return new JSONObject("{\"users\":{"
                + "\"patient-ana\":{\"token\":\"login-ana\",\"type\":0,\"country\":\"CO\",\"profile\":{\"fullName\":\"Ana Gómez\",\"name\":\"Ana\",\"lastName\":\"Gómez\"}},"
                + "\"doctor-luis\":{\"token\":\"login-luis\",\"type\":1,\"country\":\"CO\",\"profile\":{\"name\":\"Luis\",\"lastName\":\"Martínez\"}}},"
                + "\"specialities\":{\"es\":{\"CO\":[{\"CODE\":\"1\",\"NAME\":\"Medicina general\"}]},\"en\":{\"CO\":[{\"CODE\":\"1\",\"NAME\":\"General medicine\"}]}},"
                + "\"firebase\":{\"users\":{\"doctors\":{\"doctor-luis\":{\"firstName\":\"Luis Alberto\",\"lastName\":\"Martínez\",\"photo\":\"\"}}},"
                + "\"businessAgreements\":{\"ba-sura\":{\"name\":\"Sura\",\"logo\":\"\",\"logo_sf\":\"\"}}}}");
    }

    /** Logs Ana in, grants what the call screen asks for and keeps the page's endCall callback open. */
    static String start(AppHost host) throws Exception {
        // Grants the three permissions on the shadow application up front, so the call screens
        // find them already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        assertEquals("true", host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put("login-ana"), 10000).arg());
        // exec only sends the request and gives its callback id. The answer comes when the call
        // ends and is read later with host.await.
        return host.bridge.exec("MiDoctorPLG", "endCall", new JSONArray());
    }

    public static void waitFor(AppHost host, Callable<Boolean> done, long ms) throws Exception {
        // The deadline comes from the wall clock. The condition is checked before each idle, so a
        // condition that is already true returns at once. With ms 5000 this allows at most about
        // 250 rounds of 20 ms sleep, fewer when idling takes time. Any exception thrown by the
        // condition propagates.
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            // The failure names the top activity and its texts, showing where the flow stopped.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + host.top() + " " + host.texts());
            host.idle();
            Thread.sleep(20);
        }
    }

    static Callable<Boolean> top(final AppHost host, final Class<? extends Activity> cls) {
        // isInstance is false for null, so having no activity on top simply keeps the wait going.
        return () -> cls.isInstance(host.top());
    }

    /** The page's launchCall: the call is created and CallingVW rings. Gives the call. */
    static JSONObject calling(AppHost host) throws Exception {
        // The first argument is the doctor to call; the second is left empty.
        assertTrue(host.call("MiDoctorPLG", "launchCall", new JSONArray().put("doctor-luis").put(""), 10000).success);
        waitFor(host, top(host, CallingVW.class), 10000);
        return lastCall();
    }

    /** The call rings and the doctor answers: CallVW shows it. Gives the call, with its record's tail. */
    static JSONObject answered(AppHost host) throws Exception {
        JSONObject vc = calling(host);
        // The tail makes answer() address this call's own records, videoCall/{side}/{user}/{id}.
        vc.put("tail", "/" + vc.getString("id"));
        answer(vc, "videoCall");
        waitFor(host, top(host, CallVW.class), 5000);
        return vc;
    }

    /** The only call the backend made: {patient, doctor, BA, sessionId, ...} with its id. */
    static JSONObject lastCall() throws Exception {
        JSONObject calls = Backend.get().section("videoCalls");
        // Takes the first key, which is the call only while the backend holds exactly one; with
        // none, next() throws NoSuchElementException.
        String id = calls.keys().next();
        // Adds the key as "id" so callers can build the record paths from it.
        return calls.getJSONObject(id).put("id", id);
    }

    /** The doctor's app answers: statusCall 1 on both records. */
    static void answer(JSONObject vc, String base) {
        // optString gives "" for a missing key, so without "tail" the path stops at the user id.
        // With a tail of "/" + id the path is videoCall/doctor/{doctor}/{id}/statusCall, the same
        // shape as the patient's line.
        FirebaseDatabase.getInstance().write(base + "/doctor/" + vc.optString("doctor") + vc.optString("tail") + "/statusCall", 1);
        FirebaseDatabase.getInstance().write(base + "/patient/" + vc.optString("patient") + vc.optString("tail") + "/statusCall", 1);
    }

    /** In the call: the doctor's stream arrives, is shown, the chronometer runs; Ana hangs up. */
    static JSONObject talkAndHangUp(final AppHost host, JSONObject vc, String endId) throws Exception {
        final CallVW callVW = (CallVW) host.top();
        // Waits until the session for this sessionId holds one stream, then adds the doctor's
        // remote stream to it.
        waitFor(host, () -> Session.getStreams(vc.getString("sessionId")).size() == 1, 5000);
        Session.addRemoteStream(vc.getString("sessionId"), "doctor-luis");
        final FrameLayout remote = callVW.findViewById(R.id.call_subscriber_container);
        // The subscriber container must gain the remote view, and the publisher container must
        // hold exactly one view.
        waitFor(host, () -> remote.getChildCount() == 1, 5000);
        assertEquals(1, ((FrameLayout) callVW.findViewById(R.id.call_publisher_container)).getChildCount());
        // Chronometer keeps its running flag in the private field mStarted, so it is read here by
        // reflection.
        assertTrue((Boolean) ReflectionHelpers.getField(callVW.findViewById(R.id.call_cronometro), "mStarted"));
        assertTrue(host.texts().contains("Dr(a) Luis Alberto Martínez"));

        // Hangs up and confirms. The page's endCall answer must follow within 10 s, and the
        // backend must have received POST /videoCall/end.
        host.tap("call_btn_colgar");
        host.button("OK");
        CordovaBridge.Answer end = host.await(endId, 10000);
        assertNotNull(end);
        assertTrue(Backend.get().requests.contains("POST /videoCall/end"));
        return (JSONObject) end.arg();
    }

    @Test
    public void launchCallRingsTheDoctorAndTheAnsweredCallRunsUntilHangUp() throws Exception {
        Backend.start(data());
        AppHost host = new AppHost();
        String endId = start(host);

        JSONObject vc = calling(host);
        // The backend's request log shows the call was created through POST /videoCall/create.
        assertTrue(Backend.get().requests.contains("POST /videoCall/create"));
        assertTrue(host.texts().contains("Dr(a) Luis"));

        // The same steps as answered(), written out in full.
        vc.put("tail", "/" + vc.getString("id"));
        answer(vc, "videoCall");
        waitFor(host, top(host, CallVW.class), 5000);

        JSONObject end = talkAndHangUp(host, vc, endId);
        assertEquals(vc.getString("id"), end.getString("idVideoCall"));
        assertEquals("doctor-luis", end.getString("idDoctor"));
        assertEquals("patient-ana", end.getString("idPatient"));
        // After the patient hangs up, the doctor's record must read statusCall 2. read() gives a
        // Number, so intValue compares it whatever its boxed type.
        assertEquals(2, ((Number) FirebaseDatabase.getInstance().read("videoCall/doctor/doctor-luis/" + vc.getString("id") + "/statusCall")).intValue());
        host.close();
    }
}
