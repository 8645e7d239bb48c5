/*
 * Stand-in for Hangar, the plug-in repository the update checker asks. It serves one project on
 * 127.0.0.1: GET /api/v1/projects/<slug>/versions answers with one release of the given version,
 * whose Paper download points back here with the file's name and SHA-256, and /download/<name>
 * serves the jar. Any other slug gets 404. Start it with: <version> <jar> <port> [slug], then run
 * the server with -Dsimplewebchat.hangar-api=http://127.0.0.1:<port>/api/v1/projects/%s/versions
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Keeps one jar in memory and answers the versions and download paths from it, advertising either
 * the jar's own hash or a given one.
 */
public final class HangarStandIn {
    private final String slug;
    private final String version;
    private final byte[] jar;
    private final String fileName;
    private final String advertisedSha256;
    private HttpServer http;

    /** A null advertisedSha256 advertises the jar's real hash. */
    public HangarStandIn(String slug, String version, File jar, String advertisedSha256) throws Exception {
        this.slug = slug;
        this.version = version;
        this.jar = Files.readAllBytes(jar.toPath());
        this.fileName = slug + "-" + version + ".jar";
        this.advertisedSha256 = advertisedSha256 != null ? advertisedSha256
                : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(this.jar));
    }

    public static void main(String[] args) throws Exception {
        HangarStandIn hangar = new HangarStandIn(args.length > 3 ? args[3] : "simple-web-chat", args[0], new File(args[1]), null);
        hangar.start(Integer.parseInt(args[2]));
        System.out.println("Hangar stand-in serving " + hangar.slug + " v" + hangar.version + " at http://127.0.0.1:" + hangar.port());
    }

    /** Port 0 takes any free port; port() tells which. */
    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/v1/projects/", this::versions);
        http.createContext("/download/", exchange -> {
            boolean known = exchange.getRequestURI().getPath().equals("/download/" + fileName);
            reply(exchange, known ? 200 : 404, known ? jar : new byte[0], "application/java-archive");
        });
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void versions(HttpExchange exchange) throws IOException {
        // Only the path is compared, so query strings are ignored, and the body has no pagination
        // object; Hangar pages and filters its version list.
        if (!exchange.getRequestURI().getPath().equals("/api/v1/projects/" + slug + "/versions")) {
            reply(exchange, 404, "{\"message\":\"Not found\"}".getBytes(StandardCharsets.UTF_8), "application/json");
            return;
        }
        JsonObject fileInfo = new JsonObject();
        fileInfo.addProperty("name", fileName);
        fileInfo.addProperty("sizeBytes", jar.length);
        fileInfo.addProperty("sha256Hash", advertisedSha256);
        JsonObject paper = new JsonObject();
        paper.addProperty("downloadUrl", "http://127.0.0.1:" + port() + "/download/" + fileName);
        paper.add("fileInfo", fileInfo);
        JsonObject downloads = new JsonObject();
        downloads.add("PAPER", paper);
        JsonObject release = new JsonObject();
        release.addProperty("name", version);
        release.add("downloads", downloads);
        JsonArray result = new JsonArray();
        result.add(release);
        JsonObject body = new JsonObject();
        body.add("result", result);
        reply(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
