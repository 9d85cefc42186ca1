/*
 * Stand-in for pub.devrel.easypermissions.AppSettingsDialog (EasyPermissions 1.x on the support
 * library; only 3.x, on AndroidX, is served): a dialog that tells why the permissions are needed
 * and, on the positive button, opens this app's system settings screen for a result (requestCode).
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;

public class AppSettingsDialog {
    public static final int DEFAULT_SETTINGS_REQ_CODE = 16061;

    private final Object host;
    private final Activity activity;
    private final String title;
    private final String rationale;
    private final String positiveButton;
    private final String negativeButton;
    private final int requestCode;

    private AppSettingsDialog(Builder b) {
        host = b.host;
        activity = b.activity;
        // The title and rationale fall back to fixed English text here, where the library reads
        // its own localised string resources.
        title = b.title != null ? b.title : "Permissions Required";
        rationale = b.rationale != null ? b.rationale
                : "This app may not work correctly without the requested permissions. Open the app settings screen to modify app permissions.";
        positiveButton = b.positiveButton != null ? b.positiveButton : activity.getString(android.R.string.ok);
        negativeButton = b.negativeButton != null ? b.negativeButton : activity.getString(android.R.string.cancel);
        requestCode = b.requestCode > 0 ? b.requestCode : DEFAULT_SETTINGS_REQ_CODE;
    }

    /**
     * This stub builds the AlertDialog straight on the host's activity. The library instead opens
     * its own holder activity to show the dialog, and the settings result still comes back to the
     * host through onActivityResult with requestCode.
     */
    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.fromParts("package", activity.getPackageName(), null));
                        if (host instanceof Fragment) ((Fragment) host).startActivityForResult(intent, requestCode);
                        else activity.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton(negativeButton, null)
                .show();
    }

    public static class Builder {
        private final Object host;
        private final Activity activity;
        private String title;
        private String rationale;
        private String positiveButton;
        private String negativeButton;
        private int requestCode = -1;

        public Builder(Activity activity) {
            this.host = activity;
            this.activity = activity;
        }

        public Builder(Fragment fragment) {
            this.host = fragment;
            this.activity = fragment.getActivity();
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setRationale(String rationale) {
            this.rationale = rationale;
            return this;
        }

        public Builder setPositiveButton(String text) {
            this.positiveButton = text;
            return this;
        }

        public Builder setNegativeButton(String text) {
            this.negativeButton = text;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }
}
