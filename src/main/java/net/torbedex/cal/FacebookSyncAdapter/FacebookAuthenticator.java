/*
 * Supplies an Android account authenticator that performs no real authentication. Most overrides
 * log their own name at error level and then either return null or throw
 * UnsupportedOperationException; getAuthTokenLabel throws without logging. The binder exposed by
 * the base class is what FacebookAuthenticatorService hands out, so every account manager call for
 * this account type ends in one of these stubs.
 */
package net.torbedex.cal.FacebookSyncAdapter;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

// The actual authenticator that responds to authentication requests.
public class FacebookAuthenticator extends AbstractAccountAuthenticator {
    private Context context;

    public FacebookAuthenticator(Context context) {
        super(context);
        Log.e("Authenticator", "Constructor");
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response,
                                 String accountType) {
        Log.e("Authenticator", "editProperties");
        // Throws instead of returning a bundle, so any request to edit account properties fails
        // with an exception raised here.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response,
                             String accountType, String authTokenType, String[] requiredFeatures,
                             Bundle options) throws NetworkErrorException {
        Log.e("Authenticator", "addAccount");
        // Returns null instead of a bundle or an intent, so adding an account through the account
        // manager creates nothing in this method.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                     Account account, Bundle options) throws NetworkErrorException {
        Log.e("Authenticator", "confirmCredentials");
        // Also returns null, so credential confirmation produces no result bundle from this
        // method.
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
                               Account account, String authTokenType, Bundle options)
            throws NetworkErrorException {
        Log.e("Authenticator", "getAuthToken");
        throw new UnsupportedOperationException();
    }

    /**
     * The only override that throws without logging first.
     */
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account, String authTokenType, Bundle options)
            throws NetworkErrorException {
        Log.e("Authenticator", "updateCredentials");
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account, String[] features) throws NetworkErrorException {
        Log.e("Authenticator", "hasFeatures");
        throw new UnsupportedOperationException();
    }
}
