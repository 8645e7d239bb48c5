/*
 * The /webchat subcommands of the first commit run through the dispatcher as the plug-in
 * registers them, for players and the console, with tab completion and the dispatcher's refusals.
 */
package com.github.dordario.simplewebchat;

import static com.github.dordario.simplewebchat.TestServer.assertSent;
import static com.github.dordario.simplewebchat.TestServer.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dordario.simplewebchat.TestServer.Client;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One server is shared by every test, so each test joins its own players and uses its own 10.9.x.y
 * addresses. Settings a test changes are put back in a finally block.
 */
class CommandsTest {
    @TempDir
    static Path root;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // The server starts once for the whole class. A failure here fails every test.
        server = TestServer.start(root);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void msgAndReplyBetweenPlayers() {
        Player anna = server.join("Anna", "10.9.0.1");
        Player bert = server.join("Bert", "10.9.0.2");
        // as runs a command for a player and returns what that player was sent. assertSent matches
        // a line containing the text, as the partial help lines below rely on.
        assertSent(server.as(anna, "webchat msg Bert hi Bert"), "You whisper: hi Bert");
        assertSent(bert.received(), "Anna whispers to you: hi Bert");
        server.as(bert, "webchat reply hi Anna");
        assertSent(anna.received(), "Bert whispers to you: hi Anna");
        // "webr" with no message reaches reply, which answers with its usage.
        assertSent(server.as(anna, "webr"), "Usage: /webchat reply <message>");
    }

    @Test
    void whispersModeAndIgnoreList() {
        Player cleo = server.join("Cleo", "10.9.1.1");
        // The word "linked" is stored and reported as the mode linked_only.
        assertSent(server.as(cleo, "webchat whispers linked"), "Whisper privacy mode set to: linked_only");
        assertSent(server.as(cleo, "webchat whispers"), "Your whisper mode is currently set to: linked_only");
        assertSent(server.as(cleo, "webchat whispers sometimes"), "Invalid mode. Available: all, linked, off");
        assertSent(server.as(cleo, "webchat ignore Troll"), "Ignored Troll.");
        // Ignore names match without regard to case. The list keeps the spelling first given,
        // "Troll", and unignore works with "TROLL".
        assertSent(server.as(cleo, "webchat ignore troll"), "You are already ignoring troll.");
        assertSent(server.as(cleo, "webchat ignorelist"), "Ignored users (1): Troll");
        assertSent(server.as(cleo, "webchat unignore TROLL"), "Unignored TROLL.");
        assertSent(server.as(cleo, "webchat ignorelist"), "You are not currently ignoring any users.");
        // run executes as the console, which has no ignore list and is refused.
        assertSent(server.run("webchat ignore Troll"), "Only in-game players have ignore lists.");
    }

    @Test
    void helpShowsTheSectionsTheSenderMayUse() {
        Player dora = server.join("Dora", "10.9.2.1");
        // A bare "webchat" shows the same help as "webchat help".
        List<String> player = server.as(dora, "webchat");
        assertSent(player, "/webchat link - ");
        assertSent(player, "/webchat msg <recipient> <message> - ");
        // The player lacks admin rights and so does not see mute. The console sees mute but not
        // link, which is for in-game players only.
        assertFalse(contains(player, "/webchat mute"));
        List<String> console = server.run("webchat help");
        assertSent(console, "/webchat mute <player|guest|ip> [duration] [reason] - ");
        assertFalse(contains(console, "/webchat link - "));
    }

    @Test
    void kickWarnAndUnmute() {
        Player emil = server.join("Emil", "10.9.3.1");
        assertSent(server.run("webchat warn Emil mind your language"), "Successfully warned Emil: mind your language");
        assertSent(emil.received(), "[Staff Warning] mind your language");
        // Muting the player also mutes the IP he joined from, which unmute then reports as one
        // linked IP.
        server.run("webchat mute Emil 5m");
        assertSent(server.run("webchat unmute Emil"), "Successfully unmuted player Emil and 1 linked IP(s).");
        assertFalse(server.plugin.isPlayerMuted("Emil"));
        assertSent(server.run("webchat kick Emil griefing"), "Successfully kicked Emil (griefing)");
        assertFalse(emil.isOnline());
        // An unknown name matches neither an online player nor a web session.
        assertSent(server.run("webchat kick Nobody"), "No active in-game player or web session found matching 'Nobody'.");
    }

    @Test
    void renameAGuestAndSetSlowmode() throws Exception {
        Client guest = server.client("10.9.4.1");
        String old = guest.identity();
        // The new name gets the _WEB suffix, and the guest's page receives a rename_result
        // carrying it.
        assertSent(server.run("webchat rename " + old + " Bobby"), "Renamed " + old + " to Bobby_WEB.");
        assertEquals("Bobby_WEB", guest.next("rename_result").get("clientIdentity").getAsString());
        // The finally block turns slowmode off so later tests on the shared server are not
        // throttled.
        try {
            assertSent(server.run("webchat slowmode 5s 10m"), "Set slowmode interval to 5s for 10 minute(s).");
            assertSent(server.run("webchat slowmode"), "5s per message");
        } finally {
            assertSent(server.run("webchat slowmode off"), "Slowmode has been disabled.");
        }
    }

    @Test
    void reloadAppliesHistorySizeReportsAPortChangeAndPrunesOldAddresses() throws Exception {
        Client web = server.client("10.9.5.1");
        for (String text : new String[]{"one", "two"}) {
            web.send("chat", "message", text);
            web.next("chat", text);
            Thread.sleep(1050);
        }
        server.join("Fred", "10.9.5.2");
        // Waiting over a second lets Fred's IP link grow older than the "1s" retention set below,
        // so the reload has something to prune.
        Thread.sleep(1100);
        try {
            // configure sets the given keys and reloads, returning what the reload reported. A
            // history size of 1 should leave just the newer of the two messages.
            List<String> out = server.configure("web-chat.history-size", 1, "web-server-port", server.port + 1, "player-ip-retention", "1s");
            assertSent(out, "Configuration reloaded successfully.");
            assertSent(out, "(from " + server.port + " to " + (server.port + 1) + "). Changing the port requires a full server restart.");
            assertTrue(contains(out, "Pruned ") && contains(out, "expired player-IP link(s)."));
            assertEquals(1, server.plugin.getWebServerManager().getChatHistorySnapshot().size());
        } finally {
            // The defaults are restored even when an assertion fails, since the port and history
            // size are shared.
            server.configure("web-chat.history-size", 30, "web-server-port", server.port, "player-ip-retention", "90d");
        }
    }

    @Test
    void tabCompletionUnknownSubcommandsAndRefusedPermissions() {
        PluginCommand command = server.standIn.server().getPluginCommand("webchat");
        var console = server.standIn.server().getConsoleSender();
        // Subcommand names are completed from their prefix, and lockdown levels come back sorted
        // rather than in LEVELS order.
        assertEquals(List.of("mute", "mutes"), command.getTabCompleter().onTabComplete(console, command, "webchat", new String[]{"mu"}));
        assertEquals(List.of("all", "guests", "off"), command.getTabCompleter().onTabComplete(console, command, "webchat", new String[]{"lockdown", ""}));
        Player gina = server.join("Gina", "10.9.6.1");
        // Mute's first word completes to the online player Gina.
        assertEquals(List.of("Gina"), command.getTabCompleter().onTabComplete(console, command, "webchat", new String[]{"mute", "Gi"}));
        List<String> forPlayer = command.getTabCompleter().onTabComplete(gina, command, "webchat", new String[]{""});
        assertTrue(forPlayer.contains("link") && !forPlayer.contains("mute"), forPlayer.toString());

        // The console learns that a subcommand is unknown. A player without rights gets the
        // permission refusal for it instead, as for the admin-only status.
        assertSent(server.run("webchat frobnicate"), "Unknown subcommand. Type /webchat help for available commands.");
        assertSent(server.as(gina, "webchat frobnicate"), "You do not have permission to execute this command.");
        assertSent(server.as(gina, "webchat status"), "You do not have permission to execute this command.");
    }
}
