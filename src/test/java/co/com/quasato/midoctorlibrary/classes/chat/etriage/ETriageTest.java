/*
 * Runs the e-triage flow against the stub backend. It logs Ana in, registers the queue callback,
 * and launches e-triage. The tests pick a beneficiary and answer the chatbot's date, e-mail and
 * option steps. The first test expects the video-call answer on the queue callback. The second
 * changes the backend's beneficiary record while the list is on screen and expects the creation to
 * fail before any chatbot route is called. The backend's recorded requests show which routes were
 * hit.
 */
package co.com.quasato.midoctorlibrary.classes.chat.etriage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import backend.Backend;
import co.go.talrerex.AppHost;
import co.go.talrerex.CordovaBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** registerQueueCallback + launchEtriage: beneficiary, chatbot (date, typed answer, options), the queue callback. */
@RunWith(RobolectricTestRunner.class)
public class ETriageTest {

    /**
     * The condition is checked before each idle and 20 ms sleep, with a 15 s wall-clock limit; on
     * failure it reports the screen's texts.
     */
    static void until(AppHost host, BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; screen: " + host.texts());
            host.idle();
        }
    }

    @Test
    public void theChatbotEndsInAVideoCallOnTheQueueCallback() throws Exception {
        Backend b = Backend.start(new File("stubs/backend/sample.json"));
        AppHost host = new AppHost();
        assertEquals("true", host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put("login-ana"), 10000).arg().toString());
        // The queue callback is registered before launch, so the final answer of the flow has
        // somewhere to go.
        String queue = host.bridge.exec("MiDoctorPLG", "registerQueueCallback", new JSONArray());
        assertTrue(host.call("MiDoctorPLG", "launchEtriage", new JSONArray(), 5000).success);
        until(host, () -> host.texts().contains("Sofía Gómez"));

        host.pick("recycler_etriage_benefic_list", 0);
        host.tap("mdl_etriage_botton_list");
        // the insurer asks to update her data: the date picker first, then a typed e-mail
        until(host, () -> host.texts().contains("OK"));
        // OK on the date picker accepts its preset date and moves on to the typed e-mail step.
        host.button("OK");
        host.tap("etriage_btn_send");
        until(host, () -> host.texts().contains("Gracias. ¿A qué correo enviamos el resumen de la atención?"));
        host.type("etriage_input_text", "ana.gomez@example.com");
        host.tap("etriage_btn_send");
        until(host, () -> host.texts().contains("Tiene fiebre"));
        host.press("Tiene fiebre");
        until(host, () -> host.texts().contains("Iniciar videollamada"));
        // The summary joins the chosen beneficiary and the typed address.
        assertTrue(host.texts().contains("Un médico atenderá a Sofía Gómez por videollamada. Enviaremos el resumen a ana.gomez@example.com."));
        host.press("Iniciar videollamada");

        // The answer names a video call and carries the contract C-55120 of the chosen
        // beneficiary. After it, MainActivity is back on top.
        CordovaBridge.Answer result = host.await(queue, 5000);
        JSONObject json = (JSONObject) result.arg();
        assertEquals("video", json.getString("type"));
        assertEquals("C-55120", json.getJSONObject("dataBeneficiary").getString("NUM_CONT"));
        assertTrue(b.requests.contains("POST /chatbot/session"));
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
        host.close();
    }

    @Test
    public void aFailedCreationOpensNoChatbot() throws Exception {
        Backend b = Backend.start(new File("stubs/backend/sample.json"));
        AppHost host = new AppHost();
        host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put("login-ana"), 10000);
        host.call("MiDoctorPLG", "launchEtriage", new JSONArray(), 5000);
        until(host, () -> host.texts().contains("Sofía Gómez"));
        // the insurer's record changed since the search: the backend refuses the creation
        b.data.getJSONArray("beneficiaries").getJSONObject(0).getJSONObject("completeData").put("NUM_CONT", "C-99999");

        host.pick("recycler_etriage_benefic_list", 0);
        host.tap("mdl_etriage_botton_list");
        // ShadowToast.getLatestToast stays null until a toast is shown, so the wait covers both
        // the request and the error toast.
        until(host, () -> b.requests.contains("POST /emermedica/createFamilyPatient") && ShadowToast.getLatestToast() != null);
        assertEquals("Ocurrió un error. Intenta de nuevo más tarde.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.texts().contains("Selecciona un beneficiario"));
        // Searches the whole request list for any chatbot route.
        assertFalse(b.requests.toString().contains("/chatbot/"));
        host.close();
    }
}
