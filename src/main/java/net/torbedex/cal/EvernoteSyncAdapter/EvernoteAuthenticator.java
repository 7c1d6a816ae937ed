/*
 * Account authenticator whose callbacks only log their name under the tag Authenticator and do no
 * account work. addAccount and confirmCredentials return null, while editProperties, getAuthToken,
 * getAuthTokenLabel, updateCredentials and hasFeatures throw UnsupportedOperationException, so
 * those account manager operations fail for this account type. getAuthTokenLabel is the one
 * callback that throws without logging.
 */
package net.torbedex.cal.EvernoteSyncAdapter;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class EvernoteAuthenticator extends AbstractAccountAuthenticator {

    private Context context;

    public EvernoteAuthenticator(Context context) {
        super(context);
        // The constructor logs too, so each creation of the authenticator shows in the log.
        Log.e("Authenticator", "Constructor");
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        Log.e("Authenticator", "editProperties");
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        Log.e("Authenticator", "addAccount");
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        Log.e("Authenticator", "confirmCredentials");
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        Log.e("Authenticator", "getAuthToken");
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        Log.e("Authenticator", "updateCredentials");
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        Log.e("Authenticator", "hasFeatures");
        throw new UnsupportedOperationException();
    }
}
