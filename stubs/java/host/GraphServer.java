package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Facebook Graph API that the Facebook sync reads through the Facebook SDK, as a
 * small HTTPS server on loopback (Loopback.https; stubs/hosts resolves graph.facebook.com to it). It
 * keeps one user and the events a test stores in it and answers /me, /{user}/events?type=… a page
 * of two at a time with an "after" cursor, and /{event}, each with the fields asked for. A request
 * without the current access token gets the Graph API's OAuth error, and one that a test marks
 * unavailable its server error. The SDK's own setting
 * FacebookSdk.setFacebookDomain("facebook.com:" + port) points the SDK at it.
 */
public class GraphServer {
    private static final int PAGE = 2;
    private final HttpsServer server;
    public final int port;
    public String token = "", userId = "1001", userName = "Pat";
    /** While set, a request whose path and query hold this text gets the Graph API's server error. */
    public String unavailable;
    /** Events by id: Graph event fields, the user's "rsvp_status", and "created" for the user's own events. */
    public final Map<String, JSONObject> events = new LinkedHashMap<>();

    public GraphServer() throws IOException {
        server = Loopback.https(0, this::answer);
        port = server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Whether an event is listed under /{user}/events?type=… */
    private static boolean listed(JSONObject event, String type) {
        if ("created".equals(type))
            return event.optBoolean("created");
        return ("maybe".equals(type) ? "unsure" : type).equals(event.optString("rsvp_status"));
    }

    /**
     * An empty fields list gives only the id here, while the Graph API answers with the node's
     * default fields.
     */
    private static JSONObject select(JSONObject object, String fields) throws JSONException {
        JSONObject out = new JSONObject().put("id", object.get("id"));
        for (String field : fields.split(","))
            if (object.has(field))
                out.put(field, object.get(field));
        return out;
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = Loopback.params(exchange);
        String path = exchange.getRequestURI().getPath().replaceFirst("^/v[0-9.]+", "").replaceFirst("^/+", "");
        String fields = params.containsKey("fields") ? params.get("fields") : "";
        try {
            if (unavailable != null && exchange.getRequestURI().toString().contains(unavailable)) {
                send(exchange, 500, error("An unexpected error has occurred.", "OAuthException", 2));
                return;
            }
            if (!token.equals(params.get("access_token"))) {
                send(exchange, 400, error("Invalid OAuth access token.", "OAuthException", 190));
                return;
            }
            if (path.equals("me")) {
                send(exchange, 200, select(new JSONObject().put("id", userId).put("name", userName), fields));
            } else if (path.equals(userId + "/events")) {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject event : events.values())
                    if (listed(event, params.get("type")))
                        list.add(event);
                int from = params.containsKey("after") ? Integer.parseInt(params.get("after")) : 0;
                int to = Math.min(list.size(), from + PAGE);
                JSONArray data = new JSONArray();
                for (JSONObject event : list.subList(Math.min(from, to), to))
                    data.put(select(event, fields));
                // The cursors here are plain list positions and no next-page URL is given, unlike
                // the Graph API, whose cursors are opaque strings and whose pages carry a "next"
                // link.
                JSONObject body = new JSONObject().put("data", data);
                // As the Graph API does, a page with entries carries a cursor to the next one.
                if (data.length() > 0)
                    body.put("paging", new JSONObject().put("cursors",
                            new JSONObject().put("before", String.valueOf(from)).put("after", String.valueOf(to))));
                send(exchange, 200, body);
            } else if (events.containsKey(path)) {
                send(exchange, 200, select(events.get(path), fields));
            } else {
                send(exchange, 400, error("Unsupported get request.", "GraphMethodException", 100));
            }
        } catch (JSONException | NumberFormatException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject error(String message, String type, int code) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code));
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        Loopback.send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
