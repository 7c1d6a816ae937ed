/*
 * Eventbrite account authenticator that adds nothing to AccountAuthenticator; it only passes the
 * context to the inherited constructor.
 */
package net.torbedex.cal.EventbriteSyncAdapter;

import android.content.Context;

import net.torbedex.cal.OAuth2Authenticator.AccountAuthenticator;

public class EventbriteAuthenticator extends AccountAuthenticator {
    public EventbriteAuthenticator(Context context) {
        super(context);
    }
}
