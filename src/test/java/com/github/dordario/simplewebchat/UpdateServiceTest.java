/*
 * Update checks and staging through the UpdateService the plug-in creates, against the Hangar
 * stand-in that the simplewebchat.hangar-api setting points it at.
 */
package com.github.dordario.simplewebchat;

import static com.github.dordario.simplewebchat.TestServer.assertSent;
import static com.github.dordario.simplewebchat.TestServer.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dordario.simplewebchat.services.HangarApiClient;
import com.github.dordario.simplewebchat.services.UpdateService;
import com.github.dordario.simplewebchat.util.FileIntegrityValidator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HangarStandIn;

class UpdateServiceTest {
    private static final String SETTING = "simplewebchat.hangar-api";

    @TempDir
    Path root;
    private final String closedPort = System.getProperty(SETTING);
    private HangarStandIn hangar;
    private TestServer server;
    private File jar;

    private UpdateService serve(String slug, String version, String advertisedSha256, Object... settings) throws Exception {
        // The jar's plugin.yml carries the offered version, so the staged file can be checked byte
        // for byte against this file.
        jar = root.resolve("release.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("plugin.yml"));
            out.write(("version: " + version).getBytes());
        }
        hangar = new HangarStandIn(slug, version, jar, advertisedSha256);
        hangar.start(0);
        System.setProperty(SETTING, "http://127.0.0.1:" + hangar.port() + "/api/v1/projects/%s/versions");
        // Two slots are appended so the caller's pairs keep their positions and the update switch
        // goes last.
        Object[] all = java.util.Arrays.copyOf(settings, settings.length + 2);
        all[settings.length] = "updates.enabled";
        all[settings.length + 1] = true;
        server = TestServer.start(root, all);
        return server.plugin.getUpdateService();
    }

    @AfterEach
    void stop() {
        if (server != null) server.close();
        if (hangar != null) hangar.stop();
        // The property is global to the JVM, so the value seen when the test instance was built is
        // put back for later tests.
        System.setProperty(SETTING, closedPort);
    }

    @Test
    void aNewerReleaseIsReportedAndStagedWithAMatchingHash() throws Exception {
        UpdateService updates = serve("simple-web-chat", "9.9.9", null);
        // checkForUpdates runs asynchronously; the ten-second limit turns a hang into a failure
        // rather than a stuck build.
        UpdateService.CheckResult check = updates.checkForUpdates().get(10, TimeUnit.SECONDS);
        assertTrue(check.updateAvailable());
        assertEquals("9.9.9", check.latestVersion());
        assertTrue(updates.downloadUpdate(null).get(10, TimeUnit.SECONDS).success());
        // A staged release lands as <slug>-<version>.jar under plugins/update.
        File staged = root.resolve("plugins/update/simple-web-chat-9.9.9.jar").toFile();
        // Equal hashes show the staged copy is exactly the served jar.
        assertEquals(FileIntegrityValidator.calculateSha256(jar), FileIntegrityValidator.calculateSha256(staged));
        assertSent(server.run("webchat update status"), "Staged for Restart: Yes");
    }

    @Test
    void theFirstScheduledCheckStagesByItselfAndAdminsAreToldOnJoin() throws Exception {
        // With auto-download on, no explicit check or download call is made; staging must come
        // from the plug-in's own scheduled check.
        serve("simple-web-chat", "9.9.9", null, "updates.auto-download", true);
        File staged = root.resolve("plugins/update/simple-web-chat-9.9.9.jar").toFile();
        // The limit here is longer than in the other awaits, since the first scheduled check has
        // to run and finish the download before the file exists.
        TestServer.await(staged::isFile, 20_000);
        server.line("op Admin");
        Player admin = server.join("Admin", "10.12.0.1");
        Player steve = server.join("Steve", "10.12.0.2");
        TestServer.await(() -> contains(admin.received(), "Update v9.9.9 is staged in plugins/update/ and will apply on the next server restart."));
        // Steve is never made an operator, so he must not get the staged-update notice that Admin
        // gets.
        assertFalse(contains(steve.received(), "Update v9.9.9"));
    }

    @Test
    void theSameVersionIsUpToDate() throws Exception {
        UpdateService updates = serve("simple-web-chat", "1.3.7", null);
        // Before any check has run, the status command reports the latest release as not checked.
        assertSent(server.run("webchat update status"), "Latest on Hangar: Not checked");
        UpdateService.CheckResult check = updates.checkForUpdates().get(10, TimeUnit.SECONDS);
        assertTrue(check.success());
        assertFalse(check.updateAvailable());
        assertEquals("Plugin is up to date.", check.message());
    }

    @Test
    void aFileWhoseHashDiffersIsRefusedAndNothingIsStaged() throws Exception {
        UpdateService updates = serve("simple-web-chat", "9.9.9", "0".repeat(64));
        assertTrue(updates.checkForUpdates().get(10, TimeUnit.SECONDS).updateAvailable());
        UpdateService.DownloadResult download = updates.downloadUpdate(null).get(20, TimeUnit.SECONDS);
        assertFalse(download.success());
        // The download is retried, and the message reports three failed attempts; it is also
        // passed as the assertion's failure text.
        assertTrue(download.message().contains("SHA-256 hash mismatch after 3 attempts"), download.message());
        // list() returns null when the directory was never created, so an absent directory and an
        // empty one both count as nothing staged.
        String[] left = root.resolve("plugins/update").toFile().list();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    void aReleaseWithoutAFileNameGetsOnePlainJarName() {
        HangarApiClient.ApiResponse reply = new HangarApiClient(null).parseResponse("{\"result\":[{\"name\":\"9.9/../../x\"}]}", "1.3.7");
        // The fallback name is built from the release name with its slashes removed: 9.9/../../x
        // becomes 9.9....x, so no path separator reaches the file name.
        assertEquals("SimpleWebChat-9.9....x.jar", reply.release().fileName());
    }

    @Test
    void anUnknownProjectIsReportedNotFound() throws Exception {
        UpdateService updates = serve("another-project", "9.9.9", null);
        UpdateService.CheckResult check = updates.checkForUpdates().get(10, TimeUnit.SECONDS);
        assertFalse(check.success());
        assertEquals("Hangar project or releases not found (HTTP 404).", check.message());
    }
}
