/*
 * Completion listener for a Task on the service. On failure it passes an error message to
 * access$4800 and, when zzbs currently holds callbacks, reports Status 2202 to
 * onRemoteDisplaySessionError. On success it passes a stopped message instead. In both cases it
 * finishes by calling access$6900 with null.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Result listener to manage remote display status.
 */
final class zzaa implements OnCompleteListener<Void> {
    private final CastRemoteDisplayLocalService zzci;

    zzaa(CastRemoteDisplayLocalService service) {
        this.zzci = service;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        if (!task.isSuccessful()) {
            CastRemoteDisplayLocalService.access$4800(this.zzci, "Unable to stop the remote display, result unsuccessful");
            // The callbacks are notified only when zzbs returns a non-null value.
            if (zzci.zzbs.get() != null) {
                ((CastRemoteDisplayLocalService.Callbacks) zzci.zzbs.get()).onRemoteDisplaySessionError(new Status(2202));
            }
        } else {
            CastRemoteDisplayLocalService.access$4800(this.zzci, "remote display stopped");
        }
        // Runs on both branches, after any error has been reported.
        CastRemoteDisplayLocalService.access$6900(this.zzci, null);
    }
}
