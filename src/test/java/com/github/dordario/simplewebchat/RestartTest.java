/*
 * What a restart keeps: a guest's name for its guestId, links, whisper preferences, player mutes
 * and the addresses players joined from.
 */
package com.github.dordario.simplewebchat;

import static com.github.dordario.simplewebchat.TestServer.assertSent;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.dordario.simplewebchat.TestServer.Client;

import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds up state, restarts the server on the same folder, then checks that each piece came back.
 * Before the restart it creates a guest with a guestId, pairs a browser to Steve, turns Steve's
 * whispers off and mutes him for an hour. Afterwards it compares the guest's name, resumes the
 * link token, connects from Steve's old address and queries Steve's settings.
 */
class RestartTest {
    @TempDir
    Path root;

    @Test
    void guestsLinksPreferencesMutesAndPlayerAddressesOutliveARestart() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.client("10.11.0.1");
            Client guest = server.client("10.11.0.2");
            String guestId = guest.serverInfo.get("guestId").getAsString();
            Player steve = server.join("Steve", "10.11.0.3");
            Client linked = server.client("10.11.0.4");
            linked.send("link_pair", "code", server.linkCode(steve));
            String token = linked.next("link_result").get("token").getAsString();
            server.as(steve, "webchat whispers off");
            server.line("webchat mute Steve 1h");

            server.restart();

            // A new address presenting the same guestId gets the same name, so the name is stored
            // per guestId.
            assertEquals(guest.identity(), server.client("10.11.0.9", guestId).identity());
            Client resumed = server.client("10.11.0.5");
            resumed.send("link_resume", "token", token);
            assertEquals("Steve_WEB", resumed.next("link_result").get("clientIdentity").getAsString());
            // Steve has not rejoined yet, so recognising this address can only come from the
            // player addresses saved before the restart.
            assertEquals("IP", server.client("10.11.0.3").serverInfo.get("identityType").getAsString());
            Player back = server.join("Steve", "10.11.0.3");
            assertSent(server.as(back, "webchat whispers"), "currently set to: off");
            server.line("chat Steve am I muted");
            // An hour less the seconds the test has run shows as another 59 minutes, so the mute
            // kept its original end time.
            assertSent(back.received(), "You are currently muted for another 59 minute(s).");
        }
    }
}
