/*
 * Checks downloaded update files before they are staged: the SHA-256 digest of a file as
 * lowercase hex, a comparison of that digest with the one Hangar advertises, and whether a file
 * opens as a JAR archive holding at least one entry.
 */
package com.github.dordario.simplewebchat.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.jar.JarFile;

public final class FileIntegrityValidator {

    private FileIntegrityValidator() {
    }

    /**
     * Lowercase hex of the file's SHA-256 digest, or null when the file is missing or unreadable.
     */
    public static String calculateSha256(File file) {
        if (file == null || !file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The expected hash is trimmed and compared ignoring case, so an uppercase hash with trailing
     * spaces still matches; a null or blank expectation never does.
     */
    public static boolean verifyFileHash(File file, String expectedHash) {
        if (expectedHash == null || expectedHash.isBlank()) return false;
        String actual = calculateSha256(file);
        return actual != null && actual.equalsIgnoreCase(expectedHash.trim());
    }

    public static boolean isValidJarFile(File file) {
        if (file == null || !file.isFile()) return false;
        try (JarFile jar = new JarFile(file)) {
            return jar.entries().hasMoreElements();
        } catch (Exception e) {
            return false;
        }
    }
}
