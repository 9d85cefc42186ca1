/*
 * Runnable that reads the service's zzcd flag and passes a message containing that flag to
 * access$4800. When the flag is false, it hands a second message to access$5400 and then stops the
 * service with stopSelf.
 */
package com.google.android.gms.cast;

/**
 * Checks to ensure the local service has started.
 */
final class zzu implements Runnable {
    private final CastRemoteDisplayLocalService zzci;

    zzu(CastRemoteDisplayLocalService service) {
        this.zzci = service;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService  castRemoteSerice = this.zzci;
        // The flag is read into a local first, so the message shows the value seen at that moment.
        boolean localServiceStarted = castRemoteSerice.zzcd;
        CastRemoteDisplayLocalService.access$4800(castRemoteSerice, "onCreate after delay. The local service been started: " + localServiceStarted);
        if (!this.zzci.zzcd) {
            CastRemoteDisplayLocalService.access$5400(this.zzci, "The local service has not been been started, stopping it");
            this.zzci.stopSelf();
        }
    }
}
