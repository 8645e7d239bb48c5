/*
 * Test helper: the stand-in Paper server with SimpleWebChat enabled on it as the server itself
 * enables it (plugin.yml read from the classpath), its web server on a free port, and WebSocket
 * clients that send the page's Origin. Clients choose their address through X-Forwarded-For, which
 * the plug-in honours because the tests turn trust-proxies on.
 */
package com.github.dordario.simplewebchat;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import standin.StandInServer;

/**
 * Builds a server for each test: start writes config.yml from the bundled copy plus the test's
 * changes, enable loads SimpleWebChat through StandInServer and waits until the page answers over
 * HTTP, and close stops it. Console lines, player commands and joins go through line, run, as and
 * join, and run and as return only the lines sent during that call. Client opens a WebSocket with
 * the page's Origin and a chosen X-Forwarded-For address, does the hello and serverinfo exchange,
 * and queues incoming JSON frames for next and none to read in order. restart stops and enables
 * again on the same folder, so all state kept on disk carries over.
 */
final class TestServer implements AutoCloseable {
    /**
     * One HttpClient serves both the page requests and the WebSocket connections.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();

    final Path root;
    final int port;
    /**
     * Both fields are replaced by every enable, so after restart they refer to the new server and
     * plug-in.
     */
    StandInServer standIn;
    SimpleWebChat plugin;

    private TestServer(Path root, int port) {
        this.root = root;
        this.port = port;
    }

    /** Writes config.yml (the bundled one with these changes), enables the plug-in, waits for HTTP. */
    static TestServer start(Path root, Object... settings) throws Exception {
        // The port is found before config.yml is written, because the plug-in reads it from there
        // on enable.
        int port = freePort();
        File config = root.resolve("plugins/SimpleWebChat/config.yml").toFile();
        config.getParentFile().mkdirs();
        YamlConfiguration yaml;
        // The base is the config.yml bundled on the classpath, so every key the plug-in expects is
        // present.
        try (InputStream in = TestServer.class.getResourceAsStream("/config.yml")) {
            yaml = new YamlConfiguration();
            yaml.loadFromString(new String(in.readAllBytes()));
        }
        yaml.set("web-server-port", port);
        yaml.set("trust-proxies", true);
        // A one-second chat cooldown lets tests send messages close together; update checks are
        // off so no outside request is made.
        yaml.set("web-chat.cooldown-seconds", 1);
        yaml.set("updates.enabled", false);
        // settings are read as key, value pairs; an odd count throws on the last key, and a
        // non-String key fails the cast.
        for (int i = 0; i < settings.length; i += 2) {
            yaml.set((String) settings[i], settings[i + 1]);
        }
        yaml.save(config);
        TestServer server = new TestServer(root, port);
        server.enable();
        return server;
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, which is released when the socket closes so the
        // plug-in can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Changes config.yml and runs /webchat reload, as an admin would. */
    List<String> configure(Object... settings) {
        File config = root.resolve("plugins/SimpleWebChat/config.yml").toFile();
        // The current file is loaded rather than the bundled one, so changes from start and
        // earlier configure calls stay.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
        for (int i = 0; i < settings.length; i += 2) {
            yaml.set((String) settings[i], settings[i + 1]);
        }
        try {
            yaml.save(config);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The reload's console output is returned so callers can check it.
        return run("webchat reload");
    }

    void enable() throws Exception {
        standIn = new StandInServer(root.toFile());
        plugin = (SimpleWebChat) standIn.load(TestServer.class.getClassLoader());
        // Until the web server listens, the request throws and counts as not ready; await fails
        // the test after ten seconds.
        await(() -> {
            try {
                return get("/").statusCode() == 200;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Stops the server and starts a new one on the same folder, as a restart does. */
    void restart() throws Exception {
        // Stopping disables the plug-in so its stores are written before the new server reads the
        // same folder.
        standIn.stop();
        enable();
    }

    @Override
    public void close() {
        // Only an enabled plug-in is stopped, so a test that already stopped the server is not
        // stopped twice.
        if (plugin.isEnabled()) standIn.stop();
    }

    void line(String line) {
        standIn.line(line);
    }

    Player join(String name, String ip) {
        // The StandInServer "join" line creates the player at that address; the player is then
        // looked up by exact name.
        line("join " + name + " " + ip);
        return standIn.server().getPlayerExact(name);
    }

    List<String> console() {
        return standIn.server().getConsoleSender().received();
    }

    /** Runs a console line and returns the lines the console was sent meanwhile. */
    List<String> run(String line) {
        // Everything the console held before the command is skipped, so only this command's output
        // is returned.
        int before = console().size();
        line(line);
        return console().subList(before, console().size());
    }

    /** Runs a line as the player and returns what the player was sent meanwhile. */
    List<String> as(Player player, String line) {
        int before = player.received().size();
        line("as " + player.getName() + " " + line);
        return player.received().subList(before, player.received().size());
    }

    /** The pairing code /webchat link gives the player. */
    String linkCode(Player player) {
        String reply = String.join("\n", as(player, "webchat link"));
        // The code is the six digits after "code is"; if the reply has none, the assertion fails
        // and shows the whole reply.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("code is (\\d{6})").matcher(reply);
        assertTrue(m.find(), reply);
        return m.group(1);
    }

    HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A client from that address that said hello and got serverinfo. */
    Client client(String ip) throws Exception {
        return client(ip, null);
    }

    Client client(String ip, String guestId) throws Exception {
        Client client = connect(ip, "http://localhost:" + port);
        JsonObject hello = new JsonObject();
        hello.addProperty("type", "hello");
        // With no guestId, Gson stores the property as JSON null, so the server sees a hello
        // without a saved guest.
        hello.addProperty("guestId", guestId);
        client.send(hello);
        // The client is only returned once serverinfo has arrived, so serverInfo and identity()
        // are always set for callers.
        client.serverInfo = client.next("serverinfo");
        return client;
    }

    Client connect(String ip, String origin) throws Exception {
        Client client = new Client();
        // The Origin header matches the page's own address, and X-Forwarded-For sets the address
        // the plug-in sees, since the tests trust proxies.
        client.socket = HTTP.newWebSocketBuilder()
                .header("Origin", origin)
                .header("X-Forwarded-For", ip)
                .buildAsync(URI.create("ws://localhost:" + port + "/chat"), client)
                .get(5, TimeUnit.SECONDS);
        return client;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, 10_000);
    }

    static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked every 25 ms; once the deadline has passed and it still fails,
        // the test fails.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Condition not met in time");
            Thread.sleep(25);
        }
    }

    static boolean contains(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    static void assertSent(List<String> lines, String text) {
        assertTrue(contains(lines, text), "Expected a line with '" + text + "' in " + lines);
    }

    static String read(Path file) throws IOException {
        // A missing file reads as empty, so contains checks on it fail as assertions instead of
        // throwing.
        return Files.exists(file) ? Files.readString(file) : "";
    }

    /** A WebSocket client that queues every JSON frame it receives. */
    static final class Client implements WebSocket.Listener {
        /**
         * frames is consumed by next and none, while seen keeps every frame so a failed next can
         * list all that arrived.
         */
        final BlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();
        final List<JsonObject> seen = new CopyOnWriteArrayList<>();
        /**
         * Text messages may arrive in fragments; partial joins them until the last one.
         */
        private final StringBuilder partial = new StringBuilder();
        /**
         * Set on the WebSocket's listener thread and read from the test thread, hence volatile.
         */
        volatile Integer closeCode;
        volatile String closeReason;
        WebSocket socket;
        JsonObject serverInfo;

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // The fragment is copied into partial, so returning null and letting the WebSocket
            // reuse data loses nothing.
            partial.append(data);
            if (last) {
                JsonObject frame = JsonParser.parseString(partial.toString()).getAsJsonObject();
                partial.setLength(0);
                seen.add(frame);
                frames.add(frame);
            }
            // The WebSocket delivers each message only after request, so without this the client
            // would stop receiving after the first.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closeReason = reason;
            closeCode = statusCode;
            return null;
        }

        void send(JsonObject frame) {
            // join waits until the frame is sent, so a second send cannot start while one is still
            // pending and frames go out in order.
            socket.sendText(frame.toString(), true).join();
        }

        /** Sends {type, key1: value1, ...}. */
        void send(String type, Object... fields) {
            JsonObject frame = new JsonObject();
            frame.addProperty("type", type);
            for (int i = 0; i < fields.length; i += 2) {
                Object value = fields[i + 1];
                // Numbers and booleans keep their JSON types; anything else is cast to String, so
                // other types throw ClassCastException.
                if (value instanceof Number n) frame.addProperty((String) fields[i], n);
                else if (value instanceof Boolean b) frame.addProperty((String) fields[i], b);
                else frame.addProperty((String) fields[i], (String) value);
            }
            send(frame);
        }

        /** The next frame of that type, skipping others; fails after five seconds. */
        JsonObject next(String type) throws InterruptedException {
            long end = System.currentTimeMillis() + 5_000;
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                // Frames of other types are taken off the queue and dropped here, though seen
                // still holds them.
                JsonObject frame = frames.poll(left, TimeUnit.MILLISECONDS);
                if (frame != null && type.equals(frame.get("type").getAsString())) return frame;
            }
            throw new AssertionError("No '" + type + "' frame; saw " + seen);
        }

        /** The next frame of that type whose message contains text. */
        JsonObject next(String type, String text) throws InterruptedException {
            while (true) {
                // Each call to next gets its own five seconds, so this loop ends only on a match
                // or when no frame of the type arrives for five seconds.
                JsonObject frame = next(type);
                // The text is matched against the whole frame's JSON, not only its message field.
                if (frame.toString().contains(text)) return frame;
            }
        }

        /** True when no frame of that type arrives within the time. */
        boolean none(String type, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                // Frames of other types that arrive meanwhile are consumed and lost to later next
                // calls.
                JsonObject frame = frames.poll(left, TimeUnit.MILLISECONDS);
                if (frame != null && type.equals(frame.get("type").getAsString())) return false;
            }
            return true;
        }

        String identity() {
            // The identity comes from serverinfo at connect and does not follow later renames or
            // links.
            return serverInfo.get("clientIdentity").getAsString();
        }

        void close() {
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        }
    }
}
