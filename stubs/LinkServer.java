/*
 * Stand-in for the link server that the library posts to, for runs on this machine. It is not
 * the real server: it answers from a properties file.
 *
 *   java stubs/LinkServer.java PORT FILE
 *
 * FILE holds appKey=<the key it accepts>, decode.<id>=<JSON> for POST /decode/<id>, and
 * install.<model>=<JSON> for POST /unbind/ from a device with that model. POST /report/install/
 * and /report/link/ print the posted fields. Run the library with -Dfm.server=http://127.0.0.1:PORT.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.TreeMap;

public class LinkServer {

    public static void main(String[] args) throws IOException {
        Properties links = new Properties();
        try (FileReader reader = new FileReader(args[1], StandardCharsets.UTF_8)) {
            links.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> handle(exchange, links));
        server.start();
        System.out.println("link server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange, Properties links) throws IOException {
        TreeMap<String, String> form = new TreeMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "POST only");
        } else if (!links.getProperty("appKey", "").equals(form.get("appKey"))) {
            answer(exchange, 401, "unknown appKey");
        } else if (path.startsWith("/decode/")) {
            String json = links.getProperty("decode." + path.substring("/decode/".length()));
            answer(exchange, json == null ? 404 : 200, json == null ? "unknown link" : json);
        } else if (path.equals("/unbind/")) {
            answer(exchange, 200, links.getProperty("install." + form.get("model"), ""));
        } else if (path.equals("/report/install/") || path.equals("/report/link/")) {
            System.out.println(path + " " + form);
            answer(exchange, 200, "");
        } else {
            answer(exchange, 404, "unknown path");
        }
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
