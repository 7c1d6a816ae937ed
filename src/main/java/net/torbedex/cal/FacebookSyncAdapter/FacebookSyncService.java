/*
 * Bound service exposing a single FacebookEventSync to the sync framework: onCreate builds it once
 * per process and onBind returns its binder.
 */
package net.torbedex.cal.FacebookSyncAdapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FacebookSyncService extends Service {
    private static FacebookEventSync syncAdapter = null;
    private static final Object syncAdapterLock = new Object();

    @Override
    public void onCreate() {
        // The adapter is static, so the lock makes concurrent service creations build only one
        // instance.
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new FacebookEventSync(getApplicationContext(),
                        true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

}
