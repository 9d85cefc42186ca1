package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.call;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.general.FragmentNavigationListener;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.chat.ChatVW;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.calling.CallingVW;

import com.opentok.android.OpentokError;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;
import com.squareup.picasso.Picasso;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Video call screen: remote video with a local preview, the call information, the controls, the
 * in-call chat and, for a doctor, the patient's health data. It is the OpenTok listener and the
 * permission receiver of its presenter, and forwards its lifecycle to it.
 */
public class CallVW extends AppCompatActivity implements CallCT.View, Session.SessionListener,
        PublisherKit.PublisherListener, SubscriberKit.SubscriberListener,
        EasyPermissions.PermissionCallbacks, FragmentNavigationListener {

    public static final String TAG = CallVW.class.getSimpleName();
    private static final int RC_VIDEO_APP_PERM = 124;

    private CallCT.Presenter mPresenter;

    private FrameLayout subscriberContainer, publisherContainer, loadingView;
    private LinearLayout infoContainer, healthDataButton, healthPanel;
    private ImageView imgConvenio, btnCamara, btnMicrofono, btnColgar, btnRolCam, btnHealthData;
    private TextView txtNombre, txtEstado, txtHealthTitle;
    private FrameLayout healthHeader;
    private Chronometer cronometro;
    private ChatVW chatVW;
    private Animation slideDown, slideUp;

    private boolean camaraActiva = true;
    private boolean microfonoActivo = true;
    /**
     * True once the remote stream has arrived; before that the hang-up button hangs up without
     * asking.
     */
    private boolean flagSession = false;
    private boolean viewsVisible = true;
    private int currentToolbarLayout = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The call can come in over the lock screen and keeps the screen on while it lasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.mdl_videocallplg_call_view);
        subscriberContainer = (FrameLayout) findViewById(R.id.call_subscriber_container);
        publisherContainer = (FrameLayout) findViewById(R.id.call_publisher_container);
        loadingView = (FrameLayout) findViewById(R.id.call_loading);
        infoContainer = (LinearLayout) findViewById(R.id.call_info_container);
        imgConvenio = (ImageView) findViewById(R.id.call_img_convenio);
        txtNombre = (TextView) findViewById(R.id.call_txt_nombre);
        txtEstado = (TextView) findViewById(R.id.call_txt_estado);
        cronometro = (Chronometer) findViewById(R.id.call_cronometro);
        btnCamara = (ImageView) findViewById(R.id.call_btn_camara);
        btnMicrofono = (ImageView) findViewById(R.id.call_btn_microfono);
        btnColgar = (ImageView) findViewById(R.id.call_btn_colgar);
        btnRolCam = (ImageView) findViewById(R.id.call_btn_rolcam);
        btnHealthData = (ImageView) findViewById(R.id.call_btn_healthdata);
        healthDataButton = (LinearLayout) findViewById(R.id.call_cont_healthdata);
        healthPanel = (LinearLayout) findViewById(R.id.call_health_panel);
        healthHeader = (FrameLayout) findViewById(R.id.call_health_header);
        txtHealthTitle = (TextView) findViewById(R.id.call_health_title);
        chatVW = (ChatVW) getFragmentManager().findFragmentById(R.id.call_chat_fragment);

        slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);

        btnColgar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once the call is live the hang-up is confirmed first.
                if (flagSession) {
                    mPresenter.clickColgar();
                } else {
                    mPresenter.colgarFirst();
                }
            }
        });
        btnCamara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.camara();
            }
        });
        btnMicrofono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.microfono();
            }
        });
        btnRolCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.rolCam();
            }
        });
        btnHealthData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.healthData();
            }
        });

        // The health data panel closes when its last screen is popped.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    healthPanel.setVisibility(View.GONE);
                }
            }
        });

        // The presenter finishes this view at once when no call is active.
        setPresenter(new CallPT(this, getIntent().getExtras(), this));
        if (mPresenter != null) {
            mPresenter.onCreate();
        }
    }

    @Override
    public void setPresenter(CallCT.Presenter presenter) {
        mPresenter = presenter;
        // A presenter that already closed this view is not started.
        if (!isFinishing()) {
            mPresenter.start();
        }
    }

    /**
     * Closes the screen. The presenter's constructor may call it before the presenter is set.
     */
    @Override
    public void finishView() {
        if (mPresenter != null) {
            mPresenter.finish();
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mPresenter != null) {
            mPresenter.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPresenter != null) {
            mPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPresenter != null) {
            mPresenter.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mPresenter != null) {
            mPresenter.onStop();
        }
    }

    /**
     * Ends the call for good: OpenTok is disconnected and the end of the call is reported.
     */
    @Override
    protected void onDestroy() {
        if (mPresenter != null) {
            mPresenter.finishAndGetData();
        }
        if (chatVW != null) {
            chatVW.destroy(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the health data screens; during the call itself it goes to the presenter.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            hideSoftKeyboard();
            super.onBackPressed();
        } else if (mPresenter != null) {
            mPresenter.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //region CallCT.View
    @Override
    public Chronometer getCronometro() {
        return cronometro;
    }

    @Override
    public void mostrarMensajeError(String mensaje, String titulo) {
        // A toast, because the screen usually closes right after an error.
        Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
    }

    @Override
    public void mostrarMensajeToast(String mensaje) {
        Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
    }

    @Override
    public void setFotoConvenio(String foto) {
        if (foto != null) {
            if (foto.length() > 0) {
                imgConvenio.setVisibility(View.VISIBLE);
                Picasso.get()
                        .load(foto)
                        .fit()
                        .centerInside()
                        .into(imgConvenio);
            }
        }
    }

    @Override
    public void setVisibilityBtnHealthData(int visibility) {
        healthDataButton.setVisibility(visibility);
    }

    @Override
    public void setNombre(String nombre) {
        txtNombre.setText(nombre);
    }

    /**
     * The chat fragment is inflated from the layout, so its views exist by now.
     */
    @Override
    public void initChat(Bundle args) {
        chatVW.init(args, this);
    }

    @Override
    public void setChatToken(String token) {
        chatVW.setToken(token);
    }

    @Override
    public void setChatStatusMic(boolean activo) {
        chatVW.setStatusMic(activo);
    }

    @Override
    public void animateViewsIn() {
        if (!viewsVisible) {
            infoContainer.startAnimation(slideUp);
            infoContainer.setVisibility(View.VISIBLE);
            viewsVisible = true;
        }
    }

    @Override
    public void animateViewsOut() {
        if (viewsVisible) {
            infoContainer.startAnimation(slideDown);
            infoContainer.setVisibility(View.GONE);
            viewsVisible = false;
        }
    }

    @Override
    public void animateChatOut() {
        chatVW.animateViewsOut();
    }

    /**
     * Runs again once the permissions are granted, and then the presenter connects the call.
     */
    @AfterPermissionGranted(RC_VIDEO_APP_PERM)
    @Override
    public void requestPermissions() {
        mPresenter.requestPermissions();
    }

    @Override
    public void startActivityIonic(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void disableHangUpButton() {
        btnColgar.setEnabled(false);
        btnColgar.setAlpha(0.5f);
    }

    @Override
    public void showMessageHangUp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CallVW.this);
        builder.setTitle(getString(R.string.mdl_videocall_alert));
        builder.setMessage(getString(R.string.mdl_videocall_message_end_call));
        builder.setCancelable(true);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mPresenter.colgar();
                    }
                });
        builder.setNegativeButton(
                getString(R.string.mdl_videocall_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        try {
            builder.show();
        } catch (Exception ex) {
            Log.e(TAG, "showMessageHangUp: ", ex);
        }
    }

    @Override
    public void goToHealthData(Fragment fragment) {
        healthPanel.setVisibility(View.VISIBLE);
        navigateToFragment(fragment);
    }

    @Override
    public void showMessageActiveMicCam() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CallVW.this);
        builder.setTitle(getString(R.string.mdl_videocall_message_disable_cam_mic_title));
        builder.setMessage(getString(R.string.mdl_videocall_message_disable_cam_mic));
        builder.setPositiveButton("OK", null);
        try {
            builder.show();
        } catch (Exception ex) {
            Log.e(TAG, "showMessageActiveMicCam: ", ex);
        }
    }

    @Override
    public void changeBtnCameraState() {
        camaraActiva = !camaraActiva;
        btnCamara.setImageResource(camaraActiva ? R.drawable.mdl_videocall_cam_on : R.drawable.mdl_videocall_cam_off);
        // Switching the camera needs the camera on.
        btnRolCam.setEnabled(camaraActiva);
        btnRolCam.setAlpha(camaraActiva ? 1f : 0.5f);
    }

    @Override
    public void changeBtnMicState() {
        microfonoActivo = !microfonoActivo;
        btnMicrofono.setImageResource(microfonoActivo ? R.drawable.mdl_videocall_mic_on : R.drawable.mdl_videocall_mic_off);
    }

    @Override
    public void setFlagSession(boolean flagSession) {
        this.flagSession = flagSession;
    }

    @Override
    public void onStreamReceived(View subscriberView) {
        txtEstado.setVisibility(View.GONE);
        subscriberContainer.addView(subscriberView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onConnected(View publisherView) {
        publisherContainer.addView(publisherView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Clears the video areas before the session is built, and shows that the call is connecting.
     */
    @Override
    public void inicializarVistasVideo() {
        subscriberContainer.removeAllViews();
        publisherContainer.removeAllViews();
        txtEstado.setText(getString(R.string.mdl_videoCall_connectingCall));
        txtEstado.setVisibility(View.VISIBLE);
    }
    //endregion

    //region OpenTok listeners
    @Override
    public void onConnected(Session session) {
        mPresenter.onConnected(session);
    }

    @Override
    public void onDisconnected(Session session) {
        Log.i(TAG, "onDisconnected: session disconnected");
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        mPresenter.onStreamReceived(session, stream);
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        mPresenter.onStreamDropped(session, stream);
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        // The presenter's timers end a call that never connects.
        Log.e(TAG, "onError: session error " + opentokError.getMessage());
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        mPresenter.onStreamCreated(publisherKit, stream);
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        mPresenter.onStreamDestroyed(publisherKit, stream);
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        Log.e(TAG, "onError: publisher error " + opentokError.getMessage());
    }

    @Override
    public void onConnected(SubscriberKit subscriberKit) {
        mPresenter.onConnected(subscriberKit);
    }

    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {
        Log.i(TAG, "onDisconnected: subscriber disconnected");
    }

    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
        Log.e(TAG, "onError: subscriber error " + opentokError.getMessage());
    }
    //endregion

    //region EasyPermissions
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.i(TAG, "onPermissionsGranted: " + perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        mPresenter.onPermissionsDenied(requestCode, perms);
    }
    //endregion

    //region FragmentNavigationListener (the health data screens)
    @Override
    public void navigateToFragment(Fragment fragment) {
        navigateToFragment(fragment, true);
    }

    @Override
    public void navigateToFragment(Fragment fragment, boolean addToBackStack) {
        if (isDestroyed()) return;
        resetToolbar();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.call_health_container, fragment, fragment.getClass().getSimpleName());
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commitAllowingStateLoss();
        hideSoftKeyboard();
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    @Override
    public void resetToolbar() {
        View oldToolbarView = healthHeader.findViewById(1101);
        if (oldToolbarView != null) {
            healthHeader.removeView(oldToolbarView);
        }
        txtHealthTitle.setVisibility(View.VISIBLE);
        currentToolbarLayout = -1;
    }

    @Override
    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    @Override
    public void setToolbarTitle(String title) {
        txtHealthTitle.setText(title);
    }

    /**
     * Puts the given layout in the header of the health data panel in place of its title.
     */
    @Override
    public View switchToolbar(int layout) {
        if (currentToolbarLayout == layout) {
            return healthHeader.findViewById(1101);
        }
        resetToolbar();
        currentToolbarLayout = layout;
        View customToolbarView = getLayoutInflater().inflate(layout, healthHeader, false);
        customToolbarView.setId(1101);
        txtHealthTitle.setVisibility(View.GONE);
        healthHeader.addView(customToolbarView);
        return customToolbarView;
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void launchCalling(Bundle bundle) {
        Intent intent = new Intent(this, CallingVW.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The chat of the call is the in-call chat: the health data closes and the chat opens.
     */
    @Override
    public void launchChat(Bundle bundle) {
        goBackToChat();
        chatVW.animateViewsIn();
    }

    @Override
    public void goBackToChat() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void setVisibleBell(boolean value) {
        // The call screen has no notification bell.
    }
    //endregion
}
