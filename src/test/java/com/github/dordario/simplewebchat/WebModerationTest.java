/*
 * Moderation from the web by a page linked to an operator: every mod_action, redact_message and
 * get_mutes, checked where it lands, and the refusal a guest gets.
 */
package com.github.dordario.simplewebchat;

import static com.github.dordario.simplewebchat.TestServer.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dordario.simplewebchat.TestServer.Client;
import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebModerationTest {
    @TempDir
    static Path root;
    /**
     * A single server and a single moderator page are shared by every test in the class, so each
     * test uses its own 10.7.N.x addresses and undoes any room-wide setting it changes.
     */
    static TestServer server;
    static Client mod;

    @BeforeAll
    static void start() throws Exception {
        // Mod is made an operator before joining, and the page then pairs with that player through
        // a link code, so the page acts with Mod's privileges.
        server = TestServer.start(root);
        server.line("op Mod");
        Player player = server.join("Mod", "10.7.0.1");
        mod = server.client("10.7.0.10");
        mod.send("link_pair", "code", server.linkCode(player));
        // The link_result frame is read first; the auth_state that follows shows the page was
        // granted moderator rights.
        mod.next("link_result");
        assertTrue(mod.next("auth_state").get("isModerator").getAsBoolean());
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Sends one mod_action built from alternating key/value fields, waits for its mod_result and
     * fails with the whole result if success is false.
     */
    private static JsonObject act(Object... fields) throws InterruptedException {
        mod.send("mod_action", fields);
        JsonObject result = mod.next("mod_result");
        assertTrue(result.get("success").getAsBoolean(), result.toString());
        return result;
    }

    @Test
    void aGuestIsRefused() throws Exception {
        Client guest = server.client("10.7.1.1");
        guest.send("mod_action", "action", "mute", "target", "Mod");
        // A page that is not linked to an operator is refused before the action runs.
        assertEquals("Permission denied: Moderator privileges required.", guest.next("mod_result").get("message").getAsString());
        guest.send("get_mutes");
        // get_mutes is refused as well, answered with a failed mod_result instead of a mutes_list.
        assertFalse(guest.next("mod_result").get("success").getAsBoolean());
    }

    @Test
    void muteListAndUnmuteAGuest() throws Exception {
        Client guest = server.client("10.7.2.1");
        // The guest is named by the identity the server gave its page.
        act("action", "mute", "target", guest.identity(), "duration", "10m", "reason", "spam");
        guest.send("chat", "message", "hello?");
        assertEquals("MUTED", guest.next("error").get("code").getAsString());
        mod.send("get_mutes");
        // A mute on a guest page is listed under ipMutes by the page's address.
        assertTrue(mod.next("mutes_list").get("ipMutes").toString().contains("\"ip\":\"10.7.2.1\""));
        act("action", "unmute", "target", guest.identity());
        guest.send("chat", "message", "free again");
        TestServer.await(() -> contains(server.console(), "> free again"));
    }

    @Test
    void kickClosesThePageAndBanKeepsAPlayerOut() throws Exception {
        Client guest = server.client("10.7.3.1");
        act("action", "kick", "target", guest.identity(), "reason", "bye");
        TestServer.await(() -> guest.closeCode != null);
        // A kicked page is closed with code 1008, the WebSocket close code for a policy violation.
        assertEquals(1008, guest.closeCode);

        server.join("Griefer", "10.7.3.2");
        act("action", "ban", "target", "Griefer", "reason", "griefing");
        // The ban removes Griefer from the game asynchronously, so the test waits until the name
        // no longer resolves to an online player.
        TestServer.await(() -> Bukkit.getPlayerExact("Griefer") == null);
        assertTrue(Bukkit.getBanList(BanList.Type.NAME).isBanned("Griefer"));
        // The ban is kept by name, so joining again from a new address is refused, and join
        // returns null.
        assertNull(server.join("Griefer", "10.7.3.3"));
    }

    @Test
    void warnRenameAndLocknameReachTheGuest() throws Exception {
        Client guest = server.client("10.7.4.1");
        act("action", "warn", "target", guest.identity(), "reason", "be nice");
        assertEquals("Staff Warning: be nice", guest.next("system_alert").get("message").getAsString());
        // The new name gets the _WEB suffix, both in the moderator's result and in the
        // rename_result the guest receives.
        assertEquals("Renamed_WEB", act("action", "rename", "target", guest.identity(), "newName", "Renamed").get("newEffectiveName").getAsString());
        assertEquals("Renamed_WEB", guest.next("rename_result").get("clientIdentity").getAsString());
        // After the rename, the guest is addressed by its new name.
        act("action", "lockname", "target", "Renamed_WEB");
        assertTrue(guest.next("lock_update").get("isNameLocked").getAsBoolean());
    }

    @Test
    void lockdownSlowmodeAndRedact() throws Exception {
        Client guest = server.client("10.7.5.1");
        // The level is given in lower case and echoed back in upper case.
        assertEquals("ALL", act("action", "lockdown", "level", "all").get("level").getAsString());
        guest.send("chat", "message", "blocked");
        // With lockdown at all, a guest's chat is refused with LOCKDOWN.
        assertEquals("LOCKDOWN", guest.next("error").get("code").getAsString());
        // The moderator can still chat during lockdown; the guest receives the line, and its id is
        // kept for the redaction.
        mod.send("chat", "message", "staff only");
        String id = guest.next("chat", "staff only").get("id").getAsString();
        // Lockdown is turned off at once so that later steps and other tests can chat.
        act("action", "lockdown", "level", "off");

        mod.send("redact_message", "messageId", id);
        assertEquals("redact", mod.next("mod_result").get("action").getAsString());
        // The redaction reaches the guest as a delete_message carrying the same id.
        assertEquals(id, guest.next("delete_message").get("messageId").getAsString());

        act("action", "slowmode", "seconds", 20);
        // The guest waits for the room_state frame showing 20, skipping earlier room_state frames
        // that carry other values.
        assertEquals(20, guest.next("room_state", "\"slowmodeSeconds\":20").get("slowmodeSeconds").getAsInt());
        guest.send("chat", "message", "first");
        guest.next("chat", "first");
        // Just over a second passes, far less than the 20-second slowmode, so the second message
        // is refused by slowmode.
        Thread.sleep(1050);
        guest.send("chat", "message", "second");
        assertTrue(guest.next("error").get("message").getAsString().startsWith("Slowmode is active."));
        // Slowmode is reset to zero so the shared server does not slow down other tests.
        act("action", "slowmode", "seconds", 0);
    }
}
