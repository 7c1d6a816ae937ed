/*
 * A bound service that gives the sync framework the binder of one MeetupEventSync, created in
 * onCreate from the application context.
 */
package net.torbedex.cal.MeetupSyncAdapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MeetupSyncService extends Service {

  @Override
  public void onCreate() {
    // The lock and the static field keep a single MeetupEventSync per process, even if the service
    // is created more than once.
    synchronized (lock) {
      if (syncAdapter == null) {
        syncAdapter = new MeetupEventSync(getApplicationContext(), true);
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return syncAdapter.getSyncAdapterBinder();
  }

  private static final Object lock = new Object();
  private static MeetupEventSync syncAdapter = null;
}
