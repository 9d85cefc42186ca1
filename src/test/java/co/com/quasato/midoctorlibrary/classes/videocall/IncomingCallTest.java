/*
 * Exercises the patient's side of a call that arrives as a push, and in one case the doctor's
 * side. Each scenario starts the backend from callData(), which adds to LaunchCallTest.data() one
 * call stored both in the backend and as Firebase records under the patient and the doctor. push()
 * hands an FCM bundle to Backend.push, and ring() waits for IncomingCallVW. After that the call
 * moves forward only when the test writes statusCall into a Firebase record. Its end is read from
 * the endCall callback that is registered before the ringing.
 */
package co.com.quasato.midoctorlibrary.classes.videocall;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import co.com.quasato.midoctorlibrary.classes.chat.medicalnote.MedicalNoteVW;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.call.CallPT;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.call.CallVW;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.managers.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.incomingcall.IncomingCallVW;
import co.go.talrerex.AppHost;
import co.go.talrerex.CordovaBridge;

import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.data;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.start;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.top;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The doctor calls Ana: the push rings through Telecom and CallConnectionService on IncomingCallVW. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * One id ties together the backend entry, both Firebase records and the push's idVideoCall, so
     * every path and assertion below is built from it.
     */
    static final String ID = "vc-luis-ana";

    /** The call the doctor's app created, as the backend keeps it, and its records in Firebase. */
    static JSONObject callData() throws Exception {
        // The backend entry names the doctor as caller, so by default the patient's app is the one
        // being rung. Its sessionId and token match the Firebase record.
        JSONObject data = data();
        data.put("videoCalls", new JSONObject().put(ID, new JSONObject().put("patient", "patient-ana").put("doctor", "doctor-luis")
                .put("caller", "doctor-luis").put("BA", "").put("category", "").put("sessionId", "1_MXsession").put("token", "T1==tok")));
        // All statuses start at 0. The tests then write statusCall 1 when the call is answered, 2
        // when the other side hangs up and 4 when the doctor gives up. After a rejection they
        // expect 3 on the doctor's record.
        JSONObject record = new JSONObject().put("sessionId", "1_MXsession").put("token", "T1==tok").put("status", 0).put("statusCall", 0)
                .put("networkStatusDoctor", 0).put("networkStatusPatient", 0);
        // The same record is placed at videoCall/patient/{patient}/{ID} and at
        // videoCall/doctor/{doctor}/{ID}, the two paths the tests write to.
        data.getJSONObject("firebase").put("videoCall", new JSONObject()
                .put("patient", new JSONObject().put("patient-ana", new JSONObject().put(ID, record)))
                .put("doctor", new JSONObject().put("doctor-luis", new JSONObject().put(ID, record))));
        return data;
    }

    /** FCM delivers the doctor's push; the phone's Telecom lets the self-managed call ring. */
    static void ring(AppHost host) throws Exception {
        ring(host, "doctor-luis", "Luis Alberto");
        // contains on the list needs an exact item, so the ringing screen must show the doctor's
        // title and first name as one text.
        assertTrue(host.texts().toString(), host.texts().contains("Dr(a) Luis"));
    }

    static void ring(AppHost host, String sender, String name) throws Exception {
        push(host, sender, name);
        // Waits until IncomingCallVW is the top activity and fails after 5 s.
        waitFor(host, top(host, IncomingCallVW.class), 5000);
    }

    static void push(AppHost host, String sender, String name) throws Exception {
        // Builds the FCM data as Backend.push takes it. It holds notificationType "1", the current
        // time in milliseconds as the sending time, the sender's user id, and additionalData as a
        // JSON string with the caller's name and the call ID. JSONObject quotes the name, so a
        // name with an apostrophe arrives intact.
        Bundle push = new Bundle();
        push.putString("notificationType", "1");
        push.putString("google.sent_time", String.valueOf(System.currentTimeMillis()));
        push.putString("idSender", sender);
        push.putString("additionalData", new JSONObject().put("name", name).put("idVideoCall", ID).toString());
        Backend.push(RuntimeEnvironment.getApplication(), push);
        // Lets the main looper run what the push posted before the caller looks at the screen.
        host.idle();
    }

    /** The user has left the app: the doctor's push rings as the call notification. Gives it. */
    static Notification ringsInTheBackground(AppHost host) throws Exception {
        // home() puts the app in the background first, so the push has to appear as a
        // notification.
        host.home();
        push(host, "doctor-luis", "Luis Alberto");
        // Gives the first active notification; if none is active, the array index throws.
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications()[0].getNotification();
    }

    /** The call record (videoCall/{side}/{uid}/ID) is answered, CallVW shows the call, then the other side hangs up. */
    static void connectAndHangUp(AppHost host, String record) throws Exception {
        // The call is answered first, and the hang-up is written only once CallVW is on top. That
        // way the hang-up reaches a running call rather than the ringing screen.
        FirebaseDatabase.getInstance().write(record + "/statusCall", 1);
        waitFor(host, top(host, CallVW.class), 5000);
        FirebaseDatabase.getInstance().write(record + "/statusCall", 2);
    }

    @Test
    public void answeringOpensTheCall() throws Exception {
        Backend.start(callData());
        AppHost host = new AppHost();
        // start() logs the patient in and registers the endCall callback; its id is not needed in
        // this test.
        start(host);
        // a name with an apostrophe rings too
        ring(host, "doctor-luis", "Luis O'Neil");
        assertTrue(host.texts().contains("Dr(a) Luis"));
        // Answers on the ringing screen. The call is only shown after the doctor's side writes
        // statusCall 1 in connectAndHangUp.
        host.tap("incoming_btn_contestar");
        host.idle();
        // the doctor hangs up
        connectAndHangUp(host, "videoCall/patient/patient-ana/" + ID);
        // getEnLlamada turning false signals that the call ended after the 2 was written.
        waitFor(host, () -> !CallPT.getEnLlamada(), 5000);
        host.close();
    }

    /** Luis, the doctor, answers Ana's call; when she hangs up, his medical note on the call opens. */
    @Test
    public void theDoctorWritesTheMedicalNoteAfterTheCall() throws Exception {
        JSONObject data = callData();
        // Making the patient the caller swaps the roles, so the doctor's app is the one that
        // rings.
        data.getJSONObject("videoCalls").getJSONObject(ID).put("caller", "patient-ana");
        Backend.start(data);
        AppHost host = new AppHost();
        // Granted here by hand because start() would log in the patient; the call screens need the
        // same three permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        assertEquals("true", host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put("login-luis"), 10000).arg());
        // Registers the endCall callback before the ringing, so its later answer can be awaited by
        // id.
        String endId = host.bridge.exec("MiDoctorPLG", "endCall", new JSONArray());
        ring(host, "patient-ana", "Ana Gómez");
        host.tap("incoming_btn_contestar");
        host.idle();
        connectAndHangUp(host, "videoCall/doctor/doctor-luis/" + ID);
        // The endCall answer names the patient the doctor talked to, and the medical note screen
        // must then open within 5 s.
        assertEquals("patient-ana", ((JSONObject) host.await(endId, 10000).arg()).getString("idPatient"));
        waitFor(host, () -> CallResultTest.shows(host, MedicalNoteVW.class), 5000);
        host.close();
    }

    /** With the app in the background the call rings as a notification, until the doctor gives up. */
    @Test
    public void inTheBackgroundTheDoctorGivingUpEndsTheRinging() throws Exception {
        Backend.start(callData());
        AppHost host = new AppHost();
        String endId = start(host);
        // The ringing notification must use the call category.
        assertEquals(Notification.CATEGORY_CALL, ringsInTheBackground(host).category);
        // A statusCall of 4 on the patient's record is the doctor giving up. The ringing ends and
        // endCall answers with both user ids.
        FirebaseDatabase.getInstance().write("videoCall/patient/patient-ana/" + ID + "/statusCall", 4);
        CordovaBridge.Answer end = host.await(endId, 10000);
        assertNotNull(end);
        assertEquals("patient-ana", ((JSONObject) end.arg()).getString("idPatient"));
        assertEquals("doctor-luis", ((JSONObject) end.arg()).getString("idDoctor"));
        host.close();
    }

    /** Answered from the ringing notification, the call opens once the doctor's side connects. */
    @Test
    public void inTheBackgroundTheNotificationAnswersTheCall() throws Exception {
        Backend.start(callData());
        AppHost host = new AppHost();
        start(host);
        ringsInTheBackground(host);
        // Taps the "Contestar" action of notification 0, which should bring IncomingCallVW to the
        // top.
        host.notification(0, "Contestar");
        waitFor(host, top(host, IncomingCallVW.class), 5000);
        // already answered: only hang-up is left while the doctor's side connects
        assertEquals(android.view.View.GONE, host.view("incoming_cont_contestar").getVisibility());
        connectAndHangUp(host, "videoCall/patient/patient-ana/" + ID);
        waitFor(host, () -> !CallPT.getEnLlamada(), 5000);
        host.close();
    }

    @Test
    public void rejectingCallsNoAnswer() throws Exception {
        Backend.start(callData());
        AppHost host = new AppHost();
        String endId = start(host);
        ring(host);
        // Hangs up on the ringing screen, then confirms with the dialog's OK.
        host.tap("incoming_btn_colgar");
        host.button("OK");
        CordovaBridge.Answer end = host.await(endId, 10000);
        assertNotNull(end);
        JSONObject json = (JSONObject) end.arg();
        assertEquals(ID, json.getString("idVideoCall"));
        // 2 in callEndByPatient marks a rejection; the 45-second timeout below gives 4 instead.
        assertEquals(2, json.getInt("callEndByPatient"));
        // the answer goes out while /videoCall/noAnswer is still on its way
        waitFor(host, () -> ((Number) FirebaseDatabase.getInstance().read("videoCall/doctor/doctor-luis/" + ID + "/statusCall")).intValue() == 3, 5000);
        // Checked only after the doctor's record reached 3, so the noAnswer request has had time
        // to be logged.
        assertTrue(Backend.get().requests.contains("POST /videoCall/noAnswer"));
        host.close();
    }

    /** Under an agreement, a call that the doctor's side already took answers the patient's claim once, with false. */
    @Test
    public void aTakenCallAnswersTheClaimOnce() throws Exception {
        Backend.start(callData());
        AppHost host = new AppHost();
        // Before the manager exists, marks that the doctor's side already took the call under
        // agreement AG-PED. It writes splashInPatient 1 at
        // videoCallBusinessAgreements/doctor/{doctor}/{agreement}/{ID}.
        FirebaseDatabase.getInstance().write("videoCallBusinessAgreements/doctor/doctor-luis/AG-PED/" + ID + "/splashInPatient", 1);
        Bundle args = new Bundle();
        args.putString("CONVENIO_ID", "AG-PED");
        args.putString("FIREBASE_USERID", "patient-ana");
        args.putString("USER_REMOTE_ID", "doctor-luis");
        args.putString("VIDEOLLAMADA_ID", ID);
        List<Boolean> answers = new ArrayList<>();
        // The args carry the agreement, the patient as the local user, the doctor as the remote
        // user and the call id. setSplashPatient adds each answer it gives to the list.
        new FirebaseManager(args, host.top()).setSplashPatient(answers::add);
        host.idle();
        // Exactly one false is expected: a second callback would make the list longer and fail the
        // equality.
        assertEquals(Collections.singletonList(false), answers);
        host.close();
    }

    @Test
    public void fortyFiveSecondsWithoutAnswerGiveTheNoAnswerJson() throws Exception {
        Backend.start(callData());
        AppHost host = new AppHost();
        String endId = start(host);
        ring(host);
        // Advances the main looper's clock by 45 s without any real waiting, so the timeout for an
        // unanswered call fires at once.
        shadowOf(Looper.getMainLooper()).idleFor(45, TimeUnit.SECONDS);
        CordovaBridge.Answer end = host.await(endId, 10000);
        assertNotNull(end);
        // 4 marks the end by timeout.
        assertEquals(4, ((JSONObject) end.arg()).getInt("callEndByPatient"));
        host.close();
    }
}
