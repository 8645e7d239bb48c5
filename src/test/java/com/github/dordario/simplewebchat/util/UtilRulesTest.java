/*
 * The rules the update check rests on: which version counts as newer, and how a downloaded file
 * is hashed and checked.
 */
package com.github.dordario.simplewebchat.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilRulesTest {
    @TempDir
    Path dir;

    @Test
    void newerComparesNumbersPartByPartWithPreReleasesBelowTheirRelease() {
        assertTrue(SemVerComparator.isNewer("1.4.0", "1.3.7"));
        // Parts are compared as numbers, not text: 10 > 9 even though "10" sorts before "9".
        assertTrue(SemVerComparator.isNewer("1.10.0", "1.9.9"));
        // A leading v is ignored, and a missing part counts as zero, so v1.4 equals 1.4.0 and is
        // newer than 1.3.9 but not than 1.4.0.
        assertTrue(SemVerComparator.isNewer("v1.4", "1.3.9"));
        assertFalse(SemVerComparator.isNewer("v1.4", "1.4.0"));
        assertFalse(SemVerComparator.isNewer("1.3.7", "1.3.7"));
        assertFalse(SemVerComparator.isNewer("1.3.6", "1.3.7"));
        // A pre-release is below its own release, so 1.4.0 is newer than 1.4.0-rc1, yet 1.4.0-rc1
        // is still newer than 1.3.7.
        assertTrue(SemVerComparator.isNewer("1.4.0", "1.4.0-rc1"));
        assertFalse(SemVerComparator.isNewer("1.4.0-rc1", "1.4.0"));
        assertTrue(SemVerComparator.isNewer("1.4.0-rc1", "1.3.7"));
        // An empty version is never newer.
        assertFalse(SemVerComparator.isNewer("", "1.0"));
    }

    @Test
    void sha256IsLowercaseHexAndComparedIgnoringCaseAndSpaces() throws Exception {
        File file = dir.resolve("abc.txt").toFile();
        Files.writeString(file.toPath(), "abc");
        // The expected SHA-256 of the three bytes abc, in lower-case hex.
        String abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertEquals(abc, FileIntegrityValidator.calculateSha256(file));
        // Case and surrounding spaces in the expected hash are ignored.
        assertTrue(FileIntegrityValidator.verifyFileHash(file, "  " + abc.toUpperCase() + " "));
        // Changing the hash text makes the check fail.
        assertFalse(FileIntegrityValidator.verifyFileHash(file, abc.replace('b', 'c')));
        // A missing file gives a null hash rather than an exception, and verifying it gives false.
        assertNull(FileIntegrityValidator.calculateSha256(dir.resolve("missing").toFile()));
        assertFalse(FileIntegrityValidator.verifyFileHash(dir.resolve("missing").toFile(), abc));
    }

    @Test
    void aJarMustOpenAndHoldAnEntry() throws Exception {
        File jar = dir.resolve("good.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("plugin.yml"));
            out.write("name: x".getBytes());
        }
        File empty = dir.resolve("empty.jar").toFile();
        // A jar that opens but holds no entry.
        new JarOutputStream(new FileOutputStream(empty)).close();
        File text = dir.resolve("text.jar").toFile();
        Files.writeString(text.toPath(), "not a jar");
        assertTrue(FileIntegrityValidator.isValidJarFile(jar));
        // Opening is not enough; a jar must also hold at least one entry, and text that is not a
        // jar fails to open.
        assertFalse(FileIntegrityValidator.isValidJarFile(empty));
        assertFalse(FileIntegrityValidator.isValidJarFile(text));
    }
}
