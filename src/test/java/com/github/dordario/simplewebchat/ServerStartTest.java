/*
 * Enable and disable on the stand-in server: config.yml, the deployed page, the web server, the
 * three commands, the migration of an older config.yml and the YAML stores written on disable.
 */
package com.github.dordario.simplewebchat;

import static com.github.dordario.simplewebchat.TestServer.assertSent;
import static com.github.dordario.simplewebchat.TestServer.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts and stops the plug-in to check what enabling sets up and what disabling writes. The first
 * test checks config.yml, the deployed page, the HTTP server, command executors and the status
 * reply. The migration test writes a short older config.yml by hand and loads the plug-in
 * directly, without TestServer. The last test creates a record in each store, stops the server and
 * reads every YAML file on disk.
 */
class ServerStartTest {
    @TempDir
    Path root;

    @Test
    void enableWritesConfigDeploysPageServesItAndRegistersCommands() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            Path data = root.resolve("plugins/SimpleWebChat");
            // TestServer.start wrote the chosen port, so the saved file shows the plug-in kept it.
            assertTrue(read(data.resolve("config.yml")).contains("web-server-port: " + server.port));
            assertTrue(Files.exists(data.resolve("web/index.html")));
            assertTrue(Files.exists(data.resolve("web/app.js")));
            assertTrue(server.get("/").body().contains("app.js"));
            for (String name : new String[]{"webchat", "webmsg", "webr"}) {
                // The command name is passed as the failure message, so a failure names the
                // command without an executor.
                assertNotNull(server.standIn.server().getPluginCommand(name).getExecutor(), name);
            }
            assertSent(server.run("swc status"), "Web Server: Online (Port " + server.port + ")");
        }
    }

    @Test
    void migrationKeepsChangedValuesAndAddsMissingKeys() throws Exception {
        Path config = root.resolve("plugins/SimpleWebChat/config.yml");
        Files.createDirectories(config.getParent());
        // Only three keys are written: cooldown-seconds differs from what the bundled config
        // holds, and guests.rename-cooldown is left out for migration to add.
        Files.writeString(config, "web-server-port: " + TestServer.freePort() + "\nweb-chat:\n  cooldown-seconds: 7\nupdates:\n  enabled: false\n");
        SimpleWebChat plugin = (SimpleWebChat) new standin.StandInServer(root.toFile()).load(getClass().getClassLoader());
        try {
            YamlConfiguration migrated = YamlConfiguration.loadConfiguration(config.toFile());
            assertEquals(7, migrated.getInt("web-chat.cooldown-seconds", 0));
            assertEquals("5m", migrated.getString("guests.rename-cooldown"));
            // The plug-in reads the kept value of 7, not the bundled one.
            assertEquals(7, plugin.getCooldownSeconds());
        } finally {
            // No TestServer wraps this plug-in, so it is disabled here through the scheduler and
            // waited for, so that its web server stops before the test ends.
            org.bukkit.Bukkit.getScheduler().runAndWait(() -> plugin.setEnabled(false));
        }
    }

    @Test
    void disableFlushesEveryStore() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            Player steve = server.join("Steve", "10.1.0.1");
            server.client("10.1.0.2");
            server.client("10.1.0.3").send("link_pair", "code", server.linkCode(steve));
            server.as(steve, "webchat whispers off");
            // Alex never joined, so the mute is stored by name alone; the file holds it in lower
            // case.
            server.line("webchat mute Alex 10m");
            // The link_pair reply is never read, so the test waits until the link is counted
            // before stopping.
            TestServer.await(() -> server.plugin.getPlayerLinkManager().getLinkedCount() == 1);
            // Stopping disables the plug-in, which writes the stores; close then sees it disabled
            // and does not stop it again.
            server.standIn.stop();

            Path data = root.resolve("plugins/SimpleWebChat");
            // The address appears in the key with dashes in place of dots.
            assertTrue(read(data.resolve("player_ips.yml")).contains("ip-10-1-0-1"));
            assertTrue(read(data.resolve("guests.yml")).contains("last-ip: 10.1.0.2"));
            assertTrue(read(data.resolve("linked_accounts.yml")).contains("name: Steve"));
            assertTrue(read(data.resolve("player_preferences.yml")).contains("whisper-mode: 'OFF'"));
            assertTrue(read(data.resolve("mute_state.yml")).contains("alex"));
        }
    }
}
