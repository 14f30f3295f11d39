// Stand-in for the hotel's site, which is not reachable here: a small server on the JDK's HttpServer.
// A POST carries a push token; with the session's Cookie it is registered for that session and the answer
// is a new random binding, without one the answer is 401. Any GET answers a small page naming its path.
// Tests and the start run it in-process; by hand: java -cp target/classes com.lanrinix.site.HotelSite <port>
package com.lanrinix.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class HotelSite {
    /** Registered tokens, by the session that registered them. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    private HotelSite() {}

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", HotelSite::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            String session = exchange.getRequestHeaders().getFirst("Cookie");
            String token = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (session == null || session.isEmpty()) {
                status = 401;
                answer = "";
            } else {
                tokens.put(session, token);
                answer = UUID.randomUUID().toString();
            }
        } else {
            answer = "<html><head><title>Harbor Stay</title></head><body>"
                + exchange.getRequestURI().getPath() + "</body></html>";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
