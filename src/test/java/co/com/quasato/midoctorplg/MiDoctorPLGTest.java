/*
 * Checks that creating the host boots the Cordova plugins, including MiDoctorPLG, which has
 * already set up the library singleton. It also checks that the self-management launcher opens
 * MiDoctorActivity with the menu fragment in its main container and the tax-certificate entry
 * visible.
 */
package co.com.quasato.midoctorplg;

import android.support.v4.app.Fragment;

import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.com.ixlanex.signplg.SignPLG;
import co.com.quasato.constatusplg.ConnectionStatusPLG;
import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.MiDoctorActivity;
import co.com.quasato.midoctorlibrary.classes.autogestion.autogestionMenu.AutogestionMenuVW;
import co.com.quasato.utilplg.UtilPLG;
import co.go.talrerex.AppHost;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MiDoctorPLGTest {

    @Test
    public void startBootsTheLibraryAndALauncherOpensItsScreen() throws Exception {
        AppHost host = new AppHost();
        // MiDoctorPLG loads at start-up and its pluginInitialize ran MiDoctor.init
        assertNotNull(MiDoctor.getInstance());
        // Each plugin is looked up by its service name on the web view's plugin manager, and each
        // must be an instance of its own class.
        PluginManager plugins = host.bridge.cordovaWebView.getPluginManager();
        assertTrue(plugins.getPlugin("SignPLG") instanceof SignPLG);
        assertTrue(plugins.getPlugin("UtilPLG") instanceof UtilPLG);
        assertTrue(plugins.getPlugin("ConnectionStatusPLG") instanceof ConnectionStatusPLG);
        assertTrue(plugins.getPlugin("MiDoctorPLG") instanceof MiDoctorPLG);

        // No Backend.start here, unlike the other plugin tests, so the launch is checked without
        // any served data.
        assertTrue(host.call("MiDoctorPLG", "launchAutoGestion", new JSONArray(), 3000).success);
        assertTrue(host.top() instanceof MiDoctorActivity);
        Fragment screen = ((MiDoctorActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.mdl_main_container);
        assertTrue(screen instanceof AutogestionMenuVW);
        // The expected label comes from the string resources, so the check follows whatever text
        // the resource holds.
        assertTrue(host.texts().contains(host.top().getString(R.string.mdl_vive_alliance_autogestion_tax_certificate)));
        host.close();
    }
}
