/*
 * Shows the chat panel of a video call as a Fragment and acts as the view half of a view/presenter
 * pair. It inflates the layout, sends button clicks and keyboard actions to the presenter, and
 * offers the methods the presenter calls back, such as clearing the input, showing toasts and
 * sliding the panel in or out. The presenter only exists once init runs, so init must follow
 * onCreateView: it reads the inflated views and hands the recycler to the presenter. Until then,
 * any listener or callback that uses mPresenter throws.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.chatplg.chat;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;

public class ChatVW extends Fragment implements ChatCT.View {

    private ChatCT.Presenter mPresenter;
    private Activity mActivity;
    private Bundle mArgs;

    //View
    private RecyclerView chatRecycler;
    private EditText txtChat;
    private ImageView btnSendChat;
    private LinearLayout chatContainer;
    private ImageView btnChatControl;

    //Variables
    private Animation slidedown;
    private Animation slidedup;
    /**
     * Starts as true so that the first animateViewsOut call from init really runs and the panel
     * begins collapsed.
     */
    private Boolean viewsVisible = true;

    @Override
    public void setPresenter(ChatCT.Presenter presenter) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.mdl_chatplg_chat_view, container, false);
        //Obtener Views
        chatRecycler = v.findViewById(R.id.chat_recycler);
        btnSendChat = v.findViewById(R.id.chat_buttchat);
        btnSendChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the raw text with no checks. Validation and clearing belong to the
                // presenter, which calls clearTxtChat back.
                mPresenter.btnSendChatClicked(txtChat.getText().toString());
            }
        });

        ImageView chatSendFileBtn = v.findViewById(R.id.chat_sendChatFile);
        chatSendFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.btnSendFileClicked();
            }
        });
        btnChatControl = v.findViewById(R.id.chat_btn_control);
        btnChatControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.onBtnControlChat();
            }
        });
        txtChat = v.findViewById(R.id.chat_chatEdit);
        txtChat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The presenter's return value decides whether the editor action counts as
                // handled.
                return mPresenter.onKeyboardAction(txtChat.getText().toString(), id, keyEvent);
            }
        });
        chatContainer = v.findViewById(R.id.chat_cont_chat);
        chatRecycler.setHasFixedSize(true);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Not tied to the lifecycle callbacks, so the host must call it itself to let the presenter
     * release its resources.
     */
    public void destroy(Context context) {
        if (mPresenter != null) {
            mPresenter.onDestroyView(context);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needs a presenter, so a result that arrives before init has run throws here.
        mPresenter.onActivityResult(requestCode, resultCode, data);
    }

    //Inicializar la vista
    public void init(Bundle bundle, Activity activity) {
        mArgs = bundle;
        mActivity = activity;
        // Both animations must load before animateViewsOut, which starts them on the chat views.
        slidedown = AnimationUtils.loadAnimation(mActivity, R.anim.slide_down);//barra inferior
        slidedup = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up);//barra inferior
        // Collapses the panel before the presenter starts, so the chat first appears hidden behind
        // the control button.
        animateViewsOut();
        inicializar();
    }

    //Inicializar Preseter
    private void inicializar() {
        // The presenter gets the recycler directly, so it fills the list itself and the view never
        // touches its items.
        mPresenter = new ChatPT(this, mArgs, mActivity, chatRecycler);
        mPresenter.start();
    }

    //Métodos publicos
    @Override
    public void finishView() {
        if (mPresenter != null) {
            mPresenter.finish();
        }
    }

    @Override
    public void setToken(String token) {
        mPresenter.setToken(token);
    }

    @Override
    public void clearTxtChat() {
        txtChat.setText("");
    }

    @Override
    public void launchActivityForResult(Intent intent, Integer code) {
        startActivityForResult(intent, code);
    }

    @Override
    public void animateViews() {
        // viewsVisible is the only state that chooses the direction, so each call flips the panel.
        if (viewsVisible) {
            animateViewsOut();
        } else {
            animateViewsIn();
        }
    }

    @Override
    public void animateViewsIn() {
        if (!viewsVisible) {
            btnChatControl.setImageDrawable(getResources().getDrawable(R.drawable.mdl_videocall_chat_v_a));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnChatControl.getLayoutParams();
            // The bottom rule is removed before adding the one that places the button above the
            // input line, so the two positions never apply together.
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ABOVE, R.id.chat_line_chat);

            // The container and the message list get the same slide so they move as one.
            chatContainer.startAnimation(slidedup);
            chatContainer.setVisibility(View.VISIBLE);
            chatRecycler.startAnimation(slidedup);
            chatRecycler.setVisibility(View.VISIBLE);
            viewsVisible = true;
        }
    }

    @Override
    public void animateViewsOut() {
        if (viewsVisible) {
            // Hides the keyboard first so it is not left open over an input that is about to
            // disappear.
            hideKeyboard();
            btnChatControl.setImageDrawable(getResources().getDrawable(R.drawable.mdl_videocall_chat_v));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnChatControl.getLayoutParams();
            params.removeRule(RelativeLayout.ABOVE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            chatContainer.startAnimation(slidedown);
            chatContainer.setVisibility(View.GONE);
            chatRecycler.startAnimation(slidedown);
            chatRecycler.setVisibility(View.GONE);
            viewsVisible = false;
        }
    }

    @Override
    public void hideKeyboard() {
        try {
            InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view has focus. The catch then absorbs the
            // failure and only logs it.
            mgr.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex) {
            Log.e("", "animateViewsOut: error on remove keyboard", ex.getCause());
        }
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(mActivity.getApplicationContext(),
                text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void setEnabledSendBtn(boolean enabled) {
        btnSendChat.setEnabled(enabled);
    }

    @Override
    public void setVisibilityChatBtn(int visibility) {
        btnChatControl.setVisibility(visibility);
    }

    @Override
    public void showMessageActiveMic() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(mActivity.getString(R.string.mdl_videocall_message_disable_cam_mic_title));
            builder.setMessage(mActivity.getString(R.string.mdl_videocall_message_disable_mic));
            // Not cancelable, so only the OK button closes the dialog. Its empty listener does
            // nothing beyond that dismissal.
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        } catch (Exception ex) {
            Log.e("ERRORCATCHMessage", ex.getMessage());
        }
    }

    public void setStatusMic(boolean mute){
        mPresenter.setStatusMic(mute);
    }
}
