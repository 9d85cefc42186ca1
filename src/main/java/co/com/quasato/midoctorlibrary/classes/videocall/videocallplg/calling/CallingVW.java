/*
 * An Activity that shows the ringing-call screen over the lock screen, with a ripple animation,
 * the specialist's photo and name, an optional agreement logo and a hang-up button. It builds a
 * CallingPT from its launch extras and starts it, and from then on mostly carries out the
 * presenter's requests. The hang-up button opens a confirmation dialog whose OK calls colgar.
 * Results from the in-call activity go to the presenter, which sets this activity's result before
 * the screen closes.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.calling;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.CircleTransform;
import co.com.quasato.midoctorlibrary.classes.general.RoundCornerTransform;

import com.skyfishjy.library.RippleBackground;
import com.squareup.picasso.Picasso;

public class CallingVW extends Activity implements CallingCT.View {

    public static final String TAG = CallingVW.class.getName();

    private CallingCT.Presenter mPresenter;
    private ImageView btnColgar, imgFoto, imgConvenio;
    private TextView txtEstado, txtUserName;

    private Context mContext;

    @Override
    public void deshabilitarBtnColgar() {
        btnColgar.setEnabled(false);
        // SRC_OUT tints the disabled button differently from the SRC_IN tint that
        // habilitarBtnColgar restores.
        btnColgar.setImageTintMode(PorterDuff.Mode.SRC_OUT);
    }

    @Override
    public void finishView() {
        // The presenter is finished first, so the calling flag is cleared and FirebaseManager is
        // finished before the Activity closes.
        mPresenter.finish();
        finish();
    }

    @Override
    public void habilitarBtnColgar() {
        btnColgar.setEnabled(true);
        btnColgar.setImageTintMode(PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used for strings and the Toast; the dialog uses the Activity
        // itself.
        mContext = getApplicationContext();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestFeature must run before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        try {
            // getActionBar can return null; the resulting exception is caught and logged so the
            // screen still opens.
            getActionBar().hide();
        } catch (Exception e) {
            Log.e(TAG, "onCreate: Error on get/hide action bar", e.fillInStackTrace());
        }

        // On API 27+ setShowWhenLocked and setTurnScreenOn take the place of the window flags that
        // older versions use in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.mdl_videocallplg_calling_view);
        btnColgar = (ImageView) findViewById(R.id.calling_btn_colgar);
        imgFoto = (ImageView) findViewById(R.id.calling_img_user);
        txtEstado = (TextView) findViewById(R.id.calling_txt_state);
        txtUserName = (TextView) findViewById(R.id.calling_txt_username);
        imgConvenio = (ImageView) findViewById(R.id.calling_img_convenio);

        btnColgar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.clickColgar();
            }
        });

        RippleBackground rippleBackground = (RippleBackground) findViewById(R.id.calling_ripple);

        rippleBackground.startRippleAnimation();

        Intent intent = getIntent();

        // The presenter is created last because setPresenter calls start at once, and start
        // updates the views found above.
        setPresenter(new CallingPT(this, intent.getExtras(), CallingVW.this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        overridePendingTransition(R.anim.mdl_enter, R.anim.mdl_exit);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void setFotoConvenio(String foto) {
        if (foto != null) {
            if (foto.length() > 0) {
                imgConvenio.setVisibility(View.VISIBLE);

                TypedValue typedValue = new TypedValue();
                // The weight given to the logo's parent layout comes from the resource
                // mdl_sizeFotoConvenio.
                getResources().getValue(R.integer.mdl_sizeFotoConvenio, typedValue, true);
                float weight = typedValue.getFloat();

                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) ((LinearLayout) imgConvenio.getParent()).getLayoutParams();
                param.weight = weight;

                // fit with centerInside scales the logo to the view's size without cropping.
                Picasso.get()
                        .load(foto)
                        .fit()
                        .centerInside()
                        .transform(new RoundCornerTransform(20, 0))
                        .into(imgConvenio);
            }
        }
    }

    @Override
    public void setFotoUser(String foto) {
        if (foto != null) {
            if (foto.length() > 0) {
                // The placeholder shows while the photo loads; null or empty URLs leave the
                // current image.
                Picasso.get()
                        .load(foto)
                        .placeholder(R.drawable.mdl_user_icon)
                        .transform(new CircleTransform())
                        .into(imgFoto);
            }
        }
    }

    @Override
    public void setMensajeEstado(String mensaje) {
        txtEstado.setText(mensaje);
    }

    @Override
    public void setPresenter(CallingCT.Presenter presenter) {
        mPresenter = presenter;
        // Starting the presenter here means it runs as soon as it is attached.
        mPresenter.start();
    }

    @Override
    public void setUserName(String name) {
        txtUserName.setText(name);
    }

    @Override
    public void showMensaje(String mensaje, String titulo) {
        Toast.makeText(mContext, mensaje, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult: -------------------------------------------");
        // requestCode and resultCode are not checked. The presenter sets RESULT_OK with the merged
        // extras before finishView, so the caller receives them.
        mPresenter.onActivityResult(data);
        finishView();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showMessageHangUp() {

        // AlertDialog needs an Activity context, so the Activity is passed instead of mContext.
        AlertDialog.Builder builder = new AlertDialog.Builder(CallingVW.this);
        builder.setTitle(mContext.getString(R.string.mdl_videocall_alert));
        builder.setMessage(mContext.getString(R.string.mdl_videocall_message_end_call));

        builder.setCancelable(true);

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only OK hangs up; Cancel, or dismissing the cancelable dialog, leaves
                        // the call ringing.
                        mPresenter.colgar();
                    }
                });

        builder.setNegativeButton(
                mContext.getString(R.string.mdl_videocall_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });
        try {
            builder.show();


        } catch (Exception ex) {
            Log.e("ERRORCATCHMessage", ex.getMessage());
        }
    }


    @Override
    public void sendResult(Intent intent) {
        // Always RESULT_OK whatever the in-call screen returned; onActivityResult closes the
        // screen right after.
        setResult(RESULT_OK, intent);
    }
}
