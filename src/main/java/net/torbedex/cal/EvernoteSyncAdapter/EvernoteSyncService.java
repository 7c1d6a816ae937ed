/*
 * Bound service for the EvernoteCalendarSyncAdapter: the adapter is created once per process from
 * the application context under a static lock and shared by every instance, and onBind returns its
 * sync adapter binder.
 */
package net.torbedex.cal.EvernoteSyncAdapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EvernoteSyncService extends Service {

    private static EvernoteCalendarSyncAdapter syncer = null;
    private static final Object lock = new Object();

    @Override
    public void onCreate() {
        synchronized (lock) {
            if (syncer == null) {
                syncer = new EvernoteCalendarSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncer.getSyncAdapterBinder();
    }
}
