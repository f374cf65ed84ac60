/*
 * Stand-in for the voice-notes server and its CDN, which no machine here reaches: a small HTTP
 * server on loopback. POST /upload_audio takes the multipart fields source, user_id, api and
 * length and the file sound_file, stores the file under a new id and answers
 * {"player_url": "<base>/p/<id>"}, or 400 when a part is missing; GET /uploads/<id> serves the
 * stored bytes, or 404.
 * Start it with: java -cp target/classes example.voicenotes.VoiceNotesServer [port]
 */
package example.voicenotes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoiceNotesServer {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final List<String> REQUIRED_PARTS = List.of("source", "user_id", "api", "length", "sound_file");

    private final HttpServer server;
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    public VoiceNotesServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload_audio", this::upload);
        server.createContext("/uploads/", this::download);
        server.start();
    }

    public String getBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if ("POST".equals(exchange.getRequestMethod()) && boundary.find()) {
            // ISO-8859-1 maps each byte to one char, so a file's bytes come back unchanged.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
                int headersEnd = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(part);
                if (headersEnd >= 0 && name.find() && name.start() < headersEnd) {
                    String content = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
                    parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        }
        if (!parts.keySet().containsAll(REQUIRED_PARTS)) {
            String json = "{\"error\": \"missing " + REQUIRED_PARTS.stream().filter(p -> !parts.containsKey(p)).toList() + "\"}";
            respond(exchange, 400, "application/json", json.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String id = String.valueOf(lastId.incrementAndGet());
        uploads.put(id, parts.get("sound_file"));
        String json = "{\"player_url\": \"" + getBaseUrl() + "/p/" + id + "\"}";
        respond(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        byte[] file = uploads.get(exchange.getRequestURI().getPath().substring("/uploads/".length()));
        if (file == null) {
            respond(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            respond(exchange, 200, "audio/mp4", file);
        }
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        VoiceNotesServer server = new VoiceNotesServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Voice notes server on " + server.getBaseUrl());
    }
}
