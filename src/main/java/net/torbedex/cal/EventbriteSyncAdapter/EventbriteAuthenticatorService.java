/*
 * Bound service exposing an EventbriteAuthenticator: onCreate builds a new authenticator for this
 * service, and onBind returns that authenticator's binder for every bind request.
 */
package net.torbedex.cal.EventbriteSyncAdapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EventbriteAuthenticatorService extends Service {

    private EventbriteAuthenticator authenticator;

    @Override
    public void onCreate() {
        this.authenticator = new EventbriteAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.authenticator.getIBinder();
    }
}
