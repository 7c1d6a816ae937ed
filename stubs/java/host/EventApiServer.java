package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Eventbrite and Meetup web APIs that their sync adapters read (the code's default
 * hosts are www.eventbriteapi.com and api.meetup.com), on this machine's loopback. It keeps the
 * events a test or a try stores in it and answers the requests the syncs make with the fields
 * they read; a request without the current token gets 401. The settings
 * "host.www.eventbriteapi.com" and "host.api.meetup.com" point the app at it.
 */
public class EventApiServer {
    private final HttpServer server;
    public String token = "";
    public String userName = "Pat";
    /** Eventbrite events (bookmarked, owned) and Meetup results (RSVP yes, maybe). */
    public final List<JSONObject> bookmarked = new ArrayList<>(), owned = new ArrayList<>(), yes = new ArrayList<>(), maybe = new ArrayList<>();

    public EventApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("host.www.eventbriteapi.com", base);
        System.setProperty("host.api.meetup.com", base);
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("host.www.eventbriteapi.com");
        System.clearProperty("host.api.meetup.com");
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "{}");
            return;
        }
        try {
            JSONObject body = new JSONObject();
            switch (path) {
                case "/v3/users/me":
                case "/members/self":
                    body.put("name", userName);
                    break;
                case "/v3/users/me/bookmarks":
                    body.put("pagination", new JSONObject().put("page_count", 1)).put("events", new JSONArray(bookmarked));
                    break;
                case "/v3/users/me/owned_events":
                    body.put("pagination", new JSONObject().put("page_count", 1)).put("events", new JSONArray(owned));
                    break;
                case "/v3/users/me/orders":
                    body.put("pagination", new JSONObject().put("page_count", 1)).put("orders", new JSONArray());
                    break;
                case "/2/events":
                    List<JSONObject> results = query.contains("rsvp=yes") ? yes : query.contains("rsvp=maybe") ? maybe : new ArrayList<JSONObject>();
                    boolean first = !query.contains("offset=") || query.contains("offset=0");
                    body.put("meta", new JSONObject().put("total_count", results.size()))
                            .put("results", new JSONArray(first ? results : new ArrayList<JSONObject>()));
                    break;
                default:
                    send(exchange, 404, "{}");
                    return;
            }
            send(exchange, 200, body.toString());
        } catch (JSONException e) {
            send(exchange, 500, "{}");
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        Loopback.send(exchange, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }
}
