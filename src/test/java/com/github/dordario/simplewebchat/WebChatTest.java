/*
 * Chat between the web and the game: both directions, the history a new page gets, the refusals
 * (too long, cooldown), the anti-spam mute that is stored and outlives a restart, and the password.
 */
package com.github.dordario.simplewebchat;

import static com.github.dordario.simplewebchat.TestServer.contains;
import static com.github.dordario.simplewebchat.TestServer.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dordario.simplewebchat.TestServer.Client;
import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebChatTest {
    @TempDir
    Path root;

    @Test
    void chatFlowsBothWaysAndANewPageGetsTheHistory() throws Exception {
        // Each test starts its own server in a fresh directory and closes it through
        // try-with-resources.
        try (TestServer server = TestServer.start(root)) {
            Client alice = server.client("10.3.0.1");
            Client bob = server.client("10.3.0.2");
            alice.send("chat", "message", "hello web");
            // Chat from a page reaches the server console as <identity> text, using the identity
            // the server gave that page.
            TestServer.await(() -> contains(server.console(), "<" + alice.identity() + "> hello web"));
            // The second page receives the same line, with the first page's identity as its
            // sender.
            assertEquals(alice.identity(), bob.next("chat", "hello web").get("sender").getAsString());

            server.join("Steve", "10.3.0.50");
            // A console line sends chat as the in-game player Steve, who must have joined first.
            server.line("chat Steve hi from the game");
            assertEquals("Steve", alice.next("chat", "hi from the game").get("sender").getAsString());
            server.line("say server news");
            // A say from the console reaches pages with [Server] as the sender.
            assertEquals("[Server]", alice.next("chat", "server news").get("sender").getAsString());

            // A page that connects later is sent a history frame holding both the web line and the
            // server line sent earlier.
            JsonObject history = server.client("10.3.0.3").next("history");
            assertTrue(history.toString().contains("hello web") && history.toString().contains("server news"));
        }
    }

    @Test
    void tooLongAndCooldownAreRefused() throws Exception {
        // A 30-second cooldown between messages from one page.
        try (TestServer server = TestServer.start(root, "web-chat.cooldown-seconds", 30)) {
            Client web = server.client("10.3.1.1");
            // 257 characters is over the length limit, and the refusal comes before any cooldown
            // starts.
            web.send("chat", "message", "x".repeat(257));
            assertEquals("TOO_LONG", web.next("error").get("code").getAsString());
            web.send("chat", "message", "first");
            // The second message arrives well inside the 30 seconds after the first, so it is
            // refused.
            web.send("chat", "message", "second");
            JsonObject cooldown = web.next("error");
            assertEquals("COOLDOWN", cooldown.get("code").getAsString());
            // The retry time counts down from 30 and only a moment has passed, so more than 25
            // seconds must remain.
            assertTrue(cooldown.get("retryAfterSeconds").getAsInt() > 25);
            // The refused message never reaches the console.
            assertFalse(contains(server.console(), "> second"));
        }
    }

    @Test
    void passingTheRateLimitMutesLongerEachOffenseAndTheMuteOutlivesARestart() throws Exception {
        // Only two messages a minute are allowed, so the third within the minute trips the
        // anti-spam mute.
        try (TestServer server = TestServer.start(root, "web-chat.max-messages-per-minute", 2)) {
            Client web = server.client("10.3.2.1");
            for (int i = 1; i <= 2; i++) {
                web.send("chat", "message", "message " + i);
                web.next("chat", "message " + i);
                // Sends are kept just over a second apart, so only the per-minute count of 2
                // decides the refusal of the third.
                Thread.sleep(1050);
            }
            web.send("chat", "message", "one too many");
            JsonObject muted = web.next("error");
            assertEquals("MUTED", muted.get("code").getAsString());
            // The first offense gives a 5-minute mute.
            assertEquals("Rate limit exceeded. You are muted for 5 minute(s).", muted.get("message").getAsString());
            // The unmute lifts the mute but keeps the offense count, so the next overflow counts
            // as a second offense.
            server.run("webchat unmute 10.3.2.1");
            web.send("chat", "message", "still too many");
            // Still within the same minute, the second offense gives a 1-hour mute, longer than
            // the first.
            assertEquals("Rate limit exceeded. You are muted for 1 hour(s).", web.next("error").get("message").getAsString());

            server.restart();
            assertTrue(read(root.resolve("plugins/SimpleWebChat/mute_state.yml")).contains("ip-10-3-2-1"));
            Client again = server.client("10.3.2.1");
            again.send("chat", "message", "am I still muted");
            // A new page from the same address after the restart is still muted.
            assertTrue(again.next("error").get("message").getAsString().startsWith("You are muted."));
        }
    }

    @Test
    void aPasswordUnlocksChat() throws Exception {
        try (TestServer server = TestServer.start(root, "require-password", true, "password", "s3cret")) {
            Client web = server.client("10.3.3.1");
            // The server-info frame tells a new page before it sends anything that a password is
            // needed.
            assertTrue(web.serverInfo.get("requiresPassword").getAsBoolean());
            web.send("chat", "message", "let me in");
            assertEquals("AUTH_REQUIRED", web.next("error").get("code").getAsString());
            web.send("auth", "password", "guess");
            // A wrong password fails without locking the page out, as the next attempt with the
            // right password succeeds.
            assertFalse(web.next("auth").get("success").getAsBoolean());
            web.send("auth", "password", "s3cret");
            assertTrue(web.next("auth").get("success").getAsBoolean());
            web.send("chat", "message", "let me in");
            // Only after a successful auth does the same message reach the console.
            TestServer.await(() -> contains(server.console(), "> let me in"));
        }
    }
}
