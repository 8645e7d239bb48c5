/*
 * Keeps player mutes and per-IP mute records in one YAML document loaded from mute_state.yml, and
 * guards every read and write of it with a single lock. Player mutes live under
 * "players.<lowercased name>" and IP mutes under "mutes.<ip key>", where IP keys come from
 * PlayerIpTracker.ipToKey. Each change marks the document dirty and calls scheduleMutesFlush,
 * which batches changes into one delayed snapshot written off the main thread; flushSync writes at
 * once for shutdown. initStorage must run first: until it does, reads return empty or zero and
 * player or IP record writes are dropped.
 */
package com.github.dordario.simplewebchat.managers;

import com.github.dordario.simplewebchat.SimpleWebChat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class MuteStorageManager {

    private final SimpleWebChat plugin;
    private final PlayerIpTracker playerIpTracker;

    // Mute storage only
    private File muteFile;
    private FileConfiguration muteConfig;
    /**
     * Set by every change and cleared only when flushSync has written. It is volatile because it
     * is read and written from both scheduled tasks and callers without always holding the lock.
     */
    private volatile boolean mutesDirty = false;
    /**
     * True while a delayed save is pending, so all changes made before it runs share that one save
     * instead of each queuing its own task.
     */
    private final AtomicBoolean mutesFlushScheduled = new AtomicBoolean(false);
    /**
     * Guards every access to muteConfig; getMutesLock exposes it so code that uses getMuteConfig
     * can lock on the same object.
     */
    private final Object mutesLock = new Object();

    /**
     * Passed to runTaskLater; any change made during this wait is included in the same pending
     * save.
     */
    private static final long SAVE_DEBOUNCE_TICKS = 200; // 10 seconds

    public MuteStorageManager(SimpleWebChat plugin, PlayerIpTracker playerIpTracker) {
        this.plugin = plugin;
        this.playerIpTracker = playerIpTracker;
    }

    // ---------- Storage Lifecycle ----------

    public void initStorage() {
        // mute_state.yml setup
        File dataFolder = plugin != null ? plugin.getDataFolder() : new File(".");
        // Without a plugin the file resolves against the working directory. A failure to create it
        // is only logged, and loading below still runs, so a missing or empty file gives an empty
        // document.
        muteFile = new File(dataFolder, "mute_state.yml");
        if (!muteFile.exists()) {
            try {
                if (muteFile.getParentFile() != null && !muteFile.getParentFile().exists()) {
                    // noinspection ResultOfMethodCallIgnored
                    muteFile.getParentFile().mkdirs();
                }
                // noinspection ResultOfMethodCallIgnored
                muteFile.createNewFile();
            } catch (IOException e) {
                if (plugin != null) plugin.getLogger().severe("Could not create mute_state.yml: " + e.getMessage());
            }
        }
        synchronized (mutesLock) {
            // From here on the whole document lives in memory; the file is touched again only by
            // the save paths.
            muteConfig = YamlConfiguration.loadConfiguration(muteFile);
        }
    }

    // ---------- Player Mute API (UUID-agnostic, uses player name + IP) ----------

    public void mutePlayer(String playerName, long durationMs, int offenses) {
        // Blank or null names are ignored, so no record is written and no IP is muted.
        if (playerName == null || playerName.isBlank()) return;
        long now = System.currentTimeMillis();
        // muteUntilMs is an absolute time: a 60000 ms mute issued at now=1000 stores 61000.
        long muteUntilMs = now + durationMs;
        // Lowercasing makes "Steve" and "steve" share one entry, while the original spelling is
        // kept in the name field for display.
        String key = playerName.toLowerCase();
        synchronized (mutesLock) {
            // If initStorage has not run, nothing is stored here, but the known IPs below are
            // still muted.
            if (muteConfig != null) {
                muteConfig.set("players." + key + ".name", playerName);
                muteConfig.set("players." + key + ".muteUntilMs", muteUntilMs);
                muteConfig.set("players." + key + ".offenses", offenses);
                muteConfig.set("players." + key + ".lastOffenseMs", now);
                mutesDirty = true;
            }
        }
        // One debounced save per mutePlayer() call
        scheduleMutesFlush();
        // Also mute all known IPs for this player
        Set<String> knownIps = playerIpTracker != null ? playerIpTracker.getKnownIpsForPlayer(playerName) : (plugin != null ? plugin.getKnownIpsForPlayer(playerName) : Set.of());
        // IPs come from the tracker when one was given, else from the plugin, else none; each is
        // passed to the web server manager's muteIp with the same duration and offense count as
        // the player.
        if (plugin != null && plugin.getWebServerManager() != null) {
            for (String ip : knownIps) {
                plugin.getWebServerManager().muteIp(ip, durationMs, offenses);
            }
        }
    }

    /**
     * Removes the whole players.<key> subtree rather than just the end time, so offense history is
     * lost too.
     */
    public boolean unmutePlayer(String playerName) {
        if (playerName == null || playerName.isBlank()) return false;
        String key = playerName.toLowerCase();
        boolean removed = false;
        synchronized (mutesLock) {
            if (muteConfig != null && muteConfig.contains("players." + key)) {
                muteConfig.set("players." + key, null);
                mutesDirty = true;
                removed = true;
            }
        }
        // A save is scheduled only when an entry existed, but known IPs are unmuted whether or not
        // one did.
        if (removed) scheduleMutesFlush();
        // Unmute all known IPs for this player
        Set<String> knownIps = playerIpTracker != null ? playerIpTracker.getKnownIpsForPlayer(playerName) : (plugin != null ? plugin.getKnownIpsForPlayer(playerName) : Set.of());
        if (plugin != null && plugin.getWebServerManager() != null) {
            for (String ip : knownIps) {
                plugin.getWebServerManager().unmuteIp(ip);
            }
        }
        // Reports only whether a player entry was removed, not whether any IP was unmuted.
        return removed;
    }

    public boolean isPlayerMuted(String playerName) {
        if (playerName == null || playerName.isBlank()) return false;
        String key = playerName.toLowerCase();
        synchronized (mutesLock) {
            if (muteConfig == null) return false;
            // A missing entry reads as 0, which is never in the future, so unknown players count
            // as not muted; expired entries stay in the document and just compare as past.
            long muteUntilMs = muteConfig.getLong("players." + key + ".muteUntilMs", 0);
            return muteUntilMs > System.currentTimeMillis();
        }
    }

    public long getPlayerMuteRemainingMs(String playerName) {
        if (playerName == null || playerName.isBlank()) return 0;
        String key = playerName.toLowerCase();
        synchronized (mutesLock) {
            if (muteConfig == null) return 0;
            long muteUntilMs = muteConfig.getLong("players." + key + ".muteUntilMs", 0);
            long now = System.currentTimeMillis();
            // Clamped at zero: an entry ending at 61000 checked at now=50000 gives 11000, and at
            // now=70000 gives 0.
            return muteUntilMs > now ? muteUntilMs - now : 0;
        }
    }

    public Map<String, SimpleWebChat.PlayerMuteInfo> getActivePlayerMutes() {
        Map<String, SimpleWebChat.PlayerMuteInfo> map = new HashMap<>();
        long now = System.currentTimeMillis();
        synchronized (mutesLock) {
            if (muteConfig == null) return map;
            ConfigurationSection section = muteConfig.getConfigurationSection("players");
            if (section == null) return map;
            // Expired entries are skipped here but not removed from the document.
            for (String key : section.getKeys(false)) {
                long muteUntilMs = muteConfig.getLong("players." + key + ".muteUntilMs", 0);
                if (muteUntilMs > now) {
                    // Map keys are the stored display name, falling back to the lowercased YAML
                    // key when no name was stored.
                    String name = muteConfig.getString("players." + key + ".name", key);
                    // A missing offense count defaults to 1 here, while the IP readers below
                    // default to 0.
                    int offenses = muteConfig.getInt("players." + key + ".offenses", 1);
                    long lastOffenseMs = muteConfig.getLong("players." + key + ".lastOffenseMs", 0);
                    map.put(name, new SimpleWebChat.PlayerMuteInfo(name, muteUntilMs, offenses, lastOffenseMs));
                }
            }
        }
        return map;
    }

    // ---------- Web Panel Mute Storage API ----------

    /**
     * Check if a player is muted and apply their mute to the given IP if so.
     */
    public void checkAndApplyPlayerMuteToIp(String playerName, String ip) {
        if (playerName == null || ip == null) return;
        // The IP gets only the time that remains, not the original duration, and is given an
        // offense count of 1 rather than the player's stored count.
        long remainingMs = getPlayerMuteRemainingMs(playerName);
        if (remainingMs > 0 && plugin != null && plugin.getWebServerManager() != null) {
            plugin.getWebServerManager().muteIp(ip, remainingMs, 1);
        }
    }

    /**
     * Returns mute data for all persisted entries where offenses &gt; 0.
     *
     * @return map of ip -> long[]{offenses, muteUntilEpochMs, lastOffenseEpochMs}
     */
    public Map<String, long[]> getInitialMuteData() {
        // Rows with no positive offense count are left out. The third array element is the stored
        // lastOffenseMs.
        Map<String, long[]> result = new HashMap<>();
        synchronized (mutesLock) {
            if (muteConfig == null) return result;
            ConfigurationSection section = muteConfig.getConfigurationSection("mutes");
            if (section == null) return result;
            long now = System.currentTimeMillis();
            for (String yamlKey : section.getKeys(false)) {
                String k = "mutes." + yamlKey;
                int offenses = muteConfig.getInt(k + ".offenses", 0);
                if (offenses <= 0) continue;
                long muteUntilMs = muteConfig.getLong(k + ".muteUntilMs", 0L);
                long lastOffenseMs = muteConfig.getLong(k + ".lastOffenseMs", 0L);
                // Clear mute end times that have already passed
                if (muteUntilMs > 0 && muteUntilMs <= now) {
                    muteUntilMs = 0L;
                }
                // Keys without the ip- prefix cannot be turned back into an address and are
                // skipped.
                String ip = PlayerIpTracker.keyToIp(yamlKey);
                if (ip != null) {
                    result.put(ip, new long[]{offenses, muteUntilMs, lastOffenseMs});
                }
            }
            return result;
        }
    }

    /**
     * Returns the stored mute row for a single IP, or null if none exists.
     *
     * @return long[]{offenses, muteUntilMs, lastOffenseMs} or null
     */
    public long[] getMuteDataForIp(String ip) {
        if (ip == null) return null;
        // Converts the IP to the same key format persistMuteRecord writes, so the lookup hits the
        // stored row.
        String yamlKey = PlayerIpTracker.ipToKey(ip);
        if (yamlKey == null) return null;
        synchronized (mutesLock) {
            if (muteConfig == null) return null;
            String k = "mutes." + yamlKey;
            // Null means no row at all, unlike a row whose values are zero; expiry is reduced to 0
            // just as in getInitialMuteData.
            if (!muteConfig.contains(k)) return null;
            int offenses = muteConfig.getInt(k + ".offenses", 0);
            long muteUntilMs = muteConfig.getLong(k + ".muteUntilMs", 0L);
            long lastOffenseMs = muteConfig.getLong(k + ".lastOffenseMs", 0L);
            long now = System.currentTimeMillis();
            if (muteUntilMs > 0 && muteUntilMs <= now) muteUntilMs = 0L;
            return new long[]{offenses, muteUntilMs, lastOffenseMs};
        }
    }

    /**
     * Write a mute record for the given IP, using the current time as the last offense.
     */
    public void persistMuteRecord(String ip, int offenses, Instant muteUntil) {
        persistMuteRecord(ip, offenses, muteUntil, System.currentTimeMillis());
    }

    /**
     * Write a mute record with an explicit lastOffense timestamp.
     */
    public void persistMuteRecord(String ip, int offenses, Instant muteUntil, long lastOffenseMs) {
        String yamlKey = PlayerIpTracker.ipToKey(ip);
        if (yamlKey == null) return;
        // A null muteUntil, or one at or before the epoch, is stored as 0, the value readers treat
        // as not muted.
        long muteUntilMs = (muteUntil != null && muteUntil.toEpochMilli() > 0) ? muteUntil.toEpochMilli() : 0L;
        synchronized (mutesLock) {
            if (muteConfig != null) {
                muteConfig.set("mutes." + yamlKey + ".offenses", offenses);
                muteConfig.set("mutes." + yamlKey + ".muteUntilMs", muteUntilMs);
                muteConfig.set("mutes." + yamlKey + ".lastOffenseMs", lastOffenseMs);
                mutesDirty = true;
            }
        }
        scheduleMutesFlush();
    }

    // ---------- Debounced Mutes Save ----------

    public void scheduleMutesFlush() {
        // The dirty flag is set even when no task can be scheduled, so flushSync on shutdown still
        // writes these changes.
        mutesDirty = true;
        if (plugin == null || !plugin.isEnabled()) return;
        // Only the call that flips the flag from false to true schedules a task; later calls
        // before it runs rely on that pending save.
        if (mutesFlushScheduled.compareAndSet(false, true)) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                String snapshot;
                synchronized (mutesLock) {
                    // The flag is cleared before the snapshot is taken, so a change made after
                    // this point schedules a fresh save instead of being left out. Dirty stays
                    // set, so flushSync still writes if this snapshot's async write never runs.
                    mutesFlushScheduled.set(false);
                    if (muteConfig == null || muteFile == null) return;
                    // The YAML text is built under the lock on the main thread; only the file
                    // write moves to an async task, so serializing does not overlap changes made
                    // under the lock.
                    snapshot = muteConfig.saveToString();
                }
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    try {
                        Files.writeString(muteFile.toPath(), snapshot);
                    } catch (IOException e) {
                        plugin.getLogger().severe("Could not save mute_state.yml: " + e.getMessage());
                    }
                });
            }, SAVE_DEBOUNCE_TICKS);
        }
    }

    /** Synchronous flush, used on shutdown. */
    public void flushSync() {
        // Skips the write when nothing changed since the last flushSync or storage was never set
        // up. It runs on the calling thread, so the data is on disk when the method returns.
        if (mutesDirty && muteFile != null && muteConfig != null) {
            try {
                String yaml;
                synchronized (mutesLock) {
                    yaml = muteConfig.saveToString();
                }
                Files.writeString(muteFile.toPath(), yaml);
                mutesDirty = false;
            } catch (IOException e) {
                if (plugin != null) plugin.getLogger().severe("Failed to flush mute_state.yml on shutdown: " + e.getMessage());
            }
        }
    }

    // ---------- Accessors ----------

    public Object getMutesLock() { return mutesLock; }

    /**
     * Returns the live document itself; code using it should hold getMutesLock while reading or
     * changing it.
     */
    public FileConfiguration getMuteConfig() { return muteConfig; }

    /**
     * True while changes exist that flushSync has not yet written.
     */
    public boolean isDirty() { return mutesDirty; }
}
