/*
 * Walks the education section for one patient group: launching it lists the group's content, the
 * video item plays in a VideoView, the PDF item downloads and opens, and each viewing is confirmed
 * by a node appearing under education/viewContent for the patient and item. A second host then
 * checks the two other outcomes: a group without content shows its message, and an empty group id
 * fails with an error.
 */
package co.com.quasato.midoctorlibrary.classes.education;

import android.widget.VideoView;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import backend.Backend;
import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.education.list.EducationVW;
import co.com.quasato.midoctorlibrary.classes.education.video.VideoVW;
import co.go.talrerex.AppHost;
import co.go.talrerex.CordovaBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EducationTest {

    @Test
    public void aGroupListsItsContentPlaysAVideoOpensAPdfAndCountsTheViews() throws Exception {
        Backend b = Backend.start(new File("stubs/backend/sample.json"));
        AppHost host = new AppHost();
        // loginWithToken answers with the string true on success.
        assertEquals("true", host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put("login-ana"), 10000).arg());

        assertTrue(host.call("MiDoctorPLG", "launchEducation", new JSONArray().put("salud-ana"), 5000).success);
        assertTrue(host.top() instanceof EducationVW);
        assertTrue(host.texts().containsAll(Arrays.asList("Nutrición", "Alimentación saludable", "Actividad física", "Guía para caminar")));

        // the video plays on the phone (no Cast device), and its view is counted
        host.press("Alimentación saludable");
        assertTrue(host.top() instanceof VideoVW);
        VideoView video = host.top().findViewById(R.id.videoView); // under the loading dialog
        assertEquals("https://media.example.org/educacion/alimentacion.mp4", shadowOf(video).getVideoURIString());
        assertTrue(host.play("videoView").isPlaying());
        assertFalse(host.texts().contains(host.top().getString(R.string.mdl_education_video_loading_video)));
        waitFor("education/viewContent/patient-ana/video-alimentacion");
        host.tap("backButton");
        assertTrue(host.top() instanceof EducationVW);

        // the PDF is downloaded (made by the backend from the data) and opens
        host.press("Guía para caminar");
        assertTrue(host.texts().contains(host.top().getString(R.string.mdl_education_see_it_again)));
        host.downloads();
        // The viewer shows the file name with 1/2 on the line below it.
        assertTrue(host.texts().contains("guia-caminar.pdf\n1/2"));
        waitFor("education/viewContent/patient-ana/guia-caminar");
        assertTrue(b.requests.contains("GET /education/content/guia-caminar/view"));
        host.close();

        // a group without content says so; no group at all is refused
        host = new AppHost();
        assertTrue(host.call("MiDoctorPLG", "launchEducation", new JSONArray().put("sin-grupo"), 5000).success);
        assertTrue(host.texts().contains(host.top().getString(R.string.mdl_education_no_content)));
        CordovaBridge.Answer none = host.call("MiDoctorPLG", "launchEducation", new JSONArray().put(""), 5000);
        assertFalse(none.success);
        // An empty group id makes the plugin answer with an error whose argument is this message.
        assertEquals("groupId not found", none.arg());
        host.close();
    }

    private static void waitFor(String path) throws Exception {
        // Up to 500 reads 20 ms apart, about ten seconds; the final assertNotNull names the path
        // when the node never appears.
        for (int i = 0; i < 500 && FirebaseDatabase.getInstance().read(path) == null; i++) Thread.sleep(20);
        assertNotNull(path, FirebaseDatabase.getInstance().read(path));
    }
}
