/*
 * Hands the extras of a scheduled job to the incoming-call handling on a separate thread.
 * onStartJob starts that thread and returns true so the job stays active. The thread converts the
 * persistable extras to a Bundle, passes them with the application context to
 * ProcessIncomingCallExtras.process, and then reports the job finished without a reschedule.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.callreceiver;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.BundleUtil;

public class DataReceiverJob extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                processJob(params);
            }
        });
        thread.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells the scheduler not to run the job again if it is stopped early.
        return false;
    }

    private void processJob(JobParameters params) {
        PersistableBundle persistableBundle = params.getExtras();
        Bundle bundle = BundleUtil.toBundle(persistableBundle);
        Context context = getApplicationContext();
        ProcessIncomingCallExtras.process(bundle, context);
        finishJob(params, false);
    }

    private void finishJob(JobParameters params, Boolean needsReschedule) {
        jobFinished(params, needsReschedule);
    }
}
