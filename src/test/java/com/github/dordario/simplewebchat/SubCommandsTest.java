/*
 * The six /webchat subcommands added beside the others (link, mute, mutes, redact, lockname,
 * lockdown), each run through the dispatcher as the plug-in registers it, with its effect checked
 * where it lands, and the dispatcher's and commands' refusals.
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
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the /webchat subcommands against one server that all tests share, started once before them
 * and closed after. Each test uses its own player names and its own 10.2x.0.0 address block, so
 * mutes, locks and links left by one test do not touch another. Lockdown is lifted in a finally
 * block, as it would otherwise block chat in the tests that follow. The last test collects the
 * refusals: console use of link, a non-operator, missing or unknown arguments, and unknown
 * targets.
 */
class SubCommandsTest {
    /**
     * The folder is static because the server lives for the whole class; JUnit deletes it after
     * the last test.
     */
    @TempDir
    static Path root;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // Custom names are turned on so the lockname test can try a rename and see it refused by
        // the lock rather than by the setting.
        server = TestServer.start(root, "guests.allow-custom-names", true);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void linkGivesAPlayerACodeThatPairsTheBrowser() throws Exception {
        Player player = server.join("Linker", "10.20.0.1");
        Client web = server.client("10.20.0.2");
        web.send("link_pair", "code", server.linkCode(player));
        JsonObject result = web.next("link_result");
        assertTrue(result.get("success").getAsBoolean());
        assertEquals("PAIRED", result.get("identityType").getAsString());
        assertEquals("Linker_WEB", result.get("clientIdentity").getAsString());
    }

    @Test
    void muteStopsAPlayersChatAndAnAddressesWebChat() throws Exception {
        Player player = server.join("Muted1", "10.21.0.1");
        // A player mute takes a duration and an optional reason, both repeated in the reply.
        assertSent(server.run("webchat mute Muted1 10m spam"), "Muted player Muted1 for 10 minute(s) (spam).");
        server.line("chat Muted1 can you hear me");
        assertSent(player.received(), "You are currently muted");
        assertFalse(contains(server.console(), "<Muted1> can you hear me"));

        Client web = server.client("10.21.0.9");
        // With no duration given, an address mute lasts 5 minutes.
        assertSent(server.run("webchat mute 10.21.0.9"), "Muted IP 10.21.0.9 for 5 minute(s).");
        web.send("chat", "message", "hi");
        assertEquals("MUTED", web.next("error").get("code").getAsString());
    }

    @Test
    void mutesListsPlayerAndAddressMutes() {
        server.run("webchat mute Listed 1h");
        server.run("webchat mute 10.22.0.5 30m");
        // run returns only the console lines printed by this command, so earlier output cannot
        // match.
        var out = server.run("webchat mutes");
        assertSent(out, "Player Listed - ");
        assertSent(out, "IP 10.22.0.5 - ");
    }

    @Test
    void redactRemovesTheMessageFromHistoryAndPages() throws Exception {
        Client web = server.client("10.23.0.1");
        web.send("chat", "message", "oops");
        // The sender gets its own message back as a chat frame, which carries the id that redact
        // needs.
        String id = web.next("chat", "oops").get("id").getAsString();
        assertSent(server.run("webchat redact " + id), "Redacted message " + id + ".");
        // Redacting both sends delete_message to pages and drops the message from the history
        // snapshot; a second redact then finds nothing.
        assertEquals(id, web.next("delete_message").get("messageId").getAsString());
        assertTrue(server.plugin.getWebServerManager().getChatHistorySnapshot().stream().noneMatch(m -> m.id().equals(id)));
        assertSent(server.run("webchat redact " + id), "No message " + id + " in the chat history");
    }

    @Test
    void locknameStopsTheGuestRenamingItself() throws Exception {
        Client guest = server.client("10.24.0.1");
        String name = guest.identity();
        // The guest is locked by its display name and is told at once through a lock_update frame.
        assertSent(server.run("webchat lockname " + name), "Locked the name of " + name + ".");
        assertTrue(guest.next("lock_update").get("isNameLocked").getAsBoolean());
        guest.send("rename", "name", "Freedom");
        assertEquals("Your name has been locked by a server operator.", guest.next("rename_result").get("message").getAsString());
        // Unlocking by the guest's address finds the same guest as locking by name did.
        assertSent(server.run("webchat lockname 10.24.0.1 off"), "Unlocked the name of " + name + ".");
    }

    @Test
    void lockdownAllBlocksNonAdminChatInGameAndOnTheWeb() throws Exception {
        Player player = server.join("Locked1", "10.25.0.1");
        Client web = server.client("10.25.0.2");
        try {
            // Lockdown is cleared in finally because every later test shares this server.
            assertSent(server.run("webchat lockdown all 10m raid"), "Chat lockdown set to ALL for 10 minute(s).");
            server.line("chat Locked1 let me talk");
            assertSent(player.received(), "Chat is currently locked down by staff");
            web.send("chat", "message", "me too");
            assertEquals("LOCKDOWN", web.next("error").get("code").getAsString());
            // Some seconds pass after setting 10 minutes, so the remaining time shows as 9.
            assertSent(server.run("webchat lockdown"), "Chat lockdown is currently ALL by CONSOLE (Auto-lifts in: 9 minute(s)). Reason: raid");
        } finally {
            assertSent(server.run("webchat lockdown off"), "Chat lockdown lifted.");
        }
    }

    @Test
    void refusalsForConsoleLinkNonAdminsAndMissingArguments() {
        assertSent(server.run("webchat link"), "Only in-game players can link accounts.");
        Player player = server.join("NoAdmin", "10.26.0.1");
        // NoAdmin was never made operator, so the mute subcommand refuses it.
        assertSent(server.as(player, "webchat mute Linker"), "You do not have permission to execute this command.");
        assertSent(server.run("webchat mute"), "Usage: /webchat mute <player|guest|ip> [duration] [reason]");
        // An unknown lockdown mode gets the usage text.
        assertSent(server.run("webchat lockdown sometimes"), "Usage: /webchat lockdown");
        assertSent(server.run("webchat lockname Nobody_WEB"), "No web guest found matching 'Nobody_WEB'.");
        assertSent(server.run("webchat redact"), "Usage: /webchat redact <messageId>");
    }
}
