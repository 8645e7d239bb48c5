/*
 * The web server's own rules: the Origin check before the WebSocket upgrade, the session caps in
 * all and per address, and the server icon served from the server root.
 */
package com.github.dordario.simplewebchat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dordario.simplewebchat.TestServer.Client;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocketHandshakeException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebServerTest {
    @TempDir
    Path root;

    @Test
    void untrustedOriginsAreRefusedAndTheSessionCapsClose() throws Exception {
        // At most 2 sessions from one address and 3 in all.
        try (TestServer server = TestServer.start(root, "web-chat.max-sessions-per-ip", 2, "web-chat.max-sessions", 3)) {
            // A foreign Origin is refused during the handshake itself, so the connect fails and no
            // session counts against the caps.
            ExecutionException refused = assertThrows(ExecutionException.class, () -> server.connect("10.10.0.1", "http://evil.example"));
            // The handshake failure arrives wrapped in the ExecutionException, with the HTTP 403
            // response on its cause.
            assertEquals(403, ((WebSocketHandshakeException) refused.getCause()).getResponse().statusCode());

            server.client("10.10.0.2");
            server.client("10.10.0.2");
            Client third = server.connect("10.10.0.2", "http://localhost:" + server.port);
            TestServer.await(() -> third.closeCode != null);
            assertEquals(1008, third.closeCode);
            assertEquals("Too many connections from this IP.", third.closeReason);
            // Behind a proxy the client's own list comes first; the proxy's last entry counts.
            Client forwarded = server.connect("10.10.0.9, 10.10.0.2", "http://localhost:" + server.port);
            TestServer.await(() -> forwarded.closeCode != null);
            assertEquals("Too many connections from this IP.", forwarded.closeReason);
            server.client("10.10.0.3");
            Client fourth = server.connect("10.10.0.4", "http://localhost:" + server.port);
            TestServer.await(() -> fourth.closeCode != null);
            // The fourth address has no sessions of its own, so it is the total cap that refuses
            // it, with a different reason.
            assertEquals("Server connection limit reached.", fourth.closeReason);
        }
    }

    @Test
    void theServerIconComesFromTheServerRoot() throws Exception {
        // The bytes only need to come back unchanged; their values mean nothing here.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // The icon is written to the server root before the server starts, not to the plug-in's
        // folder.
        Files.write(root.resolve("server-icon.png"), png);
        try (TestServer server = TestServer.start(root)) {
            HttpResponse<byte[]> icon = TestServer.HTTP.send(
                    HttpRequest.newBuilder(URI.create("http://localhost:" + server.port + "/server-icon.png")).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, icon.statusCode());
            assertTrue(icon.headers().firstValue("Content-Type").orElse("").startsWith("image/png"));
            // The body is read as bytes so the icon can be compared exactly.
            assertArrayEquals(png, icon.body());
        }
    }
}
