/*
 * The web page the plug-in deploys and serves, and a browser-like client on /chat: it joins as a
 * guest and its chat reaches the game.
 */
package com.github.dordario.simplewebchat;

import static com.github.dordario.simplewebchat.TestServer.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dordario.simplewebchat.TestServer.Client;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebPageTest {
    @TempDir
    Path root;

    @Test
    void pageAndScriptAreServedAndAGuestsChatReachesTheGame() throws Exception {
        // The server is closed by try-with-resources even when an assertion fails.
        try (TestServer server = TestServer.start(root)) {
            HttpResponse<String> page = server.get("/");
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("<script src=\"app.js\"></script>"));
            // The page's policy allows scripts only from its own origin, which is why the page
            // loads app.js as a separate file.
            assertTrue(page.headers().firstValue("Content-Security-Policy").orElse("").contains("script-src 'self'"));
            HttpResponse<String> script = server.get("/app.js");
            assertEquals(200, script.statusCode());
            // The script connects its WebSocket to the /chat path.
            assertTrue(script.body().contains("'/chat'"));

            Client web = server.client("127.0.0.1");
            // A page that is not linked gets a guest identity of Guest followed by digits and
            // _WEB.
            assertTrue(web.identity().matches("Guest\\d+_WEB"), web.identity());
            // Each of these frames, sent to a new page on connecting, is read before chatting.
            for (String frame : new String[]{"history", "players", "auth_state", "room_state"}) {
                web.next(frame);
            }
            web.send("chat", "message", "hello from the page");
            TestServer.await(() -> contains(server.console(), "<" + web.identity() + "> hello from the page"));
        }
    }
}
