/*
 * Runs incoming-call work on JobIntentService's background worker. enqueueWork queues an intent
 * under job id 10000, and onHandleWork passes its extras with the application context to
 * ProcessIncomingCallExtras.process. Intents without extras are ignored.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;

import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.callreceiver.ProcessIncomingCallExtras;

public class CallReceiverService extends JobIntentService {
    static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, CallReceiverService.class, 10000, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Context context = getApplicationContext();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            ProcessIncomingCallExtras.process(extras, context);
        }
    }
}
