package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.call;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Chronometer;

import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.base.BaseIView;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.base.BaseIPresenter;

import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;

import java.util.List;

/**
 * Contract between the video call screen and its presenter; the view shows the video, the
 * controls, the in-call chat and the health data, and the presenter runs the OpenTok session,
 * the call state and the end of the call.
 */
public interface CallCT {
    interface View extends BaseIView<Presenter> {
        Chronometer getCronometro();

        void mostrarMensajeError(String mensaje, String titulo);

        void mostrarMensajeToast(String mensaje);

        void setFotoConvenio(String foto);

        void setVisibilityBtnHealthData(int visibility);

        void setNombre(String nombre);

        void initChat(Bundle args);

        void setChatToken(String token);

        void setChatStatusMic(boolean activo);

        /**
         * Shows the call information (name and agreement logo) over the video.
         */
        void animateViewsIn();

        /**
         * Hides the call information shown by animateViewsIn.
         */
        void animateViewsOut();

        void animateChatOut();

        /**
         * Asks for the camera and microphone permissions; once granted the presenter's
         * requestPermissions builds and connects the session.
         */
        void requestPermissions();

        void startActivityIonic(Intent intent);

        void showLoading();

        void disableHangUpButton();

        void showMessageHangUp();

        void goToHealthData(Fragment fragment);

        void showMessageActiveMicCam();

        void changeBtnCameraState();

        void changeBtnMicState();

        /**
         * True once a remote stream has arrived, so the call is live.
         */
        void setFlagSession(boolean flagSession);

        void onStreamReceived(android.view.View subscriberView);

        void onConnected(android.view.View publisherView);

        void inicializarVistasVideo();
    }

    interface Presenter extends BaseIPresenter {
        /**
         * Only asks the view to confirm; the actual hang-up happens in colgar once the user
         * accepts.
         */
        void clickColgar();

        /**
         * Hangs up at once, without confirmation, before the call is live.
         */
        void colgarFirst();

        void colgar();

        /**
         * Ends the call for good when the screen is destroyed: disconnects OpenTok and reports the
         * end of the call to the host.
         */
        void finishAndGetData();

        void healthData();

        void camara();

        void microfono();

        void rolCam();

        void onBackPressed();

        void requestPermissions();

        void onConnected(Session session);

        void onConnected(SubscriberKit subscriberKit);

        void onStreamCreated(PublisherKit publisherKit, Stream stream);

        void onStreamDestroyed(PublisherKit publisherKit, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onStreamReceived(Session session, Stream stream);

        void onPermissionsDenied(int requestCode, List<String> perms);

        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
