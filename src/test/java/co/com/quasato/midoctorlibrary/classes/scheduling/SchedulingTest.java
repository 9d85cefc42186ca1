/*
 * Exercises booking and rescheduling through the scheduling plugin against a Backend started from
 * sample data, checking both the screens and what is recorded. openForm brings a logged-in host
 * through the launch dialogs to the booking form, and each step waits with until, a deadline poll;
 * the tests then read outcomes from the backend's appointments section, from the slot quantity in
 * the Realtime Database and from the ViewPager step showing. The last test checks that the form's
 * validation stops before any cost request.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling;

import android.support.v4.view.ViewPager;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.BooleanSupplier;

import backend.Backend;
import co.go.talrerex.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** launchPediatricControl (booking), launchRescheduling, and the booking form's checks. */
@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {

    private static void until(AppHost host, BooleanSupplier done) throws Exception {
        // Checks the condition before each idle, sleeps 20 ms between checks and gives up 15 s
        // after entry; the error carries the current screen texts, so a timeout shows where the
        // flow stopped.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; screen: " + host.texts());
            host.idle();
        }
    }

    /** Logged in, pediatric control launched, the child chosen and the agreement's message accepted: the form. */
    private static AppHost openForm() throws Exception {
        AppHost host = new AppHost();
        host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put("login-ana"), 10000);
        assertTrue(host.call("MiDoctorPLG", "launchPediatricControl", new JSONArray(), 5000).success);
        until(host, () -> host.texts().contains("Agenda la cita de tus hijos"));
        host.tap("button_vive_emermedica_onboarding_consult");
        until(host, () -> host.texts().contains("Sofía Gómez"));
        // The first beneficiary is taken; the wait above ensures the child's entry has loaded.
        host.pick("recycler_etriage_benefic_list", 0);
        host.tap("mdl_etriage_botton_list");
        until(host, () -> host.texts().contains("Ten a mano el carné de vacunas del menor."));
        host.press("Continuar");
        // Both must hold: the scheduling activity is on top and a label from the form's first page
        // is shown.
        until(host, () -> host.top() instanceof SchedulingControllerVW && host.texts().contains("Registro civil"));
        return host;
    }

    private static int page(AppHost host) {
        return ((ViewPager) host.view("view_pager_scheduling")).getCurrentItem();
    }

    private static Object places(Backend b, String appointment) throws Exception {
        // The appointment's slot field is a database path; its quantity child holds the count the
        // tests compare.
        return FirebaseDatabase.getInstance().read(b.section("appointments").getJSONObject(appointment).getString("slot") + "/quantity");
    }

    @Test
    public void pediatricControlBooksTheChosenHourWithTheAgreementsMessage() throws Exception {
        Backend b = Backend.start(new File("stubs/backend/sample.json"));
        AppHost host = openForm();
        // Choosing index 1 of the type spinner must make the city appear.
        host.pick("spinner_schedule_type_form", 1);
        assertTrue(host.texts().contains("Bogotá"));
        host.press("Acepto el consentimiento informado");
        host.tap("container_continue");
        // The cost dialog is waited for and dismissed before hours load; its 25.000 in Spanish
        // thousands notation matches the 25000 stored as cost below.
        until(host, () -> host.texts().contains("El valor de la consulta es $25.000. Se cobrará al confirmar la cita."));
        host.button("OK");
        until(host, () -> host.texts().contains("08:00 a 08:30"));
        // Index 1 in the date list is the second hour offered, the one the booking stores.
        host.pick("recycler_view_dates", 1);
        host.tap("container_continue");
        host.type("edit_text_reason", "Control de los 4 años");
        host.tap("container_continue");
        host.press("Aceptar");
        // Waits for the backend to record apt-2 in its appointments section, the id this booking
        // is expected to get.
        until(host, () -> b.data.optJSONObject("appointments").has("apt-2"));
        JSONObject booked = b.section("appointments").getJSONObject("apt-2");
        assertEquals("fam-1012345678", booked.getString("idPatient"));
        assertEquals("Control de los 4 años", booked.getString("reason"));
        assertEquals(25000, booked.getLong("cost"));
        assertEquals(1L, places(b, "apt-2"));
        // the message of the speciality, past another speciality's
        until(host, () -> page(host) == 3);
        host.tap("container_continue");
        until(host, () -> host.texts().contains("Lleva el carné de vacunas y la última talla y peso del menor."));
        host.press("Aceptar");
        // The flow ends back on the host's MainActivity, matched by its simple class name.
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
        host.close();
    }

    @Test
    public void reschedulingMovesTheAppointment() throws Exception {
        Backend b = Backend.start(new File("stubs/backend/sample.json"));
        AppHost host = new AppHost();
        host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put("login-ana"), 10000);
        // The arguments describe the existing appointment apt-100: agreement, category, patient,
        // city, modality, address, specialities and its scheduled time as milliseconds in a
        // string.
        JSONObject args = new JSONObject().put("idAppointment", "apt-100").put("idAgreement", "AG-PED").put("idCategory", "CAT-PED")
                .put("idPatient", "fam-1012345678").put("city", new JSONObject().put("CODE", "BOG").put("NAME", "Bogotá"))
                .put("typeScheduling", "1").put("address", "Calle 10 # 5-20")
                .put("speciality", new JSONArray().put(new JSONObject().put("name", "Control pediátrico").put("code", "PED01")))
                .put("dateScheduled", "1765890000000");
        assertTrue(host.call("MiDoctorPLG", "launchRescheduling", new JSONArray().put(args), 5000).success);
        // 14:00 to 14:30 is waited for first; image_view_next then moves the list on to where
        // 09:00 to 09:30 is offered.
        until(host, () -> host.texts().contains("14:00 a 14:30"));
        host.tap("image_view_next");
        until(host, () -> host.texts().contains("09:00 a 09:30"));
        host.pick("recycler_view_dates", 1);
        host.tap("container_continue");
        assertTrue(host.texts().contains("Sofía Gómez"));
        host.type("edit_text_reason", "Viajamos esa semana");
        host.tap("container_continue");
        // optString returns an empty string rather than throwing while the status is unchanged, so
        // the poll ends only once it reads rescheduled.
        until(host, () -> "rescheduled".equals(b.data.optJSONObject("appointments").optJSONObject("apt-100").optString("status")));
        JSONObject moved = b.section("appointments").getJSONObject("apt-100");
        // SimpleDateFormat uses the JVM's default zone, so 09:00 holds only when startEvent was
        // stored for the chosen hour in that same zone.
        assertEquals("09:00", new java.text.SimpleDateFormat("HH:mm").format(moved.getLong("startEvent")));
        // places reads the slot now stored on apt-100; its quantity must be 0.
        assertEquals(0L, places(b, "apt-100"));
        // Rescheduling reaches its confirmation on page 2, where the booking above reached page 3.
        until(host, () -> page(host) == 2);
        host.tap("container_continue");
        until(host, () -> host.texts().contains("Control agendado"));
        host.press("Aceptar");
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
        host.close();
    }

    @Test
    public void anEmptyFieldShowsItsMessageAndSendsNothing() throws Exception {
        Backend b = Backend.start(new File("stubs/backend/sample.json"));
        AppHost host = openForm();
        // Continuing with nothing chosen stops at the first missing field, the schedule type.
        host.tap("container_continue");
        assertTrue(host.texts().contains("Selecciona el tipo de cita."));
        host.button("OK");
        // With a type chosen but consent not accepted, the consent check stops the form next.
        host.pick("spinner_schedule_type_form", 2);
        host.tap("container_continue");
        assertTrue(host.texts().contains("Debes aceptar el consentimiento informado para continuar."));
        host.button("OK");
        // No calculateServiceCost request appears, so neither failed check reached the cost step
        // that the booking test passes through.
        assertFalse(b.requests.toString().contains("calculateServiceCost"));
        host.close();
    }
}
