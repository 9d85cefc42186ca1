package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.incomingcall;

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
import co.com.quasato.midoctorlibrary.classes.general.RoundCornerTransform;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.CircleTransform;

import com.skyfishjy.library.RippleBackground;
import com.squareup.picasso.Picasso;

/**
 * Full-screen screen of a call from a doctor, that can appear over the lock screen; it builds its
 * presenter from the intent extras and lets the user answer or reject the call.
 */
public class IncomingCallVW extends Activity implements IncomingCallCT.View {

    public static final String TAG = IncomingCallVW.class.getName();

    /**
     * The two buttons of the screen.
     */
    public static enum Botones {
        CONTESTAR,
        COLGAR
    }

    private IncomingCallCT.Presenter mPresenter;
    private ImageView btnContestar, btnColgar, imgFoto, imgConvenio;
    private LinearLayout contContestar;
    private TextView txtEstado, txtUserName;

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The action bar is requested only so it can be hidden. Failures are logged, not thrown.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        try {
            getActionBar().hide();
        } catch (Exception e) {
            Log.e(TAG, "onCreate: Error on get/hide action bar", e.fillInStackTrace());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.mdl_videocallplg_incomingcall_view);
        btnContestar = (ImageView) findViewById(R.id.incoming_btn_contestar);
        btnColgar = (ImageView) findViewById(R.id.incoming_btn_colgar);
        contContestar = (LinearLayout) findViewById(R.id.incoming_cont_contestar);
        imgFoto = (ImageView) findViewById(R.id.incoming_img_user);
        txtEstado = (TextView) findViewById(R.id.incoming_txt_state);
        txtUserName = (TextView) findViewById(R.id.incoming_txt_username);
        imgConvenio = (ImageView) findViewById(R.id.incoming_img_convenio);

        btnContestar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.contestar();
            }
        });
        btnColgar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.clickColgar();
            }
        });

        RippleBackground rippleBackground = (RippleBackground) findViewById(R.id.incoming_ripple);
        rippleBackground.startRippleAnimation();

        // The presenter starts immediately in setPresenter, so all views must already be bound at
        // this point.
        setPresenter(new IncomingCallPT(this, getIntent().getExtras(), IncomingCallVW.this));
    }

    @Override
    public void setPresenter(IncomingCallCT.Presenter presenter) {
        mPresenter = presenter;
        mPresenter.start();
    }

    /**
     * Lets the presenter release its listeners before the activity closes. It can be called more
     * than once per call.
     */
    @Override
    public void finishView() {
        mPresenter.finish();
        finish();
    }

    @Override
    public void setMensajeEstado(String mensaje) {
        txtEstado.setText(mensaje);
    }

    @Override
    public void setFotoConvenio(String foto) {
        if (foto != null) {
            if (foto.length() > 0) {
                imgConvenio.setVisibility(View.VISIBLE);

                TypedValue typedValue = new TypedValue();
                // The weight is read as a float resource and applied to the parent of the logo.
                getResources().getValue(R.integer.mdl_sizeFotoConvenio, typedValue, true);
                float weight = typedValue.getFloat();

                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) ((LinearLayout) imgConvenio.getParent()).getLayoutParams();
                param.weight = weight;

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
                Picasso.get()
                        .load(foto)
                        .placeholder(R.drawable.mdl_user_icon)
                        .transform(new CircleTransform())
                        .into(imgFoto);
            }
        }
    }

    @Override
    public void setUserName(String name) {
        txtUserName.setText(name);
    }

    @Override
    public void deshabilitarBoton(Botones boton) {
        ImageView btn = boton == Botones.CONTESTAR ? btnContestar : btnColgar;
        btn.setEnabled(false);
        btn.setImageTintMode(PorterDuff.Mode.SRC_OUT);
    }

    @Override
    public void habilitarBotones() {
        btnContestar.setEnabled(true);
        btnContestar.setImageTintMode(PorterDuff.Mode.SRC_IN);
        btnColgar.setEnabled(true);
        btnColgar.setImageTintMode(PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void showMensaje(String mensaje, String titulo) {
        Toast.makeText(mContext, mensaje, Toast.LENGTH_LONG).show();
    }

    /**
     * Once answered, or when the answer was given from the notification, only hang-up is left.
     */
    @Override
    public void hideAnswer() {
        contContestar.setVisibility(View.GONE);
    }

    /**
     * Hands the result of the call screen on to the screen that opened this one.
     */
    @Override
    public void sendResult(Intent data) {
        setResult(RESULT_OK, data);
    }

    @Override
    public void showMessageEndCall() {

        AlertDialog.Builder builder = new AlertDialog.Builder(IncomingCallVW.this);
        builder.setTitle(mContext.getString(R.string.mdl_videocall_alert));
        builder.setMessage(mContext.getString(R.string.mdl_videocall_message_end_call));

        // Cancelling or pressing the negative button leaves the call ringing; only OK hangs up.
        builder.setCancelable(true);

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mPresenter.colgar();
                    }
                });

        builder.setNegativeButton(
                mContext.getString(R.string.mdl_videocall_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Showing the dialog can fail if the activity is already finishing; the error is only
        // logged.
        try {
            builder.show();
        } catch (Exception ex) {
            Log.e("ERRORCATCHMessage", ex.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the call screen forwards the data; the presenter then closes this
        // screen.
        mPresenter.onActivityResult(data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPresenter.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPresenter.onStop();
    }
}
