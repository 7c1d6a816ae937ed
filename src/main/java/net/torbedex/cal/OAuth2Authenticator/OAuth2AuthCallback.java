/*
 * Receives the OAuth redirect and pulls the token out of its data URI for the account type of the
 * running OAuth2AuthorizationActivity. It saves the token through that activity with a null
 * password and then closes both; when no such activity exists, it just finishes.
 */
package net.torbedex.cal.OAuth2Authenticator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class OAuth2AuthCallback extends Activity {

    String pendingUri;

    @Override
    protected void onNewIntent(Intent intent) {
        pendingUri = intent.getDataString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(OAuth2AuthorizationActivity.instance == null){
            finish();
        }else {
            onNewIntent(getIntent());
            // Reads the data string that the onNewIntent call above stored, so that call must come
            // first.
            String oauthToken = OAuth2AuthorizationActivity.extractToken(pendingUri, OAuth2AuthorizationActivity.instance.accountType);
            if (oauthToken != null) {
                OAuth2AuthorizationActivity.instance.saveAccountCredentials(OAuth2AuthorizationActivity.instance.getAccountLabel(), oauthToken, null);
                finish();
            }
            OAuth2AuthorizationActivity.instance.finish();
        }
    }
}
