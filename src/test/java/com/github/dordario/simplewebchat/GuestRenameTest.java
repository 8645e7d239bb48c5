/*
 * Guests choosing their own names, with the rules the guest registry applies.
 */
package com.github.dordario.simplewebchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dordario.simplewebchat.TestServer.Client;
import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks that a web guest may rename itself only after custom names are turned on, then walks
 * through the refusals: the cooldown after a successful rename, bad format, a reserved name, a
 * name matching a player who joined, and a name another guest holds. The rename helper sends a
 * rename frame and turns the reply into one string, so each case is a single assertEquals.
 */
class GuestRenameTest {
    @TempDir
    Path root;

    private static String rename(Client client, String name) throws InterruptedException {
        client.send("rename", "name", name);
        JsonObject result = client.next("rename_result");
        // On success the result is "ok " plus the new identity, for example "ok Alice_WEB"; on
        // refusal it is the server's message, so one string covers both outcomes.
        return result.get("success").getAsBoolean() ? "ok " + result.get("clientIdentity").getAsString() : result.get("message").getAsString();
    }

    @Test
    void aGuestRenamesOnceThenTheRulesApply() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            Client alice = server.client("10.5.5.1");
            assertEquals("Custom guest names are disabled on this server.", rename(alice, "Alice"));

            server.configure("guests.allow-custom-names", true);
            // Notch joins in game so that "notch" below clashes with an online player; the lower
            // case shows the check ignores case.
            server.join("Notch", "10.5.5.9");
            Client other = server.client("10.5.5.2");
            // The granted display name gets the _WEB suffix added to the chosen name.
            assertEquals("ok Alice_WEB", rename(alice, "Alice"));
            assertTrue(rename(alice, "Alicia").startsWith("You must wait "));
            assertEquals("Name must be 3-16 alphanumeric characters or underscores.", rename(other, "a!"));
            assertEquals("That name is reserved and cannot be used.", rename(other, "Admin"));
            assertEquals("That name matches a Minecraft player on this server.", rename(other, "notch"));
            // "alice_WEB" differs from Alice_WEB only in case and is still refused, so guest
            // display names are compared without regard to case.
            assertEquals("That display name is already in use by another web guest.", rename(other, "alice_WEB"));
        }
    }
}
