/*
 * Declares the contract between the ringing-call screen and its presenter. The view exposes the
 * hang-up button state, photos, name, status text and result delivery. The presenter handles
 * hang-up requests and results returned from the in-call screen.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.calling;

import android.content.Intent;

import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.base.BaseIPresenter;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.base.BaseIView;

public interface CallingCT {
    interface View extends BaseIView<Presenter> {
        void habilitarBtnColgar();

        void deshabilitarBtnColgar();

        void showMensaje(String mensaje, String titulo);

        void sendResult(Intent intent);

        void setFotoConvenio(String foto);

        void setFotoUser(String foto);

        void setUserName(String name);

        void setMensajeEstado(String mensaje);

        void showMessageHangUp();
    }

    interface Presenter extends BaseIPresenter {
        void colgar();

        void clickColgar();

        /**
         * Receives the Intent returned by the in-call screen, which may be null.
         */
        void onActivityResult(Intent data);
    }
}
