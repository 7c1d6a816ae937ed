/*
 * Runs the login for one account. For the three known types it opens the authorization page in a
 * custom tab, and OAuth2AuthCallback handles the redirect through the static instance. For any
 * other type it shows an email and password form, whose background task asks ServerAuth for a
 * token. Either way, saveAccountCredentials stores the token in the calendar rows and the account
 * manager and sets the authenticator result, which the account manager receives when the activity
 * finishes. The intent extras account, tokentype and addnew, set by AccountAuthenticator, choose
 * the type, the token type and whether the account is added or only updated.
 */
package net.torbedex.cal.OAuth2Authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.torbedex.cal.R;
import net.torbedex.cal.Utils.ColorUtils;

public class OAuth2AuthorizationActivity extends AccountAuthenticatorActivity {

    /**
     * Set in onCreate to the most recently created activity, so that OAuth2AuthCallback can reach
     * it after the custom tab returns.
     */
    static OAuth2AuthorizationActivity instance;

    /**
     * The running login task, if any.
     */
    private LoginTask loginTask = null;

    // UI references.
    private AutoCompleteTextView emailView;
    private EditText passwordView;
    private View progressView;
    private View formView;
    /**
     * Package-visible so that OAuth2AuthCallback can choose the token parameter for this type. It
     * is null when the intent lacks the extra.
     */
    String accountType;
    private String tokenType;
    /**
     * True only when the intent carries addnew, which AccountAuthenticator.addAccount sets.
     */
    private boolean addNewAccount = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Intent intent = getIntent();
        accountType = intent.getStringExtra("account");
        // Without a type nothing else is set up, but the static instance already points to this
        // activity.
        if(accountType==null)return;

        tokenType = intent.getStringExtra("tokentype");
        addNewAccount = intent.getBooleanExtra("addnew",false);

        // Known types use the browser flow; the form below serves any other type.
        if (isKnownAccountType()) {
            final CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setStartAnimations(OAuth2AuthorizationActivity.this, R.anim.enter_right, R.anim.enter_left);
                    builder.setExitAnimations(OAuth2AuthorizationActivity.this, R.anim.enter_left, R.anim.exit_right);
                    CustomTabsIntent customTabsIntent = builder.build();
                    // NEW_TASK together with NO_HISTORY keeps the tab out of the back stack, so it
                    // is dropped once the redirect leaves it.
                    customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // The URL comes from ServerAuth.getAuthUrl, which covers exactly the types
                    // that isKnownAccountType accepts.
                    client.warmup(0L);
                    String url = ServerAuth.getAuthUrl(accountType);
                    customTabsIntent.launchUrl(OAuth2AuthorizationActivity.this, Uri.parse(url));
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {}
            };
            // Binds to the browser's custom-tabs service by package name. The tab opens only in
            // the connection callback, so nothing is shown if that service cannot be bound.
            CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", connection);
        }else{
            // The webview is hidden, and the email and password form is wired up in its place.
            findViewById(R.id.webview).setVisibility(View.GONE);

            // Set up the login form.
            emailView = (AutoCompleteTextView) findViewById(R.id.email);

            passwordView = (EditText) findViewById(R.id.password);
            passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // Both the login IME action id and IME_NULL, which the enter key sends, start
                    // the login.
                    if (id == R.id.login || id == EditorInfo.IME_NULL) {
                        attemptLogin();
                        return true;
                    }
                    return false;
                }
            });

            Button signInButton = (Button) findViewById(R.id.email_sign_in_button);
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptLogin();
                }
            });

            formView = findViewById(R.id.login_form);
            progressView = findViewById(R.id.login_progress);


        }

    }

    /**
     * Must return the same names as AccountAuthenticator.labelForAccountType, so that the result
     * bundle's account name matches the account built by accountFor. Unknown types throw
     * IllegalArgumentException.
     */
    String getAccountLabel(){
        switch (accountType) {
            case "net.torbedex.cal.eventbrite":
                return "\u2009Eventbrite";
            case "net.torbedex.cal.meetup":
                return "\u200aMeetup";
            case "net.torbedex.cal.trello":
                return "\u2008Trello";
            default: throw new IllegalArgumentException("Unknown account type: "+accountType);
        }
    }

    /**
     * A null accountType would throw in this switch, but onCreate returns before calling it.
     */
    boolean isKnownAccountType(){
        switch (accountType) {
            case "net.torbedex.cal.eventbrite":
            case "net.torbedex.cal.meetup":
            case "net.torbedex.cal.trello":
                return true;
            default: return false;
        }
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     */
    private void attemptLogin() {
        // A second attempt is ignored while a task runs. The field is cleared only when the task
        // ends or is cancelled.
        if (loginTask != null) {
            return;
        }

        // Reset errors.
        emailView.setError(null);
        passwordView.setError(null);

        // Store values at the time of the login attempt.
        String email = emailView.getText().toString();
        String password = passwordView.getText().toString();

        // Show a progress spinner, and kick off a background task to
        // perform the user login attempt.
        showProgress(true);
        loginTask = new LoginTask(email,password);
        loginTask.execute((Void) null);
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set both before the fade and in its end listener, so the final state
            // holds once the animation finishes.
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Stores a login's token in three places, in this order: the authenticator result, every
     * calendar row of the type (through the sync-adapter URI), and the account manager. A
     * SecurityException on the calendar update is ignored, so the account-manager steps still run.
     * It is called from the callback activity with a null password and from LoginTask on its
     * worker thread.
     */
    void saveAccountCredentials(String accountName, String authToken, String password){
        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        result.putString("pwd",password);
        // AccountAuthenticatorActivity keeps this bundle and sends it to the waiting
        // account-manager request when the activity finishes.
        setAccountAuthenticatorResult(result);
        try {
            ContentResolver contentResolver = getContentResolver();
            Uri uri = ColorUtils.addSyncAdapterParams(CalendarContract.Calendars.CONTENT_URI,
                    AccountAuthenticator.labelForAccountType(accountType), accountType);
            ContentValues values = new ContentValues();
            // Clearing CAL_SYNC9 undoes the value 1 that ServerAuth.markReauthNeeded writes after
            // a refused token.
            values.putNull(CalendarContract.Calendars.CAL_SYNC9);
            // The calendar keeps the account's token, which the syncs read first.
            values.put(CalendarContract.Calendars.CAL_SYNC10, authToken);
            contentResolver.update(uri, values, "account_type=?", new String[]{accountType});
        }catch (SecurityException ex){
        }

        // The account is always the type's fixed one from accountFor, whatever account name the
        // result bundle carries.
        final Account account = AccountAuthenticator.accountFor(accountType);
        final AccountManager accountManager = AccountManager.get(this);

        // The account is added only on the add-new path; otherwise it is expected to exist
        // already, and only its password is set.
        if(addNewAccount) {
            accountManager.addAccountExplicitly(account, password, null);
        } else {
            accountManager.setPassword(account, password);
        }
        // A new login's token is stored for a re-login too, so syncs use it.
        if(tokenType==null)tokenType="";
        // A null token type has just become the empty one, which is the type getStoredToken's
        // fallback peeks, so a login started without a token type is still found.
        accountManager.setAuthToken(account, tokenType, authToken);
    }

    /**
     * Chooses the query parameter by type: token= for one type and access_token= for the other
     * two. Other types throw UnsupportedOperationException. A null return means the parameter was
     * absent.
     */
    static String extractToken(String dataString, String accountType) {
        switch (accountType){
            case "net.torbedex.cal.trello":
                return extractUrlParam(dataString, "token=");
            case "net.torbedex.cal.eventbrite":
            case "net.torbedex.cal.meetup":
                return extractUrlParam(dataString, "access_token=");
            default:
                throw new UnsupportedOperationException();
        }
    }
    /**
     * Uses the first match of startWith anywhere in the string, so token= also matches inside
     * access_token=. For startWith token= and a data string ending in ?token=ab12&x=1, the loop
     * adds a, b, 1 and 2 and stops at &, giving ab12. An absent key gives null; a key followed at
     * once by a reserved character or by the end gives an empty string.
     */
    static String extractUrlParam(String dataString, String startWith) {
        int start = dataString.indexOf(startWith);
        String token = "";
        if (start != -1) {
            // Collect characters up to the next reserved URL character.
            for (int i = start+startWith.length(); i < dataString.length(); i++) {
                String c = dataString.substring(i, i + 1);
                if (":/?#[]@!$&'()*+,;=".contains(c)) break;
                token += c;
            }
        } else {
            return null;
        }
        return token;
    }

    /**
     * Represents an asynchronous login task used to authenticate the user.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String email;
        private final String password;

        LoginTask(String email, String password) {
            this.email = email;
            this.password = password;
        }

        /**
         * Runs on a worker thread, so the token request and the provider and account-manager
         * writes in saveAccountCredentials stay off the UI thread.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            String authToken = ServerAuth.buildTokenRequest(accountType, email, password, tokenType);
            // Without a token nothing is stored, and the form asks again.
            if (authToken == null || authToken.isEmpty())
                return false;
            saveAccountCredentials(email, authToken, password);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // onPostExecute runs on the UI thread, where the views may be touched.
            onLoginResult(success);
        }

        protected void onLoginResult(Boolean success) {
            // Clearing the task first lets attemptLogin start again after a failure. On success,
            // finishing delivers the saved result.
            loginTask = null;
            showProgress(false);
            if (success) {
                finish();
            } else {
                passwordView.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task restores the form without saving anything.
            loginTask = null;
            showProgress(false);
        }

    }
}
