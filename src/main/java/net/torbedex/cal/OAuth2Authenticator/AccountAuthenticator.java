/*
 * Connects the system account manager to this app's OAuth login for three fixed account types,
 * each allowed a single account whose name is a fixed label. The token is kept in two places: in a
 * column of the calendar rows for the account type, which is read first, and as the account
 * manager's auth token under the empty token type, which is the fallback. When no token is found,
 * getAuthToken and addAccount return an intent for OAuth2AuthorizationActivity, which saves the
 * new token. invalidateAccount clears both stores, and startReauthIfNeeded restarts the login when
 * the calendar rows ask for it.
 */
package net.torbedex.cal.OAuth2Authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.Utils.ColorUtils;

public class AccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Kept from the constructor because the overridden callbacks get no context, but they need one
     * for the calendar provider and for building intents.
     */
    Context context;

    /**
     * Property editing, token labels, credential checks, credential updates and feature queries
     * are not handled; each of these returns null.
     */
    @Override
    public Bundle editProperties(
            AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(
            AccountAuthenticatorResponse response,
            Account account,
            Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle updateCredentials(
            AccountAuthenticatorResponse response,
            Account account,
            String authTokenType,
            Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle hasFeatures(
            AccountAuthenticatorResponse response,
            Account account,
            String[] features) throws NetworkErrorException {
        return null;
    }

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Only one account per type is allowed. If any token is already stored for the type's fixed
     * account, the reply is an error bundle with code 1001 instead of a login intent. Otherwise
     * the intent carries the add-new flag, so the login adds the account instead of only setting
     * its password.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        Bundle result;
        if(getStoredToken(context, accountFor(accountType)) !=null){
            result = new Bundle();
            result.putInt(AccountManager.KEY_ERROR_CODE, 1001);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "Only one account of this type is allowed");
        }else {
            result = buildAuthBundle(response, accountType, authTokenType, true);
        }
        return result;
    }

    /**
     * Returns the fixed account name for each type. These strings must match
     * OAuth2AuthorizationActivity.getAccountLabel, because the accounts and the calendar
     * sync-adapter URIs are both built from them. Any other type throws
     * UnsupportedOperationException.
     */
    static public String labelForAccountType(String accountType){
        switch (accountType) {
            case "net.torbedex.cal.eventbrite":
                return "\u2009Eventbrite";
            case "net.torbedex.cal.meetup":
                return "\u200aMeetup";
            case "net.torbedex.cal.trello":
                return "\u2008Trello";
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Builds the one account a type may have, so Account.equals, which compares name and type,
     * matches the stored account of that type.
     */
    public static Account accountFor(String accountType) {
        String label = labelForAccountType(accountType);
        return new Account(label, accountType);
    }

    /** The account as AccountManager holds it, or null when it is not added. */
    public static Account findAccount(Context context, Account account) {
        for (Account held : AccountManager.get(context).getAccountsByType(account.type))
            if (held.equals(account)) return held;
        return null;
    }

    public static void removeAccount(Context context, Account account) {
        AccountManager.get(context).removeAccountExplicitly(account);
    }

    /**
     * Reads column 18 of CalActivity.calendarProjection in the first calendar row of the account's
     * type. Failures during the query or the read, including a SecurityException when calendar
     * permission is missing, are swallowed and leave the token null. The fallback then peeks the
     * empty token type, which is the same one saveAccountCredentials uses when the login gave no
     * token type.
     */
    public static String getStoredToken(Context context, Account account){
        ContentResolver contentResolver = context.getContentResolver();
        String authToken = null;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI, CalActivity.calendarProjection,
                    "account_type=?", new String[]{account.type}, null);
        }catch (SecurityException ex){
        }catch (Exception ex){}
        try {
            if(cursor!= null &&cursor.moveToFirst() && !cursor.isNull(18))
                authToken = cursor.getString(18);
        }catch (Exception ex){}
        if(cursor!= null)cursor.close();

        // Fall back to the account manager when the calendar holds no token.
        if(authToken ==null)
            authToken = AccountManager.get(context).peekAuthToken(account,"");
        return authToken;
    }

    /**
     * Returns true, meaning no login was started, in these cases: the query throws, a
     * SecurityException leaves the cursor null, there are no rows, or the first row's column 17 is
     * null or not 1. Only a value of 1 there launches the login activity without the add-new flag
     * and returns false.
     */
    public static boolean startReauthIfNeeded(Context context, Account account){
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI, CalActivity.calendarProjection,
                    "account_type=?", new String[]{account.type}, null);
        }catch (SecurityException e1){
        }catch (Exception ex){
            return true;
        }
        try {
            if (cursor == null || !cursor.moveToFirst() || cursor.isNull(17) || cursor.getInt(17)!=1)
                return true;
        }catch (Exception ex){
            return true;
        }finally {
            if (cursor != null) cursor.close();
        }
        try{
            // The login starts with an empty token type. A failed launch is ignored, and false is
            // still returned.
            context.startActivity(createAuthIntent(context, account.type, "", false));
        }catch (Exception ignore){}

        return false;
    }

    /**
     * A non-empty stored token is returned at once in the result bundle. A null or empty token
     * yields the login intent without the add-new flag, so the login only updates the existing
     * account's password and token.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) throws NetworkErrorException {
        Bundle result;
        String authToken;
        if(!TextUtils.isEmpty(authToken = getStoredToken(context, account))){
            result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        }else {
            result = buildAuthBundle(response, account.type, authTokenType, false);
        }
        return result;
    }

    /**
     * The token must be read before either store is cleared, because invalidateAuthToken needs its
     * value. After that, the password is cleared and CAL_SYNC10 is nulled on every calendar of the
     * type through the sync-adapter URI.
     */
    public static void invalidateAccount(Context context, Account account){
        String authToken = getStoredToken(context,account);
        AccountManager accountManager = AccountManager.get(context);
        accountManager.invalidateAuthToken(account.type, authToken);
        accountManager.clearPassword(account);
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = ColorUtils.addSyncAdapterParams(CalendarContract.Calendars.CONTENT_URI,
                labelForAccountType(account.type), account.type);
        ContentValues values = new ContentValues();
        values.putNull(CalendarContract.Calendars.CAL_SYNC10);
        try {
            // A SecurityException from the calendar update is ignored; the account-manager side
            // has already been cleared by then.
            contentResolver.update(uri, values, "account_type=?", new String[]{account.type});
        }catch(SecurityException ignore){
        }
    }

    /**
     * A bundle that holds only KEY_INTENT asks the account manager to start the login activity
     * instead of returning a token now.
     */
    private Bundle buildAuthBundle(AccountAuthenticatorResponse response, String accountType,
                                   String authTokenType, boolean createNew) {
        final Bundle bundle = new Bundle();

        final Intent intent = createAuthIntent(context, accountType, authTokenType, createNew);

        bundle.putParcelable(AccountManager.KEY_INTENT, intent);

        return bundle;
    }

    /**
     * The account extra carries the type and tokentype carries the requested token type. addnew is
     * set only when creating; OAuth2AuthorizationActivity reads it to choose between adding the
     * account and only setting its password.
     */
    private static Intent createAuthIntent(Context context, String accountType, String authTokenType, boolean createNew) {
        Intent intent = new Intent(context, OAuth2AuthorizationActivity.class);

        intent.putExtra("account",accountType);
        intent.putExtra("tokentype",authTokenType);
        if(createNew) intent.putExtra("addnew", true);
        return intent;
    }
}
