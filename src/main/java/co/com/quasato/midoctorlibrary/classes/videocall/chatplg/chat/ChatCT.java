/*
 * Pairs the chat screen's view and presenter contracts. The View is given a ChatCT.Presenter
 * through setPresenter and exposes UI actions such as animations, keyboard hiding, toasts and
 * starting activities for a result. The Presenter receives button, keyboard, activity-result and
 * download callbacks on top of the base lifecycle.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.chatplg.chat;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.base.BaseIPresenter;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.base.BaseIView;

import java.util.Map;

public interface ChatCT {

    interface View extends BaseIView<ChatCT.Presenter> {
        void clearTxtChat();
        void setVisibilityChatBtn(int visibility);
        void animateViews();
        void animateViewsIn();
        void animateViewsOut();
        void hideKeyboard();
        void setEnabledSendBtn(boolean b);
        void showToast(String s);
        void launchActivityForResult(Intent intent, Integer code);
        void setToken(String token);
        void showMessageActiveMic();
    }

    interface Presenter extends BaseIPresenter{
        Boolean onKeyboardAction(String text, int keyCode, KeyEvent event);
        void onBtnControlChat();
        void btnSendChatClicked(String text);
        void btnSendFileClicked();
        void onActivityResult(int requestCode, int resultCode, Intent data);
        /**
         * Receives a downloaded file's path and message type, along with extra string values in a
         * map.
         */
        void returnDownload(String path, int type, Map<String, String> map);
        void onDestroyView(Context context);
        void setToken(String token);
        void setStatusMic(boolean b);
    }

}
