/*
 * Receives Firebase message broadcasts while no call is ringing in or being placed. Extras with
 * notificationType "1" are treated as an incoming call, and the steps depend on the Android
 * version. Other messages go to MiDoctor when an instance exists.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.calling.CallingPT;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.incomingcall.IncomingCallPT;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.callreceiver.ProcessIncomingCallExtras;

public class FirebaseDataReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (IncomingCallPT.getCallActive()) return;
        if (CallingPT.isCalling()) return;

        Bundle extras = intent.getExtras();
        if (extras == null) return;

        try {
            String notificationType = extras.getString("notificationType");
            if (notificationType != null && notificationType.equals("1")) {
                Log.e("FirebaseDataReceiver", "onReceive: " + extras.toString());
                // O_MR1 is API 27, so API 28 and up process the extras at once, while older
                // versions pass the whole intent to CallReceiverService.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) ProcessIncomingCallExtras.process(extras, context);
                else CallReceiverService.enqueueWork(context, intent);
            } else {
                if (MiDoctor.getInstance() != null) MiDoctor.getInstance().sendNotification(extras);
            }
        } catch (Exception e) {
            // Any exception from the steps above is logged here and the broadcast is dropped.
            Log.e("FirebaseDataReceiver", "NullPointerException: Scheduling job");
        }
    }
}
