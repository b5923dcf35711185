// Stand-in for the scene server (a server that commands devices, not rebuilt here): on 127.0.0.1 it
// takes a POST with the body {"sceneId":N} and answers {"messageCode":200,"success":true} when the
// Cookie header's JSESSIONID equals its session id, and a JSON with success false otherwise.
// Start: java stubs/host/sceneserver/SceneServer.java PORT SESSION_ID
package sceneserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SceneServer {
    private static final Pattern SCENE_ID = Pattern.compile("\"sceneId\"\\s*:\\s*(-?\\d+)");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("scene server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, String sessionId) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, sessionId));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, String sessionId) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher sceneId = SCENE_ID.matcher(body);
        boolean sessionOk = hasSession(exchange.getRequestHeaders().getFirst("Cookie"), sessionId);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body
                + (sessionOk ? " session ok" : " session refused"));
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"messageCode\":405,\"success\":false}");
        } else if (!sceneId.find()) {
            answer(exchange, 400, "{\"messageCode\":400,\"success\":false}");
        } else if (sessionOk) {
            answer(exchange, 200, "{\"messageCode\":200,\"success\":true}");
        } else {
            answer(exchange, 200, "{\"messageCode\":401,\"success\":false,\"message\":\"session out\"}");
        }
    }

    private static boolean hasSession(String cookieHeader, String sessionId) {
        if (cookieHeader != null) {
            for (String cookie : cookieHeader.split(";")) {
                if (cookie.trim().equals("JSESSIONID=" + sessionId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
