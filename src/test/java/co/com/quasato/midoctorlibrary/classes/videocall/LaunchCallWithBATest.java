/*
 * Runs the agreement variant of the outgoing call. launchCallWithBA takes one JSON argument with
 * the doctor, agreement, category, queue, attention and case, and the test checks that the
 * backend's call carries them. Its Firebase records sit one level deeper, under
 * videoCallBusinessAgreements, side, user, agreement id and call id. That is why the tail puts the
 * agreement id ahead of the call id before answer is called. The end JSON returns the agreement,
 * category and queue as idAgreement, idCategory and idQueue.
 */
package co.com.quasato.midoctorlibrary.classes.videocall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.call.CallVW;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.calling.CallingVW;
import co.go.talrerex.AppHost;

import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.answer;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.data;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.lastCall;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.start;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.talkAndHangUp;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.top;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchCallWithBATest {

    @Test
    public void launchCallWithBACreatesTheAgreementsCallAndEndsWithItsJson() throws Exception {
        Backend.start(data());
        AppHost host = new AppHost();
        String endId = start(host);

        // Every value is a string; category "7" comes back as a string both in the stored call and
        // in the end JSON.
        JSONObject args = new JSONObject().put("remoteUserId", "doctor-luis").put("BA", "ba-sura").put("category", "7")
                .put("idQueue", "q-12").put("idAttention", "at-3").put("idCase", "case-9");
        assertTrue(host.call("MiDoctorPLG", "launchCallWithBA", new JSONArray().put(args), 10000).success);
        waitFor(host, top(host, CallingVW.class), 10000);
        assertTrue(host.texts().contains("Dr(a) Luis"));

        // the call was created for the agreement, with the queue and the case
        JSONObject vc = lastCall();
        assertEquals("ba-sura", vc.getString("BA"));
        assertEquals("7", vc.getString("category"));
        assertEquals("q-12", vc.getString("idQueue"));
        assertEquals("case-9", vc.getString("idCase"));
        // The agreement id sits between the user id and the call id in both records' paths.
        vc.put("tail", "/ba-sura/" + vc.getString("id"));
        answer(vc, "videoCallBusinessAgreements");
        waitFor(host, top(host, CallVW.class), 5000);

        // The same hang-up flow as the plain call; only the end JSON's extra fields differ.
        JSONObject end = talkAndHangUp(host, vc, endId);
        assertEquals(vc.getString("id"), end.getString("idVideoCall"));
        assertEquals("ba-sura", end.getString("idAgreement"));
        assertEquals("7", end.getString("idCategory"));
        assertEquals("q-12", end.getString("idQueue"));
        host.close();
    }
}
