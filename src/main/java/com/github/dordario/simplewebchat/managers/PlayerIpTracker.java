/*
 * Records which player names were seen on which IP addresses, both in a bounded in-memory cache
 * for quick IP-to-name lookups and in player_ips.yml under "history.<ip key>" with a name and
 * lastSeen time. initStorage loads the file, warms the cache from it and drops entries older than
 * the retention window. trackPlayerIp then updates both stores and asks the plugin to carry any
 * active player mute over to that IP. The YAML document is guarded by fileLock and saved through a
 * delayed snapshot that is written asynchronously, with flushSync for shutdown; ipToKey and
 * keyToIp turn addresses into YAML keys and back.
 */
package com.github.dordario.simplewebchat.managers;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PlayerIpTracker {

    private final SimpleWebChat plugin;
    /**
     * Maps an IP to the last name seen on it; entries expire 90 days after last access and at most
     * 10000 are kept, so a lookup can miss for an IP still present in the file.
     */
    private final Cache<String, String> ipToPlayerName;

    // Storage (player_ips)
    private File playerIpsFile;
    private FileConfiguration playerIpsConfig;
    /**
     * Set by every change and cleared only when flushSync has written, so a snapshot whose async
     * write never ran is still written on shutdown; volatile because it is read and written from
     * both scheduled tasks and callers.
     */
    private volatile boolean playerIpsDirty = false;
    /**
     * True while a delayed save is pending, so changes made before it runs share that one save.
     */
    private final AtomicBoolean playerIpsFlushScheduled = new AtomicBoolean(false);
    /**
     * Guards every access to playerIpsConfig, including getPlayerIpsConfig.
     */
    private final Object fileLock = new Object();

    private static final long SAVE_DEBOUNCE_TICKS = 200; // 10 seconds

    public PlayerIpTracker(SimpleWebChat plugin) {
        this.plugin = plugin;

        this.ipToPlayerName = CacheBuilder.newBuilder()
                .expireAfterAccess(90, TimeUnit.DAYS)
                .maximumSize(10000)
                .build();
    }

    // ---------- Storage Lifecycle ----------

    public void initStorage() {
        // player_ips.yml setup
        File dataFolder = plugin != null ? plugin.getDataFolder() : new File(".");
        // Without a plugin the file resolves against the working directory; a failure to create it
        // is only logged and loading still runs.
        playerIpsFile = new File(dataFolder, "player_ips.yml");
        if (!playerIpsFile.exists()) {
            try {
                if (playerIpsFile.getParentFile() != null && !playerIpsFile.getParentFile().exists()) {
                    playerIpsFile.getParentFile().mkdirs();
                }
                playerIpsFile.createNewFile();
            } catch (IOException e) {
                if (plugin != null) plugin.getLogger().severe("Could not create player_ips.yml: " + e.getMessage());
            }
        }
        synchronized (fileLock) {
            // History entries may be a section with name and lastSeen or a plain name string, and
            // both shapes are read here and in the other history scans.
            playerIpsConfig = YamlConfiguration.loadConfiguration(playerIpsFile);

            // Warm in-memory ip->name map from persisted history
            ConfigurationSection section = playerIpsConfig.getConfigurationSection("history");
            if (section != null) {
                for (String yamlKey : section.getKeys(false)) {
                    String ip = keyToIp(yamlKey);
                    // Keys without the ip- prefix are skipped.
                    if (ip == null) continue;
                    String name = null;
                    if (playerIpsConfig.isConfigurationSection("history." + yamlKey)) {
                        name = playerIpsConfig.getString("history." + yamlKey + ".name");
                    } else {
                        name = playerIpsConfig.getString("history." + yamlKey);
                    }
                    if (name != null) {
                        // Only entries with a name reach the cache; an entry lacking one is still
                        // kept in the file.
                        ipToPlayerName.put(ip, name);
                    }
                }
            }
        }

        // Evict IPs/players that haven't been seen within the configured retention window
        pruneExpiredPlayerIps();
    }

    // ---------- IP Tracking Public API ----------

    public void trackPlayer(Player player) {
        if (player == null) return;
        String ip = getPlayerIp(player);
        if (ip == null) return;
        // Players with no resolvable address are not tracked.
        trackPlayerIp(player.getName(), ip);
    }

    public void trackPlayerIp(String playerName, String ip) {
        if (playerName == null || ip == null) return;
        long now = System.currentTimeMillis();
        String yamlKey = ipToKey(ip);
        // Update Guava cache (in-memory)
        ipToPlayerName.put(ip, playerName);
        // Update YAML
        synchronized (fileLock) {
            // Writing name and lastSeen as children turns an old plain-string entry into a
            // section. The cache above is updated even when storage was never set up.
            if (playerIpsConfig != null) {
                playerIpsConfig.set("history." + yamlKey + ".name", playerName);
                playerIpsConfig.set("history." + yamlKey + ".lastSeen", now);
                // Called while holding fileLock; scheduling only sets flags and queues a task, so
                // nothing here waits on the save.
                schedulePlayerIpsFlush();
            }
        }
        // Check if this player has an active mute and apply to this new IP
        if (plugin != null) plugin.checkAndApplyPlayerMuteToIp(playerName, ip);
    }

    public String getPlayerNameByIp(String ip) {
        if (ip == null) return null;
        // Reads only the cache, never the file, so an IP evicted by size or access time returns
        // null.
        return ipToPlayerName.getIfPresent(ip);
    }

    public List<String> getOnlinePlayerNames() {
        return Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getName).toList();
    }

    // ---------- Public accessors ----------

    public Set<String> getKnownIpsForPlayer(String playerName) {
        // Insertion order is kept: the current online address comes first, then addresses from
        // history, with duplicates collapsed.
        Set<String> ips = new LinkedHashSet<>();
        if (playerName == null || playerName.isBlank()) return ips;
        // Check online players for current IP
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Names compare ignoring case, matching the lowercased keys used for player mutes.
            if (p.getName().equalsIgnoreCase(playerName)) {
                String ip = getPlayerIp(p);
                if (ip != null) ips.add(ip);
            }
        }
        // Check persisted history
        synchronized (fileLock) {
            // If storage was never set up only the online address is returned.
            if (playerIpsConfig == null) return ips;
            ConfigurationSection section = playerIpsConfig.getConfigurationSection("history");
            if (section != null) {
                for (String yamlKey : section.getKeys(false)) {
                    String name = null;
                    if (playerIpsConfig.isConfigurationSection("history." + yamlKey)) {
                        name = playerIpsConfig.getString("history." + yamlKey + ".name");
                    } else {
                        name = playerIpsConfig.getString("history." + yamlKey);
                    }
                    if (name != null && name.equalsIgnoreCase(playerName)) {
                        String ip = keyToIp(yamlKey);
                        if (ip != null) ips.add(ip);
                    }
                }
            }
        }
        return ips;
    }

    public Set<String> getAllKnownPlayerNames() {
        // Sorted ignoring case, so "Steve" and "steve" appear once; the spelling added first wins,
        // and online players are added before history.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Player p : Bukkit.getOnlinePlayers()) {
            names.add(p.getName());
        }
        synchronized (fileLock) {
            if (playerIpsConfig == null) return names;
            ConfigurationSection section = playerIpsConfig.getConfigurationSection("history");
            if (section != null) {
                for (String yamlKey : section.getKeys(false)) {
                    String name = null;
                    if (playerIpsConfig.isConfigurationSection("history." + yamlKey)) {
                        name = playerIpsConfig.getString("history." + yamlKey + ".name");
                    } else {
                        name = playerIpsConfig.getString("history." + yamlKey);
                    }
                    if (name != null && !name.isBlank()) names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * Remove persisted IP/player entries whose lastSeen is older than the configured
     * player-ip retention window. Entries with no lastSeen are kept rather than
     * assumed-expired. Returns the number pruned.
     */
    public int pruneExpiredPlayerIps() {
        synchronized (fileLock) {
            if (playerIpsConfig == null) return 0;
            // Without a plugin the window defaults to 90 days, 7,776,000,000 ms; the cast on 90
            // makes the whole product use long arithmetic, which it needs because the result
            // exceeds the int range.
            long retentionMs = plugin != null ? plugin.getPlayerIpRetentionMs() : (long) 90 * 24 * 60 * 60 * 1000;
            // A zero or negative retention keeps all entries forever.
            if (retentionMs <= 0) return 0; // retention disabled, keep forever
            ConfigurationSection section = playerIpsConfig.getConfigurationSection("history");
            if (section == null) return 0;
            long now = System.currentTimeMillis();
            int pruned = 0;
            // Loops over a copy of the keys because entries are removed from the section during
            // the loop.
            for (String yamlKey : new HashSet<>(section.getKeys(false))) {
                long lastSeen = 0L;
                if (playerIpsConfig.isConfigurationSection("history." + yamlKey)) {
                    lastSeen = playerIpsConfig.getLong("history." + yamlKey + ".lastSeen", 0L);
                }
                // Entries with no lastSeen, including plain-string ones, read as 0 and are kept.
                // With 90-day retention, an entry last seen 91 days ago is removed and one seen 89
                // days ago stays.
                if (lastSeen > 0 && (now - lastSeen) > retentionMs) {
                    playerIpsConfig.set("history." + yamlKey, null);
                    String ip = keyToIp(yamlKey);
                    // The cache entry is dropped too so lookups agree with the file.
                    if (ip != null) ipToPlayerName.invalidate(ip);
                    pruned++;
                }
            }
            // A save is scheduled only when something was removed.
            if (pruned > 0) schedulePlayerIpsFlush();
            return pruned;
        }
    }

    // ---------- Debounced Player IPs Save ----------

    public void schedulePlayerIpsFlush() {
        playerIpsDirty = true;
        if (plugin == null || !plugin.isEnabled()) return;
        if (playerIpsFlushScheduled.compareAndSet(false, true)) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The flag is reset before the lock is taken; a change that lands before the
                // snapshot below is still part of it. Dirty stays set for flushSync.
                playerIpsFlushScheduled.set(false);
                String snapshot;
                synchronized (fileLock) {
                    if (playerIpsConfig == null || playerIpsFile == null) return;
                    // The YAML text is built under the lock on the main thread; only the file
                    // write moves to an async task.
                    snapshot = playerIpsConfig.saveToString();
                }
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    // Under fileLock, and skipped once flushSync has written, so this older
                    // snapshot never lands over a newer file.
                    synchronized (fileLock) {
                        if (!playerIpsDirty) return;
                        try {
                            Files.writeString(playerIpsFile.toPath(), snapshot);
                        } catch (IOException e) {
                            plugin.getLogger().severe("Could not save player_ips.yml: " + e.getMessage());
                        }
                    }
                });
            }, SAVE_DEBOUNCE_TICKS);
        }
    }

    /** Synchronous flush, used on shutdown. */
    public void flushSync() {
        synchronized (fileLock) {
            // Skips the write when nothing changed since the last flushSync or storage was never
            // set up; it runs on the calling thread, so data is on disk when it returns.
            if (playerIpsDirty && playerIpsFile != null && playerIpsConfig != null) {
                try {
                    Files.writeString(playerIpsFile.toPath(), playerIpsConfig.saveToString());
                    playerIpsDirty = false;
                } catch (IOException e) {
                    if (plugin != null) plugin.getLogger().severe("Failed to flush player_ips.yml on shutdown: " + e.getMessage());
                }
            }
        }
        // The cache is cleared whether or not the write ran, so getPlayerNameByIp returns null
        // until initStorage warms it again.
        ipToPlayerName.invalidateAll();
    }

    // ---------- Helpers ----------

    public static String getPlayerIp(Player player) {
        if (player == null) return null;
        // Returns the textual address without the port, or null when the player has no address.
        return player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : null;
    }

    public static String ipToKey(String ip) {
        if (ip == null) return null;
        // Colons in IPv6 addresses become underscores and dots in IPv4 addresses become dashes, so
        // no dot splits the YAML path; a.b.c.d becomes ip-a-b-c-d.
        if (ip.contains(":")) {
            return "ip-" + ip.replace(":", "_");
        }
        return "ip-" + ip.replace(".", "-");
    }

    public static String keyToIp(String key) {
        // Keys without the ip- prefix give null, and every caller here skips them.
        if (key == null || !key.startsWith("ip-")) return null;
        String suffix = key.substring("ip-".length());
        // An underscore marks an IPv6 key; otherwise dashes turn back into dots, reversing
        // ipToKey.
        if (suffix.contains("_")) {
            return suffix.replace("_", ":");
        } else {
            return suffix.replace("-", ".");
        }
    }

    // ---------- Accessors ----------

    public FileConfiguration getPlayerIpsConfig() {
        synchronized (fileLock) {
            // Returns the live document; code that changes it should lock on the same object,
            // which this class keeps private.
            return playerIpsConfig;
        }
    }

    /**
     * True while changes exist that flushSync has not yet written.
     */
    public boolean isDirty() { return playerIpsDirty; }
}
