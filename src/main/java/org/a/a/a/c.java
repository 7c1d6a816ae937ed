package org.a.a.a;

import org.scribe.model.Token;

/**
 * Every endpoint is built from serviceUrl(), so the nested subclasses only override serviceUrl() to move all of them
 * to another host together.
 */
public class c extends org.a.a.a.b {

    public static class a_2 extends c {

        @Override
        protected String serviceUrl() {
            return "https://sandbox.evernote.com";
        }
    }

    public static class b extends c {
        @Override
        protected String serviceUrl() {
            return "https://app.yinxiang.com";
        }
    
    }

    protected String serviceUrl() {
        return "https://www.evernote.com";
    }

    @Override
    public String getRequestTokenEndpoint() {
        // Both endpoints are the same path, serviceUrl() + "/oauth".
        return serviceUrl() + "/oauth";
    }

    @Override
    public String getAccessTokenEndpoint() {
        return serviceUrl() + "/oauth";
    }

    @Override
    public String getAuthorizationUrl(Token requestToken) {
        // The value of requestToken.getToken() is inserted at %s.
        return String.format(serviceUrl() + "/OAuth.action?oauth_token=%s", requestToken.getToken());
    }
}
