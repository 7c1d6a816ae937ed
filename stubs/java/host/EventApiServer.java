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
 * they read, Eventbrite's lists two to a page; a request without the current token gets 401. The
 * settings "host.www.eventbriteapi.com" and "host.api.meetup.com" point the app at it.
 */
public class EventApiServer {
    private final HttpServer server;
    public String token = "";
    public String userName = "Pat";
    /** Eventbrite events (bookmarked, owned, ordered: the user holds tickets) and Meetup results (RSVP yes, maybe). */
    public final List<JSONObject> bookmarked = new ArrayList<>(), owned = new ArrayList<>(), ordered = new ArrayList<>(),
            yes = new ArrayList<>(), maybe = new ArrayList<>();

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
        int number = Integer.parseInt(Loopback.params(exchange).getOrDefault("page", "1"));
        try {
            JSONObject body = new JSONObject();
            switch (path) {
                // Either user record holds only a name, whereas Eventbrite's and Meetup's user
                // records carry many more fields.
                case "/v3/users/me":
                case "/members/self":
                    body.put("name", userName);
                    break;
                case "/v3/users/me/bookmarks":
                    page(body, "events", bookmarked, number);
                    break;
                case "/v3/users/me/owned_events":
                    page(body, "events", owned, number);
                    break;
                case "/v3/users/me/orders":
                    List<JSONObject> orders = new ArrayList<>();
                    for (JSONObject event : ordered) orders.add(new JSONObject().put("event_id", event.getLong("id")));
                    page(body, "orders", orders, number);
                    break;
                case "/2/events":
                    List<JSONObject> results = query.contains("rsvp=yes") ? yes : query.contains("rsvp=maybe") ? maybe : new ArrayList<JSONObject>();
                    // All results arrive on the first page (no offset, or offset 0), and any other
                    // offset gives an empty list, whereas Meetup splits results into pages of its
                    // page size.
                    boolean first = !query.contains("offset=") || query.contains("offset=0");
                    body.put("meta", new JSONObject().put("total_count", results.size()))
                            .put("results", new JSONArray(first ? results : new ArrayList<JSONObject>()));
                    break;
                default:
                    // An ordered event, by its id.
                    for (JSONObject event : ordered)
                        if (path.equals("/v3/events/" + event.getLong("id"))) body = event;
                    // Bookmarked and owned events are not served by id here, only ordered ones,
                    // while Eventbrite answers for any event the token may see.
                    if (body.length() == 0) {
                        send(exchange, 404, "{}");
                        return;
                    }
            }
            send(exchange, 200, body.toString());
        } catch (JSONException e) {
            send(exchange, 500, "{}");
        }
    }

    /** One page of a list, two items to a page, as Eventbrite pages its lists. */
    private static void page(JSONObject body, String key, List<JSONObject> items, int page) throws JSONException {
        body.put("pagination", new JSONObject().put("page_number", page).put("page_count", (items.size() + 1) / 2))
                .put(key, new JSONArray(items.subList(Math.min(items.size(), 2 * page - 2), Math.min(items.size(), 2 * page))));
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        Loopback.send(exchange, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }
}
