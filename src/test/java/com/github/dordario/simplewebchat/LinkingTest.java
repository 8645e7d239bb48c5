/*
 * Linking a browser to a Minecraft account (pair, resume on a new page, unlink, lockout after
 * wrong codes, /webchat unlink), recognising a player by IP, and the access modes that rest on
 * both.
 */
package com.github.dordario.simplewebchat;

import static com.github.dordario.simplewebchat.TestServer.assertSent;
import static com.github.dordario.simplewebchat.TestServer.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dordario.simplewebchat.TestServer.Client;
import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests that rest on web clients and a joined player together. A player's pairing code from
 * /webchat link pairs a browser and yields a token that another page can resume until it is
 * unlinked; wrong codes count down to a lockout for the address; an in-game unlink revokes the
 * stored link and tells the live page. The last test sets access mode KNOWN, where a visitor from
 * a player's address is let in, then LINKED_ONLY, where only pairing lets it chat.
 */
class LinkingTest {
    @TempDir
    Path root;

    @Test
    void aPairedTokenResumesOnANewPageUntilUnlinked() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            Player steve = server.join("Steve", "10.4.0.1");
            Client first = server.client("10.4.0.2");
            // linkCode runs /webchat link as Steve and pulls the six-digit code out of his chat.
            first.send("link_pair", "code", server.linkCode(steve));
            JsonObject paired = first.next("link_result");
            // The token is what later pages present in link_resume to take on the paired identity.
            String token = paired.get("token").getAsString();
            assertEquals("Steve_WEB", paired.get("clientIdentity").getAsString());

            Client second = server.client("10.4.0.3");
            // The resume comes from a different address than the pairing, so the token alone
            // carries the link.
            second.send("link_resume", "token", token);
            JsonObject resumed = second.next("link_result");
            assertEquals("PAIRED", resumed.get("identityType").getAsString());
            assertEquals("Steve_WEB", resumed.get("clientIdentity").getAsString());

            second.send("link_unlink");
            // The unlinking page falls back to GUEST, and the token stops working for any page, as
            // the third client shows.
            JsonObject unlinked = second.next("link_result");
            assertTrue(unlinked.get("unlinked").getAsBoolean());
            assertEquals("GUEST", unlinked.get("identityType").getAsString());
            Client third = server.client("10.4.0.4");
            third.send("link_resume", "token", token);
            assertEquals("Session link is invalid or expired.", third.next("link_result").get("message").getAsString());
        }
    }

    @Test
    void fiveWrongCodesLockTheAddressOut() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            Player steve = server.join("Steve", "10.4.1.1");
            Client web = server.client("10.4.1.2");
            // Each wrong code reports how many tries remain: 4 after the first, down to 1 after
            // the fourth.
            for (int left = 4; left >= 1; left--) {
                web.send("link_pair", "code", "abc");
                assertTrue(web.next("link_result").get("message").getAsString().endsWith(left + " attempt(s) remaining."));
            }
            // The fifth wrong code locks the address out with code LOCKED_OUT.
            web.send("link_pair", "code", "abc");
            assertEquals("LOCKED_OUT", web.next("link_result").get("code").getAsString());
            // Even a correct code is then refused, so the lockout is keyed to the address, not to
            // the code.
            web.send("link_pair", "code", server.linkCode(steve));
            JsonObject refused = web.next("link_result");
            assertFalse(refused.get("success").getAsBoolean());
            assertTrue(refused.get("message").getAsString().startsWith("Too many failed pairing attempts. Try again in"));
        }
    }

    @Test
    void unlinkInGameRevokesStoredLinksAndLivePages() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            Player steve = server.join("Steve", "10.4.2.1");
            Client web = server.client("10.4.2.2");
            web.send("link_pair", "code", server.linkCode(steve));
            web.next("link_result");
            // as() returns only what Steve was sent during the command, so the count of revoked
            // sessions is read from that slice.
            assertSent(server.as(steve, "webchat unlink"), "Revoked 1 linked web session(s) for your account.");
            JsonObject result = web.next("link_result");
            assertTrue(result.get("unlinked").getAsBoolean());
            // The page gets back the guest identity it held before pairing, the one serverinfo
            // gave at connect.
            assertEquals(web.identity(), result.get("clientIdentity").getAsString());
            assertSent(server.as(steve, "webchat unlink"), "You have no active linked web sessions.");
        }
    }

    @Test
    void accessModesAcceptRecognisedAndLinkedVisitors() throws Exception {
        // Alex joins from the same address the first web client uses, so that client is recognised
        // by IP and gets identityType IP and Alex_WEB without pairing.
        try (TestServer server = TestServer.start(root, "web-chat.access-mode", "KNOWN")) {
            Player alex = server.join("Alex", "10.4.3.7");
            Client known = server.client("10.4.3.7");
            assertEquals("IP", known.serverInfo.get("identityType").getAsString());
            assertEquals("Alex_WEB", known.identity());
            Client guest = server.client("10.4.3.8");
            known.send("chat", "message", "known hello");
            // The web chat reaches the console asynchronously, so await polls for the relayed line
            // for up to ten seconds.
            TestServer.await(() -> contains(server.console(), "<Alex_WEB> known hello"));
            guest.send("chat", "message", "guest hello");
            // The guest's address matches no player, so KNOWN mode refuses its chat.
            assertEquals("KNOWN_REQUIRED", guest.next("error").get("code").getAsString());

            server.configure("web-chat.access-mode", "LINKED_ONLY");
            // Waits just past the one-second chat cooldown that TestServer.start sets, so the
            // cooldown cannot be what refuses the next message.
            Thread.sleep(1050);
            known.send("chat", "message", "still known");
            // Under LINKED_ONLY, recognition by address is no longer enough.
            assertEquals("LINK_REQUIRED", known.next("error").get("code").getAsString());
            known.send("link_pair", "code", server.linkCode(alex));
            known.next("link_result");
            known.send("chat", "message", "linked hello");
            TestServer.await(() -> contains(server.console(), "<Alex_WEB> linked hello"));
        }
    }
}
