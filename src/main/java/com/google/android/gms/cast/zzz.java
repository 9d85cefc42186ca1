/*
 * Runnable that defers a call to access$5900, using the service and notification settings fixed at
 * construction, so the call can run later on whichever thread executes it.
 */
package com.google.android.gms.cast;

final class zzz implements Runnable {
    private final CastRemoteDisplayLocalService zzci;
    private final CastRemoteDisplayLocalService.NotificationSettings zzcm;

    zzz(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings notificationSettings) {
        this.zzci = service;
        this.zzcm = notificationSettings;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$5900(this.zzci, this.zzcm);
    }
}
