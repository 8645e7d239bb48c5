/*
 * Stores per-player whisper settings, a mode and a case-insensitive ignore list, in memory and in
 * a YAML file. initStorage must run first: it creates the file if needed, loads prefConfig and
 * fills the preferences map; until then changes stay in memory. Each mutator updates a
 * PlayerPreferences object, copies it into prefConfig under fileLock and calls scheduleFlush,
 * which after a delay takes a snapshot on the main thread and writes it asynchronously.
 * checkWhisperAllowed reads the map to decide whether a whisper reaches a player, and flushSync
 * writes pending changes directly.
 */
package com.github.dordario.simplewebchat.managers;

import com.github.dordario.simplewebchat.SimpleWebChat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class PlayerPreferenceManager {

    private final SimpleWebChat plugin;
    /**
     * Null until initStorage runs; both flush methods return without writing while it is null.
     */
    private File prefFile;
    private FileConfiguration prefConfig;

    private static final long SAVE_DEBOUNCE_TICKS = 200L;

    public enum WhisperMode {
        ALL,
        LINKED_ONLY,
        OFF
    }

    public enum WhisperGateResult {
        ALLOWED,
        BLOCKED_DISABLED,
        BLOCKED_GUEST,
        BLOCKED_IGNORED
    }

    public static class PlayerPreferences {
        /**
         * Volatile so a mode set on one thread is seen by readers on others; null always becomes
         * ALL.
         */
        private volatile WhisperMode whisperMode;
        /**
         * Holds trimmed names in their original casing; lookups scan and compare
         * case-insensitively, so "Steve" matches a stored "steve".
         */
        private final Set<String> ignoredUsers;

        /**
         * Null and blank names are dropped and the rest trimmed, so a YAML list of " Alex " and ""
         * yields just "Alex".
         */
        public PlayerPreferences(WhisperMode whisperMode, Collection<String> ignoredUsers) {
            this.whisperMode = whisperMode != null ? whisperMode : WhisperMode.ALL;
            this.ignoredUsers = ConcurrentHashMap.newKeySet();
            if (ignoredUsers != null) {
                for (String user : ignoredUsers) {
                    if (user != null && !user.isBlank()) {
                        this.ignoredUsers.add(user.trim());
                    }
                }
            }
        }

        public WhisperMode getWhisperMode() {
            return whisperMode;
        }

        public void setWhisperMode(WhisperMode whisperMode) {
            this.whisperMode = whisperMode != null ? whisperMode : WhisperMode.ALL;
        }

        /**
         * A read-only view of the live set, so it changes as names are added or removed.
         */
        public Set<String> getIgnoredUsers() {
            return Collections.unmodifiableSet(ignoredUsers);
        }

        public boolean isIgnored(String name) {
            if (name == null || name.isBlank()) return false;
            String normalized = name.trim();
            for (String ignored : ignoredUsers) {
                if (ignored.equalsIgnoreCase(normalized)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns false on a case-insensitive duplicate, so adding "ALEX" when "alex" is stored
         * changes nothing and keeps the stored casing.
         */
        public boolean addIgnored(String name) {
            if (name == null || name.isBlank()) return false;
            String trimmed = name.trim();
            for (String existing : ignoredUsers) {
                if (existing.equalsIgnoreCase(trimmed)) {
                    return false;
                }
            }
            return ignoredUsers.add(trimmed);
        }

        /**
         * Removes the first case-insensitive match and stops.
         */
        public boolean removeIgnored(String name) {
            if (name == null || name.isBlank()) return false;
            String trimmed = name.trim();
            Iterator<String> it = ignoredUsers.iterator();
            while (it.hasNext()) {
                if (it.next().equalsIgnoreCase(trimmed)) {
                    it.remove();
                    return true;
                }
            }
            return false;
        }
    }

    private final Object fileLock = new Object();
    private volatile boolean dirty = false;
    private final AtomicBoolean flushScheduled = new AtomicBoolean(false);
    /**
     * Holds every player loaded from disk plus any created on demand by getPreferences.
     */
    private final ConcurrentHashMap<UUID, PlayerPreferences> preferences = new ConcurrentHashMap<>();

    public PlayerPreferenceManager(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    public void initStorage() {
        File dataFolder = plugin != null ? plugin.getDataFolder() : new File(".");
        initStorage(dataFolder);
    }

    /**
     * Creates the folder and an empty file when missing, then loads under fileLock so no save can
     * serialise a half-built config. A failed file creation is only logged and loading still
     * proceeds.
     */
    public void initStorage(File dataFolder) {
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }

        prefFile = new File(dataFolder, "player_preferences.yml");
        if (!prefFile.exists()) {
            try {
                if (prefFile.getParentFile() != null && !prefFile.getParentFile().exists()) {
                    prefFile.getParentFile().mkdirs();
                }
                prefFile.createNewFile();
            } catch (IOException e) {
                if (plugin != null) {
                    plugin.getLogger().severe("Could not create player_preferences.yml: " + e.getMessage());
                }
            }
        }

        synchronized (fileLock) {
            prefConfig = YamlConfiguration.loadConfiguration(prefFile);
            loadPreferencesFromConfig();
        }
    }

    /**
     * Clears the map first, so it reflects only the file; non-UUID keys are skipped and unknown
     * modes fall back to ALL, while case is ignored, so "linked_only" parses as LINKED_ONLY.
     */
    private void loadPreferencesFromConfig() {
        preferences.clear();
        if (prefConfig == null) return;

        ConfigurationSection root = prefConfig.getConfigurationSection("preferences");
        if (root == null) return;

        for (String uuidStr : root.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                String modeStr = root.getString(uuidStr + ".whisper-mode", "ALL");
                WhisperMode mode;
                try {
                    mode = WhisperMode.valueOf(modeStr.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    mode = WhisperMode.ALL;
                }
                List<String> ignored = root.getStringList(uuidStr + ".ignored-users");
                preferences.put(uuid, new PlayerPreferences(mode, ignored));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Creates and stores a default entry (mode ALL, nothing ignored) on first access; it reaches
     * the file only when a mutator later saves it.
     */
    public PlayerPreferences getPreferences(UUID uuid) {
        if (uuid == null) return null;
        return preferences.computeIfAbsent(uuid, id -> new PlayerPreferences(WhisperMode.ALL, Collections.emptyList()));
    }

    /**
     * Unlike getPreferences, this and the other read methods never create an entry, so lookups for
     * unknown players leave the map unchanged.
     */
    public WhisperMode getWhisperMode(UUID uuid) {
        if (uuid == null) return WhisperMode.ALL;
        PlayerPreferences pref = preferences.get(uuid);
        return pref != null ? pref.getWhisperMode() : WhisperMode.ALL;
    }

    public void setWhisperMode(UUID uuid, WhisperMode mode) {
        if (uuid == null) return;
        PlayerPreferences pref = getPreferences(uuid);
        pref.setWhisperMode(mode);
        savePreferenceRecord(uuid, pref);
    }

    public boolean isIgnored(UUID uuid, String name) {
        if (uuid == null || name == null) return false;
        PlayerPreferences pref = preferences.get(uuid);
        return pref != null && pref.isIgnored(name);
    }

    public boolean addIgnored(UUID uuid, String name) {
        if (uuid == null || name == null || name.isBlank()) return false;
        PlayerPreferences pref = getPreferences(uuid);
        boolean added = pref.addIgnored(name);
        if (added) {
            savePreferenceRecord(uuid, pref);
        }
        return added;
    }

    public boolean removeIgnored(UUID uuid, String name) {
        if (uuid == null || name == null || name.isBlank()) return false;
        // A plain lookup rather than getPreferences, since a player with no record has nothing to
        // remove.
        PlayerPreferences pref = preferences.get(uuid);
        if (pref == null) return false;
        boolean removed = pref.removeIgnored(name);
        if (removed) {
            savePreferenceRecord(uuid, pref);
        }
        return removed;
    }

    public Set<String> getIgnoredUsers(UUID uuid) {
        if (uuid == null) return Collections.emptySet();
        PlayerPreferences pref = preferences.get(uuid);
        return pref != null ? pref.getIgnoredUsers() : Collections.emptySet();
    }

    /**
     * Checks run in a fixed order: a null target or one with no record always allows, OFF wins
     * over everything, and under LINKED_ONLY a guest is refused before the ignore list is
     * consulted, so an ignored guest gets BLOCKED_GUEST.
     */
    public WhisperGateResult checkWhisperAllowed(UUID targetUuid, String senderHandle, boolean senderIsLinkedOrKnown) {
        if (targetUuid == null) return WhisperGateResult.ALLOWED;

        PlayerPreferences pref = preferences.get(targetUuid);
        if (pref == null) return WhisperGateResult.ALLOWED;

        if (pref.getWhisperMode() == WhisperMode.OFF) {
            return WhisperGateResult.BLOCKED_DISABLED;
        }

        if (pref.getWhisperMode() == WhisperMode.LINKED_ONLY && !senderIsLinkedOrKnown) {
            return WhisperGateResult.BLOCKED_GUEST;
        }

        // A null handle skips the ignore check entirely.
        if (senderHandle != null && pref.isIgnored(senderHandle)) {
            return WhisperGateResult.BLOCKED_IGNORED;
        }

        return WhisperGateResult.ALLOWED;
    }

    private void savePreferenceRecord(UUID uuid, PlayerPreferences pref) {
        synchronized (fileLock) {
            if (prefConfig != null) {
                String path = "preferences." + uuid.toString();
                prefConfig.set(path + ".whisper-mode", pref.getWhisperMode().name());
                // The set is written as a list, the form loadPreferencesFromConfig reads back with
                // getStringList.
                prefConfig.set(path + ".ignored-users", new ArrayList<>(pref.getIgnoredUsers()));
                dirty = true;
            }
        }
        scheduleFlush();
    }

    // Takes a snapshot on the main thread after a debounce delay and writes it asynchronously.
    public void scheduleFlush() {
        // When the plugin is missing or disabled only the flag is set, so flushSync must be called
        // for the change to reach disk.
        dirty = true;
        if (plugin != null && plugin.isEnabled()) {
            if (flushScheduled.compareAndSet(false, true)) {
                // The snapshot is taken on a main-thread task under fileLock and only the finished
                // string goes to the async writer, which never touches prefConfig.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    String snapshot;
                    synchronized (fileLock) {
                        flushScheduled.set(false);
                        // dirty stays set, so flushSync still writes if this snapshot's async
                        // write never runs.
                        if (prefConfig == null || prefFile == null) return;
                        snapshot = prefConfig.saveToString();
                    }
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                        try {
                            Files.writeString(prefFile.toPath(), snapshot);
                        } catch (IOException e) {
                            plugin.getLogger().severe("Could not save player_preferences.yml: " + e.getMessage());
                        }
                    });
                }, SAVE_DEBOUNCE_TICKS);
            }
        }
    }

    public void flushSync() {
        // Serialises under the lock but writes outside it, so other threads can keep changing
        // prefConfig during the disk write; dirty is cleared only after a successful write.
        if (!dirty || prefFile == null || prefConfig == null) return;
        try {
            String yaml;
            synchronized (fileLock) {
                yaml = prefConfig.saveToString();
            }
            Files.writeString(prefFile.toPath(), yaml);
            dirty = false;
        } catch (IOException e) {
            if (plugin != null) {
                plugin.getLogger().severe("Failed to flush player_preferences.yml on shutdown: " + e.getMessage());
            }
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Swaps in a config and rebuilds the map from it without touching the file.
     */
    public void setPrefConfigForTesting(FileConfiguration config) {
        synchronized (fileLock) {
            this.prefConfig = config;
            loadPreferencesFromConfig();
        }
    }
}
