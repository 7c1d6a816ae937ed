/*
 * Builds and sends the HTTP requests for the three account types. Each type has its own
 * authorization URL, its own API base and its own way of attaching the stored token: in the URL
 * query for one type and as a bearer header for the others. requestBody and sendRequest open the
 * connection. A 401 answer makes markReauthNeeded write 1 into CAL_SYNC9 of the type's calendars;
 * other errors are logged and give null. The JSON helpers parse what those two return and turn any
 * failure into null.
 */
package net.torbedex.cal.OAuth2Authenticator;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.torbedex.cal.Utils.ColorUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerAuth {

    /**
     * Every URL asks for response_type=token or sets a return URL, so the token arrives in the
     * redirect that OAuth2AuthCallback parses. Unknown types throw IllegalArgumentException.
     */
    public final static String getAuthUrl(String accountType){
        switch (accountType) {
            case "net.torbedex.cal.eventbrite":
                return "https://www.eventbrite.com/oauth/authorize?response_type=token&client_id=YOUR_EVENTBRITE_CLIENT_ID";
            case "net.torbedex.cal.meetup":
                return "https://secure.meetup.com/oauth2/authorize?client_id=YOUR_MEETUP_CLIENT_ID&response_type=token&set_mobile=on&scope=basic+ageless&redirect_uri=torbedex://logincallback";
            case "net.torbedex.cal.trello": {
                return "https://trello.com/1/authorize?expiration=never&scope=read,write&name=TorbeDex&key=YOUR_TRELLO_API_KEY&return_url=app://net.torbedex.cal/oauth/callback";
            }
            default: throw new IllegalArgumentException("Unknown account type: "+accountType);
        }
    }

    /**
     * Appends each params entry exactly as given, as name=value. The first entry uses ? and later
     * ones use &, except for the type whose base already holds key and token in its query and
     * therefore starts with &. For example, base B, path /p and params a=1 and b=2 give
     * B/p?a=1&b=2.
     */
    public final static String buildUrl(Context context, String accountType, String urlPath, String[] params) throws IllegalStateException {
        String url;
        String separator = "?";
        switch (accountType) {
            case "net.torbedex.cal.eventbrite":
                // The settings "host.<api host>" may point an API at another host.
                url = System.getProperty("host.www.eventbriteapi.com", "https://www.eventbriteapi.com") + "/v3"+urlPath;
                break;
            case "net.torbedex.cal.meetup":
                url = System.getProperty("host.api.meetup.com", "https://api.meetup.com") + urlPath;
                break;
            case "net.torbedex.cal.trello":
                // The stored token is read on every call and placed in the query string, which is
                // why applyAuthHeader adds no header for this type.
                url = "https://api.trello.com/1"+urlPath+"?key=YOUR_TRELLO_API_KEY&token="+ AccountAuthenticator.getStoredToken(context, AccountAuthenticator.accountFor(accountType));
                separator = "&";
                break;
            default: throw new IllegalArgumentException("Unknown account type: "+accountType);
        }
        if(params!=null)for(String param:params) {
            url+=separator+param;
            if (separator.equals("?")) separator = "&";
        }
        return url;
    }

    /**
     * All three types treat HTTP 401 as a refused token; unknown types throw.
     */
    public static final int getUnauthorizedCode(String accountType) {
        switch (accountType) {
            case "net.torbedex.cal.eventbrite":
            case "net.torbedex.cal.meetup":
            case "net.torbedex.cal.trello":
                return HttpURLConnection.HTTP_UNAUTHORIZED;
            default: throw new IllegalArgumentException("Unknown account type: "+accountType);
        }
    }

    private static void applyAuthHeader(Context context, HttpURLConnection connection, String accountType){
        switch (accountType) {
            case "net.torbedex.cal.eventbrite":
            case "net.torbedex.cal.meetup":
                // The token is read at request time, so a token saved by a new login is used by
                // the next request.
                connection.setRequestProperty("Authorization", "Bearer "+ AccountAuthenticator.getStoredToken(context, AccountAuthenticator.accountFor(accountType)));
                break;
            case "net.torbedex.cal.trello":
                break;
            default: throw new IllegalArgumentException("Unknown account type: "+accountType);
        }
    }

    /**
     * Returns null on any exception. This covers the null body after a 401 or an error code, and
     * the empty body left when the connection threw.
     */
    public static JSONObject requestJson(Context context, String accountType, String urlPath, String[] params){
        try{
            return new JSONObject(requestBody(context, accountType,urlPath,params));
        }catch(Exception ex){}
        return null;
    }


    public static JSONArray requestJsonArray(Context context, String accountType, String urlPath, String[] params){
        try{
            return new JSONArray(requestBody(context, accountType, urlPath, params));
        }catch(Exception ex){}
        return null;
    }

    /**
     * Uses the HttpURLConnection default GET. It returns null after a 401 (once the calendars are
     * marked) or after any code of 400 or more, and the body text on success. When an exception is
     * thrown it returns the empty string, because body keeps its initial value.
     */
    private static String requestBody(Context context, String accountType, String urlPath, String[] params){
        String body = "";
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL( buildUrl(context, accountType, urlPath,params));
            urlConnection = (HttpURLConnection) url.openConnection();
            applyAuthHeader(context,urlConnection,accountType);

            int code = urlConnection.getResponseCode();
            if(code == getUnauthorizedCode(accountType)){
                markReauthNeeded(context,accountType);
                return null;
            }else if(code>=400){
                //UNHANDLED ERROR
                Log.e("ServerAuth.userSignIn","Error ["+urlConnection.getResponseCode()+"] - "+urlConnection.getResponseMessage());
                return null;
            }

            body = readStream(new BufferedInputStream(urlConnection.getInputStream()));

        }catch (Exception ex){

            ex.printStackTrace();
        }finally{
            // The finally block also disconnects after the early returns above.
            try{
                if (urlConnection != null)
                    urlConnection.disconnect();
            }catch (Exception ex){

                ex.printStackTrace();
            }
        }
        return body;
    }

    /**
     * Reads one byte at a time until -1, then decodes all the bytes with the platform default
     * charset in toString(). The stream itself is not closed here.
     */
    private static String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i = is.read();
        while(i != -1) {
            bo.write(i);
            i = is.read();
        }
        return bo.toString();
    }

    /**
     * True whenever sendRequest returned a body, that is, a status below 400 other than 401 and no
     * exception; an empty body still counts.
     */
    public static boolean requestSucceeded(Context context, String accountType, String urlPath, String method, String[] params) {
        String resp = sendRequest(context, accountType, urlPath, method, params);
        return resp!=null;
    }

    /** A refused token marks the account's calendars, so the next start asks for a new login. */
    private static void markReauthNeeded(Context context, String accountType){
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = ColorUtils.addSyncAdapterParams(CalendarContract.Calendars.CONTENT_URI,
                AccountAuthenticator.labelForAccountType(accountType),accountType);
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.CAL_SYNC9,"1");
        // This update is not guarded, so a SecurityException here propagates into the try blocks
        // of requestBody and sendRequest, which catch it.
        contentResolver.update(uri, values, "account_type=?", new String[]{accountType});
    }

    /**
     * Params go into the URL query. Output mode and the method are set before connect(), because
     * HttpURLConnection rejects them once connected. Returns the body for a status below 400 other
     * than 401, and null otherwise, including after any exception.
     */
    public static String sendRequest(Context context, String accountType, String urlPath, String method, String[] params){
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL( buildUrl(context, accountType, urlPath,params));
            urlConnection = (HttpURLConnection) url.openConnection();
            // Only a method that carries a body opens the output, so a read stays a GET.
            if ("POST".equals(method) || "PUT".equals(method)) {
                urlConnection.setDoOutput(true);
                urlConnection.setChunkedStreamingMode(0);
            }
            urlConnection.setRequestMethod(method);
            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            if(code == getUnauthorizedCode(accountType)){
                markReauthNeeded(context,accountType);
            }else if(code>=400){
                //UNHANDLED ERROR
                Log.e("ServerAuth.userSignIn","Error ["+code+"] - "+urlConnection.getResponseMessage());
            }else{
                return readStream(new BufferedInputStream(urlConnection.getInputStream()));
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }finally{
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return null;
    }

    /**
     * Null when the request failed or the body is not a JSON object.
     */
    public static JSONObject requestJsonWithBody(Context context, String accountType, String urlPath, String method,  String[] params){
        JSONObject obj = null;
        String resp = sendRequest(context, accountType, urlPath, method, params);
        if(resp !=null)try{
            obj = new JSONObject(resp);
        }catch(JSONException e){}
        return obj;
    }

    public static String buildTokenRequest(String accountType, String username, String password, String tokenType) {
        // No token is fetched here; always returns null.
        return null;
    }
}
