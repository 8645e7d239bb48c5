/*
 * Bukkit plugin entry point that, in onEnable, builds the config, asset, storage, web-server,
 * chat-control and whisper components in a fixed order, because later constructors take earlier
 * objects. It then tracks players already online and registers the listeners, update checks and
 * commands. The rest of the class is a hub that other code reaches through the plugin instance:
 * getters return each component, and proxy methods forward to ConfigService, PlayerIpTracker or
 * MuteStorageManager, giving a fixed default whenever that component is null. onDisable stops the
 * web server, flushes storage synchronously and stops the scheduler, and reloadPluginConfig
 * re-reads config.yml and applies the settings that can change while running.
 */
package com.github.dordario.simplewebchat;

import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.github.dordario.simplewebchat.listeners.ChatListener;
import com.github.dordario.simplewebchat.listeners.PlayerListener;
import com.github.dordario.simplewebchat.listeners.UpdateNotificationListener;
import com.github.dordario.simplewebchat.managers.ChatControlManager;
import com.github.dordario.simplewebchat.managers.GuestManager;
import com.github.dordario.simplewebchat.managers.MuteStorageManager;
import com.github.dordario.simplewebchat.managers.PlayerIpTracker;
import com.github.dordario.simplewebchat.managers.PlayerLinkManager;
import com.github.dordario.simplewebchat.managers.PlayerPreferenceManager;
import com.github.dordario.simplewebchat.managers.WebServerManager;
import com.github.dordario.simplewebchat.managers.WhisperManager;
import com.github.dordario.simplewebchat.services.ConfigService;
import com.github.dordario.simplewebchat.services.UpdateService;
import com.github.dordario.simplewebchat.services.WebAssetService;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class SimpleWebChat extends JavaPlugin {

    /**
     * Assigned first in onEnable and never cleared in onDisable; until it is set, every config
     * proxy below returns its hard-coded default.
     */
    private ConfigService configService;
    private WebAssetService webAssetService;
    private PlayerIpTracker playerIpTracker;
    private MuteStorageManager muteStorageManager;
    private WebServerManager webServerManager;
    private PlayerLinkManager playerLinkManager;
    private GuestManager guestManager;
    private PlayerPreferenceManager playerPreferenceManager;
    private WhisperManager whisperManager;
    private ChatControlManager chatControlManager;
    private UpdateService updateService;

    /**
     * ANYONE is what getAccessMode returns when no ConfigService exists.
     */
    public enum AccessMode {
        ANYONE, KNOWN, LINKED_ONLY
    }

    /** Info about a player-level mute. */
    public record PlayerMuteInfo(String name, long muteUntilMs, int offenses, long lastOffenseMs) {}

    /** Result of a config reload. */
    public record ReloadResult(boolean portChanged, int currentPort, int newPort, int prunedIps) {}

    @Override
    public void onEnable() {
        // ---- Config ----
        configService = new ConfigService(this);
        // Migration runs before any other component is built, so every later step reads settings
        // from the migrated config.
        configService.migrateConfig();

        // ---- Web Assets ----
        webAssetService = new WebAssetService(this);
        webAssetService.deployAssets();

        // ---- Player IP Tracker ----
        playerIpTracker = new PlayerIpTracker(this);
        // Initialised before MuteStorageManager is built, because that manager is handed this
        // tracker in its constructor.
        playerIpTracker.initStorage();

        // ---- Mute Storage ----
        muteStorageManager = new MuteStorageManager(this, playerIpTracker);
        muteStorageManager.initStorage();

        // ---- Player Preferences ----
        playerPreferenceManager = new PlayerPreferenceManager(this);
        playerPreferenceManager.initStorage();

        // ---- Player Link Manager ----
        playerLinkManager = new PlayerLinkManager(this);

        // ---- Guest Manager ----
        guestManager = new GuestManager(this);

        // ---- Security warning ----
        if (isRequirePassword() && getWebPassword().isEmpty()) {
            // Only logs a warning; startup goes on with an empty password.
            getLogger().warning("require-password is true but 'password' is empty - password protection will be ineffective!");
        }

        // Resolve the server name in the background
        Bukkit.getScheduler().runTaskAsynchronously(this, this::getServerName);

        // ---- Web Server ----
        webServerManager = new WebServerManager(this, getWebServerPort());
        // Port comes from the loaded config, falling back to 8282. The server must exist before
        // WhisperManager, which takes its anti-spam manager.
        webServerManager.start();

        // ---- Chat Control Manager ----
        chatControlManager = new ChatControlManager(this);
        // The scheduler started here is stopped again in onDisable.
        chatControlManager.startScheduler();

        // ---- Whisper Manager ----
        whisperManager = new WhisperManager(this, playerPreferenceManager, webServerManager.getAntiSpamManager());

        // ---- Player tracking ----
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players already online get no join event, so they are tracked by hand; the tracker
            // was created above, so this call does real work.
            trackPlayer(player);
        }

        // ---- Listeners ----
        getServer().getPluginManager().registerEvents(
                new PlayerListener(this), this);
        // ChatListener is registered once the managers it may reach through the plugin's getters
        // have been created.
        getServer().getPluginManager().registerEvents(
                new ChatListener(this), this);

        // ---- Update checker ----
        updateService = new UpdateService(this);
        // When enabled, the first check runs after 200 ticks (10 seconds at the usual 20 ticks per
        // second), then every 20*60*60*24 = 1,728,000 ticks, which is 24 hours at that rate.
        if (isUpdatesEnabled()) {
            Bukkit.getScheduler().runTaskLaterAsynchronously(this, () -> updateService.checkForUpdates(), 200L);
            Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> updateService.checkForUpdates(),
                    20L * 60 * 60 * 24, 20L * 60 * 60 * 24);
        }

        // Registered even when update checks are disabled.
        getServer().getPluginManager().registerEvents(
                new UpdateNotificationListener(this), this);

        // ---- Commands ----
        WebChatCommand webChatCommand = new WebChatCommand(this);
        // getCommand returns null for a command missing from plugin.yml; that command is then
        // skipped without error.
        PluginCommand cmd = getCommand("webchat");
        if (cmd != null) {
            cmd.setExecutor(webChatCommand);
            cmd.setTabCompleter(webChatCommand);
        }

        // webchat, webmsg and webr share one WebChatCommand, which handles all three.
        PluginCommand webmsgCmd = getCommand("webmsg");
        if (webmsgCmd != null) {
            webmsgCmd.setExecutor(webChatCommand);
            webmsgCmd.setTabCompleter(webChatCommand);
        }

        // Same wiring as webmsg; a null here only skips this command.
        PluginCommand webrCmd = getCommand("webr");
        if (webrCmd != null) {
            webrCmd.setExecutor(webChatCommand);
            webrCmd.setTabCompleter(webChatCommand);
        }

        // The version shown is read from the plugin description.
        getLogger().info("SimpleWebChat v" + getDescription().getVersion() + " initialized.");
    }

    @Override
    public void onDisable() {
        // Null checks here and below cover an onEnable that stopped before creating a component.
        if (webServerManager != null) {
            webServerManager.stop();
        }
        // Cleared so getWebServerManager returns null after shutdown, and reloadPluginConfig then
        // falls back to the configured port.
        webServerManager = null;

        // Flush all storage files synchronously before shutdown
        if (playerPreferenceManager != null) { playerPreferenceManager.flushSync(); playerPreferenceManager = null; }
        // Link and guest data are flushed synchronously; their fields are then nulled, so the
        // getters return null after disable.
        if (playerLinkManager != null) { playerLinkManager.flushSync(); playerLinkManager = null; }
        if (guestManager != null) { guestManager.flushSync(); guestManager = null; }
        // The tracker and mute storage are flushed but not nulled, so their getters and the
        // proxies still use them after disable.
        if (playerIpTracker != null) { playerIpTracker.flushSync(); }
        if (muteStorageManager != null) { muteStorageManager.flushSync(); }

        // Stop chat control scheduler
        if (chatControlManager != null) {
            // Stopped after the storage flushes, which is the last shutdown step before the log
            // line.
            chatControlManager.stopScheduler();
            chatControlManager = null;
        }

        getLogger().info("SimpleWebChat disabled.");
    }

    // ============================================================
    // 统一访问入口
    // ============================================================

    public ConfigService getConfigService() { return configService; }

    public WebAssetService getWebAssetService() { return webAssetService; }

    public PlayerIpTracker getPlayerIpTracker() { return playerIpTracker; }

    public MuteStorageManager getMuteStorageManager() { return muteStorageManager; }

    public WebServerManager getWebServerManager() { return webServerManager; }

    public PlayerLinkManager getPlayerLinkManager() { return playerLinkManager; }

    public GuestManager getGuestManager() { return guestManager; }

    public ChatControlManager getChatControlManager() { return chatControlManager; }

    public PlayerPreferenceManager getPlayerPreferenceManager() { return playerPreferenceManager; }

    public WhisperManager getWhisperManager() { return whisperManager; }

    public UpdateService getUpdateService() { return updateService; }

    // ============================================================
    // 别名（委托给上述方法）
    // ============================================================

    /** @see #getWebAssetService() */
    public WebAssetService getWebAssetManager() { return getWebAssetService(); }

    /** @see #getUpdateService() */
    public UpdateService getUpdateManager() { return getUpdateService(); }

    // ============================================================
    // 配置代理方法（委托给 configService）
    // ============================================================

    public int getWebServerPort() {
        // The default 8282 matches what the web server would use if no config service existed.
        return configService != null ? configService.getWebServerPort() : 8282;
    }

    public boolean isRequirePassword() {
        // Proxies written as "!= null &&" default to false without a config service; those written
        // as "== null ||" default to true.
        return configService != null && configService.isRequirePassword();
    }

    public boolean isTrustProxies() {
        return configService != null && configService.isTrustProxies();
    }

    public List<String> getAllowedOrigins() {
        return configService != null ? configService.getAllowedOrigins() : Collections.emptyList();
    }

    public String getWebPassword() {
        return configService != null ? configService.getWebPassword() : "";
    }

    public int getChatHistorySize() {
        return configService != null ? configService.getChatHistorySize() : 30;
    }

    public int getCooldownSeconds() {
        return configService != null ? configService.getCooldownSeconds() : 3;
    }

    public int getMaxMessagesPerMinute() {
        return configService != null ? configService.getMaxMessagesPerMinute() : 12;
    }

    public int getQueueMaxSize() {
        return configService != null ? configService.getQueueMaxSize() : 3;
    }

    public int getMaxSessions() {
        return configService != null ? configService.getMaxSessions() : 100;
    }

    public int getMaxSessionsPerIp() {
        return configService != null ? configService.getMaxSessionsPerIp() : 5;
    }

    public boolean isAllowFormatting() {
        return configService != null && configService.isAllowFormatting();
    }

    public boolean isBroadcastJoin() {
        // Defaults to true, so join broadcasts stay on without a config service.
        return configService == null || configService.isBroadcastJoin();
    }

    public boolean isBroadcastQuit() {
        return configService == null || configService.isBroadcastQuit();
    }

    public boolean isBroadcastDeath() {
        return configService == null || configService.isBroadcastDeath();
    }

    public AccessMode getAccessMode() {
        // Falls back to the least restrictive mode, ANYONE.
        return configService != null ? configService.getAccessMode() : AccessMode.ANYONE;
    }

    public boolean isAllowGuestCustomNames() {
        return configService != null && configService.isAllowGuestCustomNames();
    }

    public long getGuestRenameCooldownMs() {
        // 300,000 ms is 5 minutes.
        return configService != null ? configService.getGuestRenameCooldownMs() : 300_000L;
    }

    public boolean isWhispersEnabled() {
        return configService == null || configService.isWhispersEnabled();
    }

    public boolean isGuestWhispersAllowed() {
        return configService != null && configService.isGuestWhispersAllowed();
    }

    public int getWhisperCooldownSeconds() {
        return configService != null ? configService.getWhisperCooldownSeconds() : 2;
    }

    public boolean isUpdatesEnabled() {
        return configService == null || configService.isUpdatesEnabled();
    }

    public boolean isUpdateNotifyAdmins() {
        return configService == null || configService.isUpdateNotifyAdmins();
    }

    public boolean isUpdateAutoDownload() {
        return configService != null && configService.isUpdateAutoDownload();
    }

    public static long parseDurationMs(String input, long defaultMs) {
        // Static, so it works without a plugin instance or a loaded config.
        return ConfigService.parseDurationMs(input, defaultMs);
    }

    public long getPlayerIpRetentionMs() {
        // 7,776,000,000 ms = 90 days × 86,400,000 ms per day.
        return configService != null ? configService.getPlayerIpRetentionMs() : 7_776_000_000L;
    }

    public long getOffenseDecayMs() {
        // 604,800,000 ms = 7 days.
        return configService != null ? configService.getOffenseDecayMs() : 604_800_000L;
    }

    public long getMuteDurationMinutes(int offenseNumber) {
        // Without a config service, every offense number gets 5 minutes; with one, the mapping
        // from offense number to minutes comes from ConfigService.
        return configService != null ? configService.getMuteDurationMinutes(offenseNumber) : 5L;
    }

    /**
     * 返回服务器名称；未初始化配置时返回默认值。
     */
    public String getServerName() {
        // Also run on an async task during onEnable, and its cache is invalidated on each reload.
        return configService != null ? configService.getServerName() : "Minecraft Server";
    }

    // ============================================================
    // 玩家追踪代理方法
    // ============================================================

    // 玩家追踪
    public void trackPlayer(Player player) {
        // Does nothing when the tracker is missing, so players seen before initialisation are not
        // recorded.
        if (playerIpTracker != null) playerIpTracker.trackPlayer(player);
    }

    // IP→名称查找
    public String getPlayerNameByIp(String ip) {
        // Returns null, not an empty string, when there is no tracker, so callers must check for
        // null.
        return playerIpTracker != null ? playerIpTracker.getPlayerNameByIp(ip) : null;
    }

    public List<String> getOnlinePlayerNames() {
        // Without a tracker, names come straight from the server's live online-player list.
        return playerIpTracker != null ? playerIpTracker.getOnlinePlayerNames()
                : Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getName).toList();
    }

    public Set<String> getKnownIpsForPlayer(String playerName) {
        return playerIpTracker != null ? playerIpTracker.getKnownIpsForPlayer(playerName) : Set.of();
    }

    public Set<String> getAllKnownPlayerNames() {
        return playerIpTracker != null ? playerIpTracker.getAllKnownPlayerNames() : Set.of();
    }

    public int pruneExpiredPlayerIps() {
        return playerIpTracker != null ? playerIpTracker.pruneExpiredPlayerIps() : 0;
    }

    /**
     * Both conversions are static on PlayerIpTracker, so they work even when the tracker instance
     * is null.
     */
    public String ipToKey(String ip) { return PlayerIpTracker.ipToKey(ip); }
    public String keyToIp(String key) { return PlayerIpTracker.keyToIp(key); }

    // ============================================================
    // Mute 代理方法
    // ============================================================

    public void mutePlayer(String playerName, long durationMs, int offenses) {
        // Ignored silently when mute storage is not initialised.
        if (muteStorageManager != null) muteStorageManager.mutePlayer(playerName, durationMs, offenses);
    }

    public boolean unmutePlayer(String playerName) {
        // False means either that no mute was removed or that there is no storage.
        return muteStorageManager != null && muteStorageManager.unmutePlayer(playerName);
    }

    public boolean isPlayerMuted(String playerName) {
        return muteStorageManager != null && muteStorageManager.isPlayerMuted(playerName);
    }

    public long getPlayerMuteRemainingMs(String playerName) {
        // 0 remaining ms is what callers get both for "not muted" and for "no storage".
        return muteStorageManager != null ? muteStorageManager.getPlayerMuteRemainingMs(playerName) : 0;
    }

    public Map<String, PlayerMuteInfo> getActivePlayerMutes() {
        return muteStorageManager != null ? muteStorageManager.getActivePlayerMutes() : Map.of();
    }

    public void checkAndApplyPlayerMuteToIp(String playerName, String ip) {
        if (muteStorageManager != null) muteStorageManager.checkAndApplyPlayerMuteToIp(playerName, ip);
    }

    /**
     * Empty map when storage is absent; the meaning of each long[] is defined by
     * MuteStorageManager.
     */
    public Map<String, long[]> getInitialMuteData() {
        return muteStorageManager != null ? muteStorageManager.getInitialMuteData() : Map.of();
    }

    public void persistMuteRecord(String ip, int offenses, Instant muteUntil) {
        if (muteStorageManager != null) muteStorageManager.persistMuteRecord(ip, offenses, muteUntil);
    }

    /**
     * Overload that also stores the time of the last offense, passed through to the storage
     * manager unchanged.
     */
    public void persistMuteRecord(String ip, int offenses, Instant muteUntil, long lastOffenseMs) {
        if (muteStorageManager != null) muteStorageManager.persistMuteRecord(ip, offenses, muteUntil, lastOffenseMs);
    }

    public long[] getMuteDataForIp(String ip) {
        // Returns null rather than an empty array when storage is missing.
        return muteStorageManager != null ? muteStorageManager.getMuteDataForIp(ip) : null;
    }

    // ============================================================
    // Mute 存储访问
    // ============================================================

    public Object getMutesLock() {
        // Without storage, each call returns a new Object, so two callers that synchronize on the
        // result never block each other.
        return muteStorageManager != null ? muteStorageManager.getMutesLock() : new Object();
    }

    public FileConfiguration getMuteConfig() {
        // Null when storage is absent; callers must check for it before reading.
        return muteStorageManager != null ? muteStorageManager.getMuteConfig() : null;
    }

    // ============================================================
    // 配置重载
    // ============================================================

    /**
     * Reloads plugin configuration and updates dependent state.
     *
     * @return reload result containing port change info and pruned IP count
     */
    public ReloadResult reloadPluginConfig() {
        // Taken before reloading: the port the running server uses if there is one, otherwise the
        // configured port.
        int currentPort = webServerManager != null ? webServerManager.getPort() : getWebServerPort();

        // Step 1: Reload config.yml from disk
        reloadConfig();

        // Step 2: Update dependent state
        if (configService != null) {
            // The cache is cleared so the next getServerName call reads the reloaded settings.
            configService.invalidateServerNameCache();
        }
        // Read after reloadConfig, so it reflects the new file; the running web server is not
        // restarted here.
        int newPort = getWebServerPort();
        // Pruning runs after the reload, so it uses the newly loaded IP retention period.
        int pruned = pruneExpiredPlayerIps();
        if (webServerManager != null) {
            // History capacity is applied to the live server at once, unlike the port.
            webServerManager.updateHistoryCapacity(getChatHistorySize());
        }

        // Example: running on 8282 with 9000 in the reloaded file gives ReloadResult(true, 8282,
        // 9000, pruned), leaving any restart to the caller.
        return new ReloadResult(currentPort != newPort, currentPort, newPort, pruned);
    }
}
