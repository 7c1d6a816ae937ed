package org.a.a.a;

import org.a.d.j;

/**
 * Every endpoint is built from k(), so the nested subclasses only override k() to move all of them
 * to another host together.
 */
public class c extends org.a.a.a.b {

    public static class a_2 extends c {

        @Override
        protected String k() {
            return "https://sandbox.evernote.com";
        }
    }

    public static class b extends c {
        @Override
        protected String k() {
            return "https://app.yinxiang.com";
        }
    
    }

    protected String k() {
        return "https://www.evernote.com";
    }

    @Override
    public String i() {
        // i() and j() both return the same path, k() + "/oauth".
        return k() + "/oauth";
    }

    @Override
    public String j() {
        return k() + "/oauth";
    }

    @Override
    public String a(j requestToken) {
        // The value of requestToken.a() is inserted at %s.
        return String.format(k() + "/OAuth.action?oauth_token=%s", requestToken.a());
    }
}
