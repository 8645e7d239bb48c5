/*
 * Whispers between the web and the game in every direction, replies, and what stops them: the
 * recipient's whisper mode and ignore list, and the rule that guests may not whisper.
 */
package com.github.dordario.simplewebchat;

import static com.github.dordario.simplewebchat.TestServer.assertSent;
import static com.github.dordario.simplewebchat.TestServer.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dordario.simplewebchat.TestServer.Client;
import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WhisperTest {
    @TempDir
    static Path root;
    /**
     * One server is shared by every test; each test uses its own addresses and puts back any
     * whisper setting it changes.
     */
    static TestServer server;
    static Player alex;
    static Client steveWeb;

    /** Steve links a page and leaves the game; Alex stays in game. */
    @BeforeAll
    static void start() throws Exception {
        // The whisper cooldown is zero so that the several whispers across tests are not refused
        // for coming too fast.
        server = TestServer.start(root, "web-chat.whispers.cooldown-seconds", 0);
        Player steve = server.join("Steve", "10.6.0.1");
        steveWeb = server.client("10.6.0.10");
        steveWeb.send("link_pair", "code", server.linkCode(steve));
        steveWeb.next("link_result");
        // Steve leaves the game after linking, so his page, named Steve_WEB, stands for him while
        // he is offline.
        server.line("quit Steve");
        alex = server.join("Alex", "10.6.0.2");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void webToPlayerAndBackWithReplies() throws Exception {
        steveWeb.send("whisper", "target", "Alex", "message", "psst");
        // The sender's page receives an echo naming the recipient.
        assertEquals("Alex", steveWeb.next("whisper_echo").get("target").getAsString());
        TestServer.await(() -> contains(alex.received(), "Steve_WEB whispers to you: psst"));

        // webr answers the last whisper Alex received, which came from Steve_WEB.
        assertSent(server.as(alex, "webr got it"), "You whisper: got it");
        JsonObject reply = steveWeb.next("whisper", "got it");
        assertEquals("Alex", reply.get("from").getAsString());
        // The senderType marks the whisper as coming from in game.
        assertEquals("MINECRAFT", reply.get("senderType").getAsString());

        // webmsg addresses a page by its _WEB name.
        server.as(alex, "webmsg Steve_WEB second");
        steveWeb.next("whisper", "second");
        // A whisper without a target goes to the last partner in the conversation, here Alex.
        steveWeb.send("whisper", "message", "answer without a name");
        TestServer.await(() -> contains(alex.received(), "Steve_WEB whispers to you: answer without a name"));
    }

    @Test
    void webToWeb() throws Exception {
        server.join("Carl", "10.6.0.20");
        server.line("quit Carl");
        Client carlWeb = server.client("10.6.0.20");
        steveWeb.send("whisper", "target", "Carl_WEB", "message", "web to web");
        JsonObject whisper = carlWeb.next("whisper");
        assertEquals("Steve_WEB", whisper.get("from").getAsString());
        // Whispers between two pages carry WEB as the senderType.
        assertEquals("WEB", whisper.get("senderType").getAsString());
    }

    @Test
    void whisperModeIgnoreListAndGuestsStopWhispers() throws Exception {
        try {
            // Whispers are turned off for Alex; the refusal names him and states why.
            server.as(alex, "webchat whispers off");
            steveWeb.send("whisper", "target", "Alex", "message", "hello?");
            assertEquals("Player Alex is currently not accepting private whispers.", steveWeb.next("whisper_error").get("message").getAsString());

            // Whispers are turned back on so that the ignore list alone decides the next refusal.
            server.as(alex, "webchat whispers all");
            assertSent(server.as(alex, "webchat ignore Steve_WEB"), "Ignored Steve_WEB.");
            steveWeb.send("whisper", "target", "Alex", "message", "hello??");
            // For an ignored sender the refusal only says Alex is unavailable and does not mention
            // the ignore.
            assertEquals("Player Alex is currently unavailable.", steveWeb.next("whisper_error").get("message").getAsString());
        } finally {
            // The ignore is lifted even if an assertion fails, as the shared server keeps Alex's
            // list for the other tests.
            server.as(alex, "webchat unignore Steve_WEB");
        }
        Client guest = server.client("10.6.0.30");
        guest.send("whisper", "target", "Alex", "message", "hi");
        // A guest page, linked to no player, may not whisper at all.
        assertTrue(guest.next("whisper_error").get("message").getAsString().startsWith("Only recognized players can send whispers."));
    }
}
