/*
 * Reuses the OAuth2 AccountAuthenticator unchanged for this package, passing it only the context.
 */
package net.torbedex.cal.MeetupSyncAdapter;

import android.content.Context;

import net.torbedex.cal.OAuth2Authenticator.AccountAuthenticator;

public class MeetupAuthenticator extends AccountAuthenticator {
  public MeetupAuthenticator(final Context context) {
    super(context);
  }
}
