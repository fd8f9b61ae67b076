// Stand-in for the tracking server, for trying the library on this machine.
// Run: java stubs/server/TrackingServer.java PORT   (listens on 127.0.0.1)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a local HTTP server that logs every request and hands out numeric device IDs. Activation
 * requests have their imei, android_id and oaid pairs joined into a key, and the same key always
 * gets back the same ID. Custom-event requests get a bare success reply, and any other path gets a
 * 404. The static map is shared by all requests, and handle is synchronized to keep it consistent.
 */
public class TrackingServer {
    /**
     * Matches only compact "name":"value" pairs, with no spaces around the colon and no escaped
     * quotes inside the value.
     */
    private static final Pattern ID = Pattern.compile("\"(imei|android_id|oaid)\":\"([^\"]*)\"");
    private static final Map<String, Integer> devices = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", TrackingServer::handle);
        server.start();
        System.out.println("listening on 127.0.0.1:" + args[0]);
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(path + " " + body);
        String answer = null;
        if (path.equals("/app/activate.tracking")) {
            StringBuilder key = new StringBuilder();
            Matcher m = ID.matcher(body);
            while (m.find()) {
                // Pairs keep their order in the body, so {"oaid":"x","imei":"1"} gives the key
                // "oaid=x;imei=1;". The same IDs in another order make a different key.
                key.append(m.group(1)).append('=').append(m.group(2)).append(';');
            }
            // A new key gets the map size plus one before it is added, so devices are numbered 1,
            // 2, 3 in the order first seen. Bodies with no ID fields all share the empty key.
            int id = devices.computeIfAbsent(key.toString(), k -> devices.size() + 1);
            System.out.println("device_id " + id);
            answer = "{\"ret\":0,\"data\":{\"device_id\":" + id + "}}";
        } else if (path.equals("/app/custom_event.tracking")) {
            answer = "{\"ret\":0}";
        }
        byte[] out = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
