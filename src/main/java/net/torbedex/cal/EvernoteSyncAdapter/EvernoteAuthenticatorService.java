/*
 * Bound service exposing an EvernoteAuthenticator: onCreate creates a new one for this service
 * instance, and onBind returns its binder for every bind.
 */
package net.torbedex.cal.EvernoteSyncAdapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EvernoteAuthenticatorService extends Service {

    private EvernoteAuthenticator authenticator;

    @Override
    public void onCreate() {
        this.authenticator = new EvernoteAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.authenticator.getIBinder();
    }
}
