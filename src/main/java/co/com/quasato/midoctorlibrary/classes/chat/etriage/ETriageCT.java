/*
 * Defines the contract between the e-triage screen and its presenter. The View side controls the
 * loading state, enables, disables and fills the text input, launches intents, shows alerts and
 * hosts the message list adapter with scrolling. The Presenter side handles sending a message and
 * supplies and receives calendar dates.
 */
package co.com.quasato.midoctorlibrary.classes.chat.etriage;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.general.base.BasePT;
import co.com.quasato.midoctorlibrary.classes.general.base.BaseVW;

import java.util.Calendar;

public interface ETriageCT {

    interface View extends BaseVW
    {
        void showLoading(boolean isLoading);
        void close();
        void enableInput();
        void disableInput();
        void enableInputWithType(int type);
        void clearInput();
        void setInputText(String text);
        String getInputText();
        void launchIntent(Intent intent);
        void showAlertDialog(String message, MiDoctor.OnCompleteListener<Object> listener);
        void setMessagesAdapter(RecyclerView.Adapter adapter);
        void scrollToPosition(int position);
    }

    interface Presenter extends BasePT
    {
        void sendMsgAction();
        Calendar getCalendar();
        void onDateSet(int year, int month, int day);
    }

}
