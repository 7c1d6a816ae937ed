/*
 * Bound service that creates one FacebookAuthenticator in onCreate and returns that
 * authenticator's binder, so the account manager can reach it.
 */
package net.torbedex.cal.FacebookSyncAdapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FacebookAuthenticatorService extends Service {
    private FacebookAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new FacebookAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return authenticator.getIBinder();
    }
}
