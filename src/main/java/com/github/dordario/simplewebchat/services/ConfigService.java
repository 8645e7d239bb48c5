/*
 * Reads the plugin's settings from the Bukkit configuration. Each getter applies its own default
 * and range on every call instead of caching. The one exception is the server display name, which
 * is cached for an hour under a lock. migrateConfig merges an existing config.yml with the bundled
 * default, so it should run before the getters for them to see the merged file. Durations go
 * through parseDurationMs and display names through stripMinecraftFormatting; both are static so
 * they work without a plugin instance.
 */
package com.github.dordario.simplewebchat.services;

import com.github.dordario.simplewebchat.SimpleWebChat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigService {

    private final SimpleWebChat plugin;

    /**
     * Guards cachedServerName and lastCacheRefreshTime together, so a reader never sees a name
     * paired with another load's refresh time.
     */
    private final Object cacheLock = new Object();
    private String cachedServerName = null;
    private long lastCacheRefreshTime = 0L;
    private static final long CACHE_EXPIRATION_MS = 3600000L; // 1 hour

    /**
     * Must match the whole string: digits, optional spaces, then an optional single unit letter in
     * either case, as in "90d", "5 m" or "30".
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("^(\\d+)\\s*([dDhHmMsS])?$");
    private static final Pattern SECTION_HEX_PATTERN = Pattern.compile("§x(§[0-9a-fA-F]){6}");
    private static final Pattern SECTION_CODE_PATTERN = Pattern.compile("§.");
    private static final Pattern AMP_HEX_PATTERN = Pattern.compile("&x(&[0-9a-fA-F]){6}");
    /**
     * Unlike the section-sign pattern, this matches only the standard colour and style letters, so
     * "&" followed by anything else, such as "&z" or "&x", survives it.
     */
    private static final Pattern AMP_CODE_PATTERN = Pattern.compile("&[0-9a-fA-FklmnorKLMNOR]");

    public ConfigService(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    /**
     * With no plugin this is a fresh, empty YamlConfiguration, so every getter then returns its
     * hard-coded default.
     */
    private FileConfiguration getConfig() {
        return plugin != null ? plugin.getConfig() : new YamlConfiguration();
    }

    /**
     * Rebuilds config.yml on top of the bundled default. Keys missing from the old file arrive
     * because the default document is the one that gets saved, and every old value that differs
     * from the default is copied over it. Old keys the default no longer has are never copied, so
     * they vanish whenever the file is rewritten. The file is written only when something changed.
     * reloadConfig runs whenever both the file and the bundled default exist.
     */
    public void migrateConfig() {
        if (plugin == null) return;
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            plugin.saveDefaultConfig();
            return;
        }

        YamlConfiguration oldConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defConfigStream = plugin.getResource("config.yml");
        if (defConfigStream == null) {
            return;
        }
        
        YamlConfiguration newConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defConfigStream, StandardCharsets.UTF_8));

        boolean modified = false;

        // Add missing keys
        for (String key : newConfig.getKeys(true)) {
            // One missing leaf key is enough to require a rewrite, so the loop stops at the first
            // one. Section nodes are skipped because their leaves are checked on their own.
            if (!newConfig.isConfigurationSection(key) && !oldConfig.contains(key)) {
                modified = true;
                break;
            }
        }

        // Retain customized values
        for (String key : oldConfig.getKeys(true)) {
            if (!oldConfig.isConfigurationSection(key)) {
                if (newConfig.contains(key)) {
                    // Example: a default cooldown-seconds of 3 with an old value of 3 keeps the
                    // default untouched. An old value of 10 is written into newConfig and marks
                    // the file modified. A key whose default is null always takes the old value.
                    Object oldValue = oldConfig.get(key);
                    Object defaultValue = newConfig.get(key);
                    // Compare values. If it's different from default, preserve it.
                    if (defaultValue != null && defaultValue.equals(oldValue)) {
                        continue;
                    }
                    newConfig.set(key, oldValue);
                    modified = true;
                }
            }
        }

        if (modified) {
            try {
                newConfig.save(configFile);
                plugin.getLogger().info("Successfully migrated and saved config.yml updates.");
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to save migrated config.yml: " + e.getMessage());
            }
        }
        plugin.reloadConfig();
    }

    public int getWebServerPort() {
        int port = getConfig().getInt("web-server-port", 8282);
        // Privileged ports are rejected along with out-of-range ones: 80 and 70000 both log a
        // warning and give 8282.
        if (port < 1024 || port > 65535) {
            if (plugin != null) plugin.getLogger().warning("Invalid web-server-port (" + port + "); using 8282.");
            return 8282;
        }
        return port;
    }

    public boolean isRequirePassword() {
        return getConfig().getBoolean("require-password", false);
    }

    public boolean isTrustProxies() {
        return getConfig().getBoolean("trust-proxies", false);
    }

    public List<String> getAllowedOrigins() {
        List<String> raw = getConfig().getStringList("allowed-origins");
        if (raw == null || raw.isEmpty()) {
            return Collections.emptyList();
        }
        // Entries are trimmed, and null or blank ones are dropped. The returned list is read-only.
        List<String> cleaned = new ArrayList<>();
        for (String entry : raw) {
            if (entry == null) continue;
            String trimmed = entry.trim();
            if (trimmed.isBlank()) continue;
            cleaned.add(trimmed);
        }
        return Collections.unmodifiableList(cleaned);
    }

    public String getWebPassword() {
        String pw = getConfig().getString("password", "");
        return pw != null ? pw : "";
    }

    public int getChatHistorySize() {
        // These web-chat limits are clamped after reading. For example, a history-size of 500
        // gives 100 and -5 gives 0. Only the history size and the whisper cooldown may reach zero.
        return Math.max(0, Math.min(100, getConfig().getInt("web-chat.history-size", 30)));
    }

    public int getCooldownSeconds() {
        return Math.max(1, Math.min(300, getConfig().getInt("web-chat.cooldown-seconds", 3)));
    }

    public int getMaxMessagesPerMinute() {
        return Math.max(1, Math.min(120, getConfig().getInt("web-chat.max-messages-per-minute", 12)));
    }

    public int getQueueMaxSize() {
        return Math.max(1, Math.min(20, getConfig().getInt("web-chat.queue-max-size", 3)));
    }

    public int getMaxSessions() {
        return Math.max(1, Math.min(10000, getConfig().getInt("web-chat.max-sessions", 100)));
    }

    public int getMaxSessionsPerIp() {
        return Math.max(1, Math.min(1000, getConfig().getInt("web-chat.max-sessions-per-ip", 5)));
    }

    public boolean isAllowFormatting() {
        return getConfig().getBoolean("web-chat.allow-formatting", false);
    }

    public boolean isWhispersEnabled() {
        return getConfig().getBoolean("web-chat.whispers.enabled", true);
    }

    public boolean isGuestWhispersAllowed() {
        return getConfig().getBoolean("web-chat.whispers.allow-guests", false);
    }

    public int getWhisperCooldownSeconds() {
        return Math.max(0, Math.min(60, getConfig().getInt("web-chat.whispers.cooldown-seconds", 2)));
    }

    public boolean isBroadcastJoin() {
        return getConfig().getBoolean("broadcasts.player-join", true);
    }

    public boolean isBroadcastQuit() {
        return getConfig().getBoolean("broadcasts.player-quit", true);
    }

    public boolean isBroadcastDeath() {
        return getConfig().getBoolean("broadcasts.player-death", true);
    }

    public SimpleWebChat.AccessMode getAccessMode() {
        // Matching ignores case and surrounding spaces. A null value or an unknown name falls back
        // to ANYONE instead of throwing.
        String val = getConfig().getString("web-chat.access-mode", "ANYONE");
        if (val == null) return SimpleWebChat.AccessMode.ANYONE;
        try {
            return SimpleWebChat.AccessMode.valueOf(val.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return SimpleWebChat.AccessMode.ANYONE;
        }
    }

    /**
     * Converts a number with unit d, h, m or s to milliseconds; the unit may be either case, m
     * means minutes, and no unit means days. Blank or malformed input returns defaultMs. Examples:
     * "90d" gives 90 × 86,400,000 = 7,776,000,000, and "15" gives 15 days, 1,296,000,000.
     */
    public static long parseDurationMs(String input, long defaultMs) {
        if (input == null || input.isBlank()) {
            return defaultMs;
        }
        input = input.trim();
        if (input.equals("0")) {
            return 0L;
        }

        Matcher m = DURATION_PATTERN.matcher(input);
        if (!m.matches()) {
            return defaultMs;
        }

        try {
            // Only digits pass the regex, so this throws only for a digit string too long for a
            // long; that case returns defaultMs.
            long val = Long.parseLong(m.group(1));
            String unit = m.group(2);
            if (unit == null) unit = "d"; // Default units to days

            return switch (unit.toLowerCase()) {
                case "d" -> val * 24L * 3600L * 1000L;
                case "h" -> val * 3600L * 1000L;
                case "m" -> val * 60L * 1000L;
                case "s" -> val * 1000L;
                default -> defaultMs;
            };
        } catch (NumberFormatException e) {
            return defaultMs;
        }
    }

    public long getPlayerIpRetentionMs() {
        String configured = getConfig().getString("player-ip-retention", "90d");
        // The fallback equals the value of the default string, so a malformed setting behaves like
        // an absent one. The same holds for the rename cooldown (300,000 ms) and the offense decay
        // (604,800,000 ms).
        return parseDurationMs(configured, 90L * 24L * 3600L * 1000L);
    }

    public boolean isAllowGuestCustomNames() {
        return getConfig().getBoolean("guests.allow-custom-names", false);
    }

    public long getGuestRenameCooldownMs() {
        String configured = getConfig().getString("guests.rename-cooldown", "5m");
        return parseDurationMs(configured, 5L * 60L * 1000L);
    }

    public long getOffenseDecayMs() {
        String configured = getConfig().getString("web-chat.offense-decay", "7d");
        return parseDurationMs(configured, 7L * 24L * 3600L * 1000L);
    }

    /**
     * Offense numbers 1 to 3 have their own keys; 4 and above, and also 0 or negatives, use the
     * fourth-offense key. A missing key is read as -1, and any value of zero or below falls back
     * to the built-in minutes.
     */
    public long getMuteDurationMinutes(int offenseNumber) {
        String key = switch (offenseNumber) {
            case 1 -> "web-chat.mute-durations-minutes.first-offense";
            case 2 -> "web-chat.mute-durations-minutes.second-offense";
            case 3 -> "web-chat.mute-durations-minutes.third-offense";
            default -> "web-chat.mute-durations-minutes.fourth-offense";
        };

        long configured = getConfig().getLong(key, -1L);
        if (configured > 0L) {
            return configured;
        }

        return switch (offenseNumber) {
            case 1 -> 5L;         // 5 minutes
            case 2 -> 60L;        // 1 hour
            case 3 -> 1440L;      // 1 day
            default -> 10080L;    // 7 days
        };
    }

    public boolean isUpdatesEnabled() {
        return getConfig().getBoolean("updates.enabled", true);
    }

    public boolean isUpdateNotifyAdmins() {
        return getConfig().getBoolean("updates.notify-admins", true);
    }

    public boolean isUpdateAutoDownload() {
        return getConfig().getBoolean("updates.auto-download", false);
    }

    /**
     * The name is reloaded at most once per hour. The load runs inside the lock, so concurrent
     * callers wait for it rather than reading server.properties in parallel. Example: a name
     * loaded at t=0 is reused until more than 3,600,000 ms have passed.
     */
    public String getServerName() {
        synchronized (cacheLock) {
            long now = System.currentTimeMillis();
            if (cachedServerName == null || (now - lastCacheRefreshTime) > CACHE_EXPIRATION_MS) {
                cachedServerName = loadServerNameFromProperties();
                lastCacheRefreshTime = now;
            }
            return cachedServerName;
        }
    }

    /**
     * Resetting both fields makes the next getServerName call reload, whatever time has elapsed.
     */
    public void invalidateServerNameCache() {
        synchronized (cacheLock) {
            cachedServerName = null;
            lastCacheRefreshTime = 0L;
        }
    }

    /**
     * Reads the file as UTF-8 through a Reader. It prefers a non-blank motd, falls back to
     * server-name, and returns the value with formatting stripped. It returns null for a missing
     * file, a directory, an I/O failure, or when neither property has text. A value made only of
     * formatting codes comes back as "Minecraft Server", not null.
     */
    public static String parseServerNameFromProperties(File serverPropertiesFile) {
        if (serverPropertiesFile == null || !serverPropertiesFile.exists() || !serverPropertiesFile.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (
            InputStream in = new FileInputStream(serverPropertiesFile);
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)
        ) {
            properties.load(reader);
            // Check motd, then server-name
            String motd = properties.getProperty("motd");
            if (motd == null || motd.isBlank()) {
                motd = properties.getProperty("server-name");
            }
            if (motd != null && !motd.isBlank()) {
                return stripMinecraftFormatting(motd);
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Treats the data folder as plugins/<plugin folder> under the server root, so two
     * getParentFile steps reach the directory holding server.properties. Only when that gives null
     * does it ask the running server for its MOTD. Any exception there is swallowed, and the fixed
     * name "Minecraft Server" is used.
     */
    private String loadServerNameFromProperties() {
        if (plugin != null && plugin.getDataFolder() != null) {
            File dataFolder = plugin.getDataFolder();
            File pluginsDir = dataFolder.getParentFile();
            if (pluginsDir != null) {
                File serverRoot = pluginsDir.getParentFile();
                if (serverRoot != null) {
                    File serverPropertiesFile = new File(serverRoot, "server.properties");
                    String parsed = parseServerNameFromProperties(serverPropertiesFile);
                    if (parsed != null) {
                        return parsed;
                    }
                }
            }
        }

        // Fall back to the server's MOTD if parsing fails
        if (plugin != null) {
            try {
                if (plugin.getServer() != null) {
                    String motd = plugin.getServer().getMotd();
                    if (motd != null && !motd.isBlank()) {
                        return stripMinecraftFormatting(motd);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return "Minecraft Server";
    }

    /**
     * Removes section-sign hex runs first, then any section sign with its following character,
     * then ampersand hex runs, then ampersand colour and style codes, and finally trims. The
     * ampersand hex pass must come before the ampersand code pass because AMP_CODE_PATTERN does
     * not match x. In this order "&x&f&f&0&0&0&0Lobby" becomes "Lobby"; in the reverse order, "&x"
     * would be left behind. Null or fully stripped input gives "Minecraft Server".
     */
    public static String stripMinecraftFormatting(String text) {
        if (text == null) return "Minecraft Server";
        String s1 = SECTION_HEX_PATTERN.matcher(text).replaceAll("");
        String s2 = SECTION_CODE_PATTERN.matcher(s1).replaceAll("");
        String s3 = AMP_HEX_PATTERN.matcher(s2).replaceAll("");
        String cleaned = AMP_CODE_PATTERN.matcher(s3).replaceAll("").trim();
        return cleaned.isBlank() ? "Minecraft Server" : cleaned;
    }
}
