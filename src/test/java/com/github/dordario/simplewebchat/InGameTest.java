/*
 * The game side: joins, quits and deaths reaching the web (and not when their broadcast is off),
 * and what stops a player's chat in game: lockdown and slowmode, which admins pass.
 */
package com.github.dordario.simplewebchat;

import static com.github.dordario.simplewebchat.TestServer.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dordario.simplewebchat.TestServer.Client;

import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the game side through StandInServer console lines ("join", "death", "quit", "chat", "op")
 * and watches both a WebSocket client and the console. The first test follows join, death and quit
 * events to the web as system frames with refreshed players lists, then turns the join broadcast
 * off and checks that no system frame follows. The second test shows that lockdown and slowmode
 * hold back a normal player's chat while an operator's chat still reaches the console.
 */
class InGameTest {
    /**
     * JUnit gives each test a fresh folder to use as the server root, so config.yml and the stores
     * start empty.
     */
    @TempDir
    Path root;

    @Test
    void joinDeathAndQuitReachTheWebAndRefreshThePlayerList() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            Client web = server.client("10.8.0.1");
            server.join("Steve", "10.8.0.2");
            // next(type, text) skips system frames without the text, so earlier notices cannot
            // satisfy the check.
            assertEquals("join", web.next("system", "Steve joined the game").get("event").getAsString());
            web.next("players", "\"name\":\"Steve\"");
            server.line("death Steve Steve fell from a high place");
            assertEquals("death", web.next("system", "fell from a high place").get("event").getAsString());
            server.line("quit Steve");
            assertEquals("quit", web.next("system", "Steve left the game").get("event").getAsString());
            // A players list sent before the quit may still be queued, so lists naming Steve are
            // read and dropped until one without him arrives; if none comes, next fails after five
            // seconds.
            while (web.next("players").toString().contains("\"name\":\"Steve\"")) {
                // an older list, sent before Steve left
            }

            // configure rewrites config.yml and runs /webchat reload, so the change applies to the
            // next join.
            server.configure("broadcasts.player-join", false);
            server.join("Alex", "10.8.0.3");
            // The players frame proves Alex's join was handled, so the quiet 300 ms that follows
            // shows the join message was not broadcast.
            web.next("players", "\"name\":\"Alex\"");
            assertTrue(web.none("system", 300));
        }
    }

    @Test
    void lockdownAndSlowmodeStopANonAdminInGameWhileAnAdminPasses() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            Player steve = server.join("Steve", "10.8.1.1");
            // Admin is made operator before joining, so it passes the lockdown and slowmode checks
            // below.
            server.line("op Admin");
            server.join("Admin", "10.8.1.2");

            server.line("webchat lockdown all");
            server.line("chat Steve during lockdown");
            server.line("chat Admin admin during lockdown");
            assertTrue(contains(steve.received(), "[SimpleWebChat] Chat is currently locked down by staff."));
            // A "<Steve> ..." line on the console means the chat went through, so its absence
            // means it was stopped.
            assertFalse(contains(server.console(), "<Steve> during lockdown"));
            assertTrue(contains(server.console(), "<Admin> admin during lockdown"));
            // Lockdown is lifted first, or it would block Steve's slowmode messages for the wrong
            // reason.
            server.line("webchat lockdown off");

            server.line("webchat slowmode 30s");
            server.line("chat Steve one");
            server.line("chat Steve two");
            server.line("chat Admin one");
            server.line("chat Admin two");
            assertTrue(contains(server.console(), "<Steve> one"));
            // With a 30-second slowmode Steve's first message passes and the second, sent at once,
            // is held back, while Admin's second message still goes through.
            assertFalse(contains(server.console(), "<Steve> two"));
            assertTrue(contains(steve.received(), "Slowmode is active. Please wait 30 second(s)."));
            assertTrue(contains(server.console(), "<Admin> two"));
        }
    }
}
