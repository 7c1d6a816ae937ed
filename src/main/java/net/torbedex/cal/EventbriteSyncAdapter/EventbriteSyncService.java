/*
 * Bound service for the EventbriteSyncer: onCreate creates one syncer from the application context
 * under a static lock, so every instance in the process shares it, and onBind returns that
 * syncer's sync adapter binder.
 */
package net.torbedex.cal.EventbriteSyncAdapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EventbriteSyncService extends Service {

    private static EventbriteSyncer syncer = null;
    private static final Object lock = new Object();

    @Override
    public void onCreate() {
        synchronized (lock) {
            if (syncer == null) {
                syncer = new EventbriteSyncer(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncer.getSyncAdapterBinder();
    }
}
