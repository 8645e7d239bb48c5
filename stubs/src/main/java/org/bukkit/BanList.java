/*
 * Stand-in for the Paper API: a list of banned names or addresses, kept in memory and in
 * banned-players.txt or banned-ips.txt under the server root, one entry a line.
 */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BanList {
    public enum Type { NAME, IP }

    private final File file;
    private final Set<String> banned = ConcurrentHashMap.newKeySet();

    public BanList(File file) {
        this.file = file;
        try {
            if (file.exists()) {
                Files.readAllLines(file.toPath()).forEach(line -> banned.add(line.split("\t")[0]));
            }
        } catch (IOException ignored) {
        }
    }

    /** A null expiry bans for good; the reason and source are written beside the target. */
    public synchronized void addBan(String target, String reason, Date expires, String source) {
        String key = target.toLowerCase(Locale.ROOT);
        if (banned.add(key)) {
            try {
                Files.writeString(file.toPath(), key + "\t" + reason + "\t" + source + System.lineSeparator(),
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            } catch (IOException ignored) {
            }
        }
    }

    public boolean isBanned(String target) {
        return target != null && banned.contains(target.toLowerCase(Locale.ROOT));
    }
}
