/*
 * The authenticator is built once in onCreate, which runs before any onBind, so every bind returns
 * the binder of that same instance.
 */
package net.torbedex.cal.OAuth2Authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the account manager the authenticator for Trello accounts, which Settings links; Trello has
 * no sync of its own.
 */
public class TrelloAuthenticatorService extends Service {

    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
