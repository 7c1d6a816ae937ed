/*
 * A bound service that creates one MeetupAuthenticator in onCreate and hands its binder to every
 * client in onBind, which Android calls only after onCreate.
 */
package net.torbedex.cal.MeetupSyncAdapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MeetupAuthenticatorService extends Service {
  @Override
  public void onCreate() {
    authenticator = new MeetupAuthenticator(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return authenticator.getIBinder();
  }

  private MeetupAuthenticator authenticator;
}
