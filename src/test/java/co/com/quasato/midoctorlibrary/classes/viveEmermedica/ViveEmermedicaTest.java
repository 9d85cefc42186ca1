/*
 * Walks a home screen with cards for specialists, paediatric control, alliances, traveller
 * assistance and dentistry, and the screens behind those cards. It runs against the backend data
 * read from stubs/backend/sample.json. launch() starts the backend, logs the patient in and opens
 * the home fragment. The tests then tap cards, pick spinner rows and check texts, started intents
 * and dialogs. Backend answers reach the screen later, so until() and untilPicked() poll with
 * idles and short sleeps, and tapInRow() reads the intent that a row's button started.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import backend.Backend;
import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.MiDoctorActivity;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.benefit.BenefitVW;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors.DoctorsVW;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.ViveEmermedicaHomeVW;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.onboarding.video.VideoVW;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.pediatricControl.PediatricVW;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.travelerAssistance.TravelerVW;
import co.go.talrerex.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViveEmermedicaTest {

    private static JSONObject sample() throws Exception {
        // The file is read again on every call, relative to the working directory the tests run
        // in, so each test gets its own editable copy. It is decoded as UTF-8 because of the
        // accented names.
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/backend/sample.json").toPath()), StandardCharsets.UTF_8));
    }

    private static AppHost launch(JSONObject data) throws Exception {
        Backend.start(data);
        AppHost host = new AppHost();
        assertEquals("true", host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put("login-ana"), 10000).arg());
        // The launch takes no arguments, and the home fragment must be in the main container right
        // after it.
        assertTrue(host.call("MiDoctorPLG", "launchViveEmermedica", new JSONArray(), 5000).success);
        assertTrue(screen(host) instanceof ViveEmermedicaHomeVW);
        return host;
    }

    @Test
    public void homeSpecialistsAlliancesAndTheOnboardingOfEachCard() throws Exception {
        // CALL_PHONE is granted before the flows below, which start phone intents from list rows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        AppHost host = launch(sample());
        assertTrue(host.texts().containsAll(Arrays.asList("Especialistas", "Control pediátrico", "Alianzas", "Asistencia al viajero", "Odontología")));

        // specialists: the onboarding and its video, then city, speciality, the doctors and a call
        host.tap("cardView_vive_emermedica_home_specialist");
        // The specialists card opens its onboarding; waiting for its title shows that it has
        // loaded.
        until(host, "Encuentra un especialista cerca");
        host.tap("image_button_vive_emermedica_video");
        assertTrue(host.top() instanceof VideoVW);
        // The video view must point at the specialists video from the data, and play() must leave
        // it playing.
        ShadowVideoView video = shadowOf((VideoView) host.view("videoViewOnboarding"));
        assertEquals("https://media.example.org/vive/especialistas.mp4", video.getVideoURIString());
        assertTrue(host.play("videoViewOnboarding").isPlaying());
        // Going back from the video returns to the onboarding, whose consult button opens the
        // search.
        host.tap("backButtonOnboarding");
        host.tap("button_vive_emermedica_onboarding_consult");
        // Row 1 of the city list is picked once the list has loaded, and it must read the Bogota
        // label.
        untilPicked(host, "spinner_vive_emermedica_city", 1, "Bogota (Cundinamarca)");
        host.pick("spinner_vive_emermedica_specialist", 2);
        assertEquals("Pediatría", selected(host, "spinner_vive_emermedica_specialist"));
        host.tap("button_vive_emermedica_consult");
        assertTrue(screen(host) instanceof DoctorsVW);
        // The doctors screen shows a result count, here two doctors for that city and speciality.
        until(host, "2 resultados encontrados");
        assertTrue(host.texts().containsAll(Arrays.asList("Dr(a). Carolina Ruiz", "Dr(a). Jorge Pardo")));
        // Row 0's call button must start an intent whose data is the doctor's tel: URI from the
        // data.
        assertEquals("tel:3001234567", tapInRow(host, "recycler_doctor_vive_emermedica", 0, R.id.ImageButton_call_doctor_vive_emermedica).getDataString());
        // Two back presses return to the home screen before the next card is tapped.
        host.back();
        host.back();

        // alliances: city, category, benefit, then the alliances with dial and web
        host.tap("cardView_vive_emermedica_home_alliance");
        until(host, "Descuentos para ti");
        // The alliances onboarding is closed with its close icon instead of a consult button.
        host.tap("imageView_vive_emermedica_close");
        // Each of the three lists comes from the backend, so each is waited for before its row is
        // picked.
        untilPicked(host, "spinner_vive_emermedica_alliance_city", 1, "Bogota (Cundinamarca)");
        untilPicked(host, "spinner_vive_emermedica_alliance_categories", 1, "Salud");
        untilPicked(host, "spinner_vive_emermedica_alliance_benefit", 1, "Opticas");
        host.tap("button_vive_emermedica_consult");
        assertTrue(screen(host) instanceof BenefitVW);
        // One match, so the count text is singular.
        until(host, "1 resultado encontrado");
        assertTrue(host.texts().contains("Óptica Visión"));
        assertEquals("tel:6015551234", tapInRow(host, "recycler_benefit_vive_emermedica", 0, R.id.ImageButton_call_benefit_vive_emermedica).getDataString());
        // The web button's intent carries the alliance's site as its data.
        assertEquals("https://optica.example.org", tapInRow(host, "recycler_benefit_vive_emermedica", 0, R.id.ImageButton_web_benefit_vive_emermedica).getDataString());
        host.back();
        host.back();

        // pediatric control: its screen shows the onboarding, whose button leads back home; the
        // traveler's calls its number
        host.tap("cardView_vive_emermedica_home_control_pediatric");
        // The paediatric card opens its own screen straight away, with the onboarding over it. The
        // consult button there leads back home rather than to a search.
        assertTrue(screen(host) instanceof PediatricVW);
        until(host, "El crecimiento de tus hijos");
        host.tap("button_vive_emermedica_onboarding_consult");
        assertTrue(screen(host) instanceof ViveEmermedicaHomeVW);
        host.tap("cardView_vive_emermedica_home_travel");
        until(host, "Viaja tranquilo");
        // Clicked on the view directly; the intent it started is then read from the top activity's
        // shadow.
        host.view("button_vive_emermedica_onboarding_consult").performClick();
        Intent dial = shadowOf(host.top()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:6013077000", dial.getDataString());
        // a turn while it shows: the onboarding made again has no card and closes, its screen stays
        host.rotate();
        assertTrue(screen(host) instanceof TravelerVW);
        assertFalse(host.texts().contains("Viaja tranquilo"));
        host.close();
    }

    @Test
    public void noAlliancesSaySoAndTheDoctorsScreenQueriesTheSpecialityShown() throws Exception {
        // Medellin's specialities come CAR, PED, DER from the server and are shown sorted
        JSONObject data = sample();
        // Moves the second doctor in the data to city code 05001, so the city spinner on the
        // doctors screen changes who is listed.
        data.getJSONObject("vive").getJSONArray("doctors").getJSONObject(1).put("city", "05001");
        AppHost host = launch(data);
        host.tap("cardView_vive_emermedica_home_specialist");
        until(host, "Encuentra un especialista cerca");
        host.tap("button_vive_emermedica_onboarding_consult");
        untilPicked(host, "spinner_vive_emermedica_city", 1, "Bogota (Cundinamarca)");
        host.pick("spinner_vive_emermedica_specialist", 1);
        host.tap("button_vive_emermedica_consult");
        until(host, "Dr(a). Carolina Ruiz");
        // Switching the doctors screen's city to row 1 lists the doctor who was moved.
        host.pick("spinner_vive_emermedica_doctor_city", 1);
        until(host, "Dr(a). Jorge Pardo");
        // The label is asserted rather than the row number alone, because the rows follow the
        // sorted order. The doctors then listed must belong to the speciality shown.
        host.pick("spinner_vive_emermedica_doctor_specialist", 1);
        assertEquals("Dermatología", selected(host, "spinner_vive_emermedica_doctor_specialist"));
        until(host, "Dr(a). Marta Restrepo");
        host.close();

        // no alliances: the screen says so
        data = sample();
        // With an empty alliances array the alliances screen gets none, and it must report this in
        // a dialog showing this string.
        data.getJSONObject("vive").put("alliances", new JSONArray());
        host = launch(data);
        host.tap("cardView_vive_emermedica_home_alliance");
        String message = host.top().getString(R.string.mdl_vive_alliance_error_get_alliances);
        boolean shown = false;
        // Up to 500 rounds of 20 ms. Every shown dialog is checked in each round, since the
        // onboarding dialog may be showing as well.
        for (int i = 0; i < 500 && !shown; i++) {
            Thread.sleep(20);
            host.idle();
            // the onboarding dialog may be on top of it
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // getShownDialogs also keeps dialogs that were dismissed, hence the isShowing
                // check. Dialogs without the standard message view are skipped, and contentEquals
                // compares their CharSequence text with the string.
                shown |= d.isShowing() && d.findViewById(android.R.id.message) != null
                        && message.contentEquals(((TextView) d.findViewById(android.R.id.message)).getText());
            }
        }
        assertTrue(shown);
        host.close();
    }

    private static Fragment screen(AppHost host) {
        // Same lookup as ChatData.screen: the fragment in the main container of the top
        // MiDoctorActivity.
        return ((MiDoctorActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.mdl_main_container);
    }

    private static String selected(AppHost host, String spinner) {
        // String.valueOf turns a missing selection into "null" instead of throwing, so polling can
        // start before the list exists.
        return String.valueOf(((android.widget.Spinner) host.view(spinner)).getSelectedItem());
    }

    /** Waits for the backend's answer to reach the screen. */
    private static void until(AppHost host, String text) throws Exception {
        // At most 500 checks 20 ms apart, about 10 s of sleep. The loop stops early once the text
        // shows.
        for (int i = 0; i < 500 && !host.texts().contains(text); i++) {
            Thread.sleep(20);
            host.idle();
        }
        // The failure message lists what the screen did show.
        assertTrue(text + " in " + host.texts(), host.texts().contains(text));
    }

    /** Picks the row once the backend's list has reached the spinner (a later answer may replace it). */
    private static void untilPicked(AppHost host, String spinner, int row, String text) throws Exception {
        // Loops until the spinner's selected item reads the text, for up to 500 rounds.
        for (int i = 0; i < 500 && !text.equals(selected(host, spinner)); i++) {
            // Picks only once the spinner holds more than row items; with row 1, a list of one
            // item is skipped. The pick is repeated every round because a later backend answer can
            // replace the list and its selection.
            if (((android.widget.Spinner) host.view(spinner)).getCount() > row) host.pick(spinner, row);
            Thread.sleep(20);
            host.idle();
        }
        assertEquals(text, selected(host, spinner));
    }

    /** Taps a button of a list row and answers the intent it started. */
    private static Intent tapInRow(AppHost host, String list, int row, int button) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, which would
        // throw on the next line.
        RecyclerView.ViewHolder holder = ((RecyclerView) host.view(list)).findViewHolderForAdapterPosition(row);
        View b = holder.itemView.findViewById(button);
        // performClick is true only when a click listener ran.
        assertTrue(b.performClick());
        // getNextStartedActivity takes the oldest started intent off the shadow's queue, so each
        // tap reads its own intent. Null means the button started none.
        Intent intent = shadowOf(host.top()).getNextStartedActivity();
        assertFalse(intent == null);
        return intent;
    }
}
