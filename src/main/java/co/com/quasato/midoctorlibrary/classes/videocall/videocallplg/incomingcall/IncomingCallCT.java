/*
 * Defines the contract between the incoming-call screen and its presenter. The View receives
 * status texts, photos, the remote name and button state, and it passes the final Intent back
 * through sendResult. The Presenter takes the answer and hang-up actions and the result from the
 * call screen.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.incomingcall;

import android.content.Context;
import android.content.Intent;

import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.base.BaseIPresenter;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.base.BaseIView;

public interface IncomingCallCT {
    interface Presenter extends BaseIPresenter {
        void contestar();
        void colgar();
        /**
         * Only asks the view to show the end-call confirmation; colgar is the method that actually
         * hangs up.
         */
        void clickColgar();
        void setContext(Context context);
        void onActivityResult(Intent data);
    }

    interface View extends BaseIView<Presenter>{


        void setMensajeEstado(String mensaje);

        void setFotoConvenio(String foto);
        void setFotoUser(String foto);
        void setUserName(String name);
        /**
         * The presenter passes CONTESTAR after the user answers and COLGAR after the user hangs
         * up.
         */
        void deshabilitarBoton(IncomingCallVW.Botones colgar);
        void showMensaje(String mensaje, String especiales);

        void hideAnswer();

        void sendResult(Intent data);

        void habilitarBotones();



        void showMessageEndCall();

    }
}
