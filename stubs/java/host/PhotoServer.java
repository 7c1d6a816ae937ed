package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the photo web API the picture chooser reads (the code's default host is
 * api.500px.com), on this machine's loopback: it keeps photos under the category ("only") or the
 * feature that a request asks for, or under its path (a gallery), lists those a request asks for
 * with the fields the app reads (images[0].url thumbnail, images[1].url picture, url,
 * user.fullname), and serves each picture as a small PNG. The setting "host.api.500px.com" points
 * the app at it.
 */
public class PhotoServer {
    private final HttpServer server;
    private final Map<String, List<String[]>> photos = new HashMap<>();

    public PhotoServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/", this::list);
        server.createContext("/img/", this::image);
        server.start();
        System.setProperty("host.api.500px.com", base());
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stores a photo under a category, feature or gallery path: its page path on the photo site and its photographer. */
    public synchronized void add(String category, String path, String photographer) {
        photos.computeIfAbsent(category, key -> new ArrayList<>()).add(new String[]{path, photographer});
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("host.api.500px.com");
    }

    private synchronized void list(HttpExchange exchange) throws IOException {
        Map<String, String> params = Loopback.params(exchange);
        // Every photo stored under the key comes back in one answer, with no page counts and
        // whatever paging the request asks for, while the photo API splits its results into pages.
        String key = params.getOrDefault("only", params.getOrDefault("feature", exchange.getRequestURI().getPath()));
        List<String[]> listed = photos.getOrDefault(key, new ArrayList<>());
        StringBuilder json = new StringBuilder("{\"photos\":[");
        for (int i = 0; i < listed.size(); i++) {
            String img = base() + "/img/" + i;
            json.append(i == 0 ? "" : ",").append("{\"url\":\"").append(listed.get(i)[0])
                    .append("\",\"user\":{\"fullname\":\"").append(listed.get(i)[1])
                    .append("\"},\"images\":[{\"url\":\"").append(img).append("/3.png\"},{\"url\":\"").append(img).append("/5.png\"}]}");
        }
        Loopback.send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A one-pixel PNG. */
    private void image(HttpExchange exchange) throws IOException {
        // Every image URL, whatever its index or size, gets this same pixel, while the photo API
        // serves the photo itself.
        Loopback.send(exchange, 200, "image/png", java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
    }
}
