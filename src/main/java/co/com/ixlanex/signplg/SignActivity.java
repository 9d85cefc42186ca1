/*
 * Shows a signature pad screen and hands the result back through SignPLG.instance.guardarSign. The
 * save and clear buttons start disabled and then follow the pad's signed and cleared events.
 * Saving first asks for confirmation, then encodes the pad's SVG as Base64 and sends it. The
 * cancel button and the back key both send the literal string "cancel" instead, so the receiver
 * must tell that string apart from a Base64 result. On large or bigger screens the activity is
 * locked to portrait.
 */
package co.com.ixlanex.signplg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import co.go.talrerex.R;

import com.github.gcacace.signaturepad.views.SignaturePad;

public class SignActivity extends Activity{

    /**
     * Request code that onRequestPermissionsResult matches; it is the only case that method
     * handles.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    private Activity contextActivity;

    private SignaturePad mSignaturePad;
    private Button mSaveButton;
    private Button mCancelButton;
    private Button mClearButton;

    /**
     * Holds the last encoded signature; it is written only in the confirm handler.
     */
    private String signBase64;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_layout);

        if(esTablet(this))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.contextActivity = this;

        mSignaturePad = (SignaturePad) findViewById(R.id.fl_sign);
        // The listener is registered before the buttons are looked up, but its callbacks fire only
        // when the user draws, after onCreate has assigned mSaveButton and mClearButton.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });

        mClearButton = (Button) findViewById(R.id.btnborrarSign);
        mSaveButton = (Button) findViewById(R.id.btnGuardarSign);
        // Both buttons stay disabled until onSigned fires, so an empty pad cannot be saved or
        // cleared.
        mSaveButton.setEnabled(false);
        mClearButton.setEnabled(false);

        mCancelButton = (Button) findViewById(R.id.btnCancelarSign);
        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Completes the plugin callback with "cancel" before the activity closes;
                // SignPLG.instance must already have been set by pluginInitialize, or this throws
                // NullPointerException.
                SignPLG.instance.guardarSign("cancel");
                SignActivity.this.finish();
            }
        });


        mClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // clear() makes the pad fire onClear, which disables both buttons again.
                mSignaturePad.clear();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mostrarDialogo();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Reports the cancellation before super finishes the activity, the same as the cancel
        // button does.
        SignPLG.instance.guardarSign("cancel");
        super.onBackPressed();
    }

    private void mostrarDialogo(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Importante");
        builder.setMessage("¿Esta seguro que quiere guardar esta firma?");

        // The dialog can be dismissed only through one of its two buttons.
        builder.setCancelable(false);

        // The positive button is labeled "No" and only closes the dialog; the negative button,
        // labeled "Si", performs the save.
        builder.setPositiveButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setNegativeButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getBytes uses the platform default charset, and Base64.DEFAULT wraps the output
                // with newlines, so the string sent to the plugin contains line breaks.
                byte[] data = mSignaturePad.getSignatureSvg().getBytes();
                signBase64 = Base64.encodeToString(data,Base64.DEFAULT);

                Log.i("BASE 64",signBase64);
                SignPLG.instance.guardarSign(signBase64);

                SignActivity.this.finish();

            }
        });

        builder.show();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(contextActivity, "Cannot write images to external storage", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Masks screenLayout down to its size bits and compares them against LARGE, so large and
     * xlarge screens count as tablets and small and normal screens do not.
     */
    public static boolean esTablet(Context contexto){
        return (contexto.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


}
