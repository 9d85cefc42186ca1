/*
 * Checks the notification bell. Of the three notifications stored for Ana, two are unread. After
 * login and launchTelemedicine, the badge shows their count. Tapping the badge's parent view
 * answers the callback registered by registerBellNotificationCallback, and MiDoctorActivity is no
 * longer the live top activity.
 */
package co.com.quasato.midoctorlibrary.classes.chat.list;

import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import co.com.quasato.midoctorlibrary.classes.chat.ChatData;
import co.go.talrerex.AppHost;
import co.go.talrerex.CordovaBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BellTest {

    @Test
    public void theBellCountsTheUnreadNotificationsAndATapAnswersThePage() throws Exception {
        JSONObject data = ChatData.data();
        // n1 and n2 have view 0 and n3 has view 1, so the badge counts 2.
        data.getJSONObject("firebase").put("notifications", new JSONObject("{\"patients\":{\"patient-ana\":{"
                + "\"n1\":{\"view\":0},\"n2\":{\"view\":0},\"n3\":{\"view\":1}}}}"));
        Backend.start(data);
        AppHost host = new AppHost();
        host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put("login-ana"), 10000);
        String bell = host.bridge.exec("MiDoctorPLG", "registerBellNotificationCallback", new JSONArray());
        host.call("MiDoctorPLG", "launchTelemedicine", new JSONArray().put(""), 5000);
        TextView badge = (TextView) host.view("mdl_midoctor_badge");
        assertTrue(badge.isShown());
        assertEquals("2", badge.getText().toString());
        // The click is on the badge's parent, the view that handles the tap.
        assertTrue(((View) badge.getParent()).performClick());
        CordovaBridge.Answer answer = host.await(bell, 5000);
        assertNotNull(answer);
        assertTrue(answer.success);
        // kept, so that the page hears the next tap too
        assertTrue(answer.keepCallback);
        // After the tap, the top activity is finishing, destroyed, or no longer MiDoctorActivity.
        assertTrue(host.top().isFinishing() || host.top().isDestroyed() || !(host.top() instanceof co.com.quasato.midoctorlibrary.classes.MiDoctorActivity));
        host.close();
    }
}
