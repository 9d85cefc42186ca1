/*
 * Opens a chat as Luis, whom the data relates to Ana, and taps the health-data button.
 * HealthDataVW then shows her height and allergy, fetched by a path that includes the role
 * resource. Marta has no relation to Ana, so the same tap gives her only the no-permission toast.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.ChatData;
import co.go.talrerex.AppHost;

import static co.com.quasato.midoctorlibrary.classes.chat.ChatData.screen;
import static co.com.quasato.midoctorlibrary.classes.chat.ChatData.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HealthDataTest {

    @Test
    public void herDoctorSeesThePatientsClinicalHistoryAnotherDoctorDoesNot() throws Exception {
        // The launch arguments are the patient's id and an empty string.
        AppHost host = ChatData.open(ChatData.data(), "login-luis", new JSONArray().put("patient-ana").put(""));
        assertTrue(shows(host, "Buenos días, doctor"));
        host.tap("mdl_chat_mainchat_btn_healthdata");
        assertTrue(screen(host) instanceof HealthDataVW);
        assertTrue(host.texts().toString(), shows(host, "1.65") && host.texts().toString().contains("Penicilina"));
        // The role part of the path comes from a string resource, so the check follows the
        // resource's value.
        assertTrue(Backend.get().requests.contains("GET /healthClinic/clinicalHistory/"
                + host.top().getString(R.string.mdl_nameRolUsuario) + "/patient-ana"));
        host.close();

        // open starts a new backend from fresh data for the second user.
        host = ChatData.open(ChatData.data(), "login-marta", new JSONArray().put("patient-ana").put(""));
        host.tap("mdl_chat_mainchat_btn_healthdata");
        assertEquals(host.top().getString(R.string.mdl_chat_mainchat_no_permissions_clinic_history), ShadowToast.getTextOfLatestToast());
        host.close();
    }
}
