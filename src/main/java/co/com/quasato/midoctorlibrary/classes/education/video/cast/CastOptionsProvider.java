/*
 * Supplies the Cast framework's configuration. The receiver application id is read from a string
 * resource. Both the media notification and the expanded controller name ExpandedControlsActivity,
 * so tapping the notification or opening full controls lands there.
 */
package co.com.quasato.midoctorlibrary.classes.education.video.cast;

import android.content.Context;

import co.com.quasato.midoctorlibrary.R;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        // The class name is passed as a string, so renaming or moving ExpandedControlsActivity
        // needs no change here.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setTargetActivityClassName(ExpandedControlsActivity.class.getName())
                .build();

        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
                .build();

        return new CastOptions.Builder()
                .setReceiverApplicationId(context.getString(R.string.mdl_chrome_cast_app_id))
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No session providers beyond the Cast one are offered.
        return null;
    }
}
