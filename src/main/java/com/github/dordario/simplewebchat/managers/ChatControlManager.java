/*
 * Holds the chat moderation state, a lockdown level and a slowmode interval, each with an optional
 * expiry time, and decides whether an in-game or web message may be sent. Callers pair a check
 * method with the matching record method: the check reads the per-player or per-client last-send
 * time, and the record call stores a new one only while slowmode is on. Expiry is applied both by
 * a once-per-second scheduled tick and lazily by the getters, with double-checked locking on this
 * object so only one of them resets the state. Any change is pushed to web clients as a room_state
 * JSON message through the plugin's web server manager.
 */
package com.github.dordario.simplewebchat.managers;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class ChatControlManager {
    private final SimpleWebChat plugin;

    public enum LockdownLevel {
        OFF, GUESTS, ALL;
        /**
         * Parsing ignores case and surrounding whitespace; null or any unknown name falls back to
         * OFF rather than throwing, so bad input lifts a lockdown instead of failing.
         */
        public static LockdownLevel fromString(String str) {
            if (str == null) return OFF;
            try {
                return LockdownLevel.valueOf(str.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                return OFF;
            }
        }
    }

    /**
     * Outcome of a chat check; blocked results carry an error code ("LOCKDOWN" or "COOLDOWN"
     * here), a user-facing message and, for cooldowns, the seconds left to wait, which is always 0
     * for lockdowns.
     */
    public record ChatCheckResult(boolean allowed, String errorCode, String message, long retryAfterSeconds) {
        public static ChatCheckResult allow() {
            return new ChatCheckResult(true, null, null, 0);
        }
        public static ChatCheckResult block(String errorCode, String message, long retryAfterSeconds) {
            return new ChatCheckResult(false, errorCode, message, retryAfterSeconds);
        }
    }

    private volatile LockdownLevel lockdownLevel = LockdownLevel.OFF;
    private volatile String lockedBy = "";
    private volatile String lockdownReason = "";
    /**
     * Absolute wall-clock deadline in milliseconds; 0 means the lockdown has no expiry and lasts
     * until it is set again.
     */
    private volatile long lockdownExpiryMs = 0L;

    private volatile int slowmodeSeconds = 0;
    /**
     * Same convention as the lockdown deadline: 0 means slowmode runs until changed.
     */
    private volatile long slowmodeExpiryMs = 0L;

    /**
     * Last send time per player UUID, and below per web client key, used only for slowmode
     * cooldowns; both are concurrent maps so they can be pruned by the tick while checks and
     * records read and write them.
     */
    private final Map<UUID, Long> playerLastChatMs = new ConcurrentHashMap<>();
    private final Map<String, Long> clientLastChatMs = new ConcurrentHashMap<>();

    private BukkitTask tickTask = null;

    public ChatControlManager(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs tick every 20 server ticks after a 20-tick delay; with a null plugin, or if scheduling
     * throws, no timer runs and expiry then happens only through the lazy getters.
     */
    public void startScheduler() {
        if (plugin != null) {
            try {
                tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
            } catch (Exception ignored) {}
        }
    }

    public void stopScheduler() {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
    }

    /**
     * Expires lockdown and slowmode once their deadlines pass, announcing each in game, then
     * prunes the cooldown maps and sends a single room_state update if anything expired.
     */
    public void tick() {
        boolean stateChanged = false;
        long now = System.currentTimeMillis();

        // The unsynchronized test skips locking on the common path; the repeat inside the lock
        // stops a concurrent getter that already reset the state from being reset and announced a
        // second time.
        if (lockdownLevel != LockdownLevel.OFF && lockdownExpiryMs > 0 && now >= lockdownExpiryMs) {
            synchronized (this) {
                if (lockdownLevel != LockdownLevel.OFF && lockdownExpiryMs > 0 && now >= lockdownExpiryMs) {
                    lockdownLevel = LockdownLevel.OFF;
                    lockdownExpiryMs = 0L;
                    stateChanged = true;
                    if (plugin != null) {
                        try {
                            Bukkit.broadcast(Component.text("[SimpleWebChat] Chat lockdown has expired and is now lifted.", NamedTextColor.GREEN));
                        } catch (Exception ignored) {}
                    }
                }
            }
        }

        if (slowmodeSeconds > 0 && slowmodeExpiryMs > 0 && now >= slowmodeExpiryMs) {
            synchronized (this) {
                if (slowmodeSeconds > 0 && slowmodeExpiryMs > 0 && now >= slowmodeExpiryMs) {
                    slowmodeSeconds = 0;
                    slowmodeExpiryMs = 0L;
                    // Clearing the cooldowns here means the next slowmode starts with nobody on
                    // cooldown.
                    playerLastChatMs.clear();
                    clientLastChatMs.clear();
                    stateChanged = true;
                    if (plugin != null) {
                        try {
                            Bukkit.broadcast(Component.text("[SimpleWebChat] Slowmode has expired and is now disabled.", NamedTextColor.GREEN));
                        } catch (Exception ignored) {}
                    }
                }
            }
        }

        // Drop cooldown entries that can no longer block anyone
        if (slowmodeSeconds > 0) {
            // An entry older than one interval can no longer block: with a 10 s slowmode at now =
            // 100000, anything recorded before 90000 is dropped, matching the check, which allows
            // a message once 10 whole seconds have passed.
            long threshold = now - (slowmodeSeconds * 1000L);
            playerLastChatMs.entrySet().removeIf(e -> e.getValue() < threshold);
            clientLastChatMs.entrySet().removeIf(e -> e.getValue() < threshold);
        } else if (!playerLastChatMs.isEmpty() || !clientLastChatMs.isEmpty()) {
            playerLastChatMs.clear();
            clientLastChatMs.clear();
        }

        if (stateChanged) {
            broadcastRoomState();
        }
    }

    /**
     * Replaces all lockdown fields together; a null level means OFF and a non-positive duration
     * means no expiry, e.g. 60000 ms set at time T expires at T + 60000. lockedBy and reason are
     * stored even when the level is OFF.
     */
    public synchronized void setLockdown(LockdownLevel level, long durationMs, String lockedBy, String reason) {
        this.lockdownLevel = level != null ? level : LockdownLevel.OFF;
        this.lockedBy = lockedBy != null ? lockedBy : "";
        this.lockdownReason = reason != null ? reason : "";
        this.lockdownExpiryMs = durationMs > 0 ? (System.currentTimeMillis() + durationMs) : 0L;
        broadcastRoomState();
        
        if (plugin != null) {
            try {
                Component msg;
                if (this.lockdownLevel == LockdownLevel.OFF) {
                    msg = Component.text("[SimpleWebChat] Chat lockdown has been lifted.", NamedTextColor.GREEN);
                } else {
                    String durStr = durationMs > 0 ? " (Duration: " + WebServerManager.formatDuration(durationMs) + ")" : "";
                    String reasonStr = !this.lockdownReason.isBlank() ? " Reason: " + this.lockdownReason : "";
                    // ALL is announced in red and GUESTS in gold.
                    NamedTextColor color = this.lockdownLevel == LockdownLevel.ALL ? NamedTextColor.RED : NamedTextColor.GOLD;
                    msg = Component.text("[SimpleWebChat] Chat lockdown (" + this.lockdownLevel.name() + ") enabled by " + this.lockedBy + durStr + "." + reasonStr, color);
                }
                Bukkit.broadcast(msg);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Returns the level after applying any passed expiry, so callers never act on a stale lockdown
     * even when no tick timer runs; unlike tick, this path sends room_state but no in-game
     * announcement.
     */
    public LockdownLevel getLockdownLevel() {
        if (lockdownLevel != LockdownLevel.OFF && lockdownExpiryMs > 0 && System.currentTimeMillis() >= lockdownExpiryMs) {
            synchronized (this) {
                if (lockdownLevel != LockdownLevel.OFF && lockdownExpiryMs > 0 && System.currentTimeMillis() >= lockdownExpiryMs) {
                    lockdownLevel = LockdownLevel.OFF;
                    lockdownExpiryMs = 0L;
                    broadcastRoomState();
                }
            }
        }
        return lockdownLevel;
    }

    public String getLockedBy() { return lockedBy; }
    public String getLockdownReason() { return lockdownReason; }

    public long getLockdownRemainingMs() {
        // Goes through getLockdownLevel first so an expired lockdown reports 0; a lockdown with no
        // expiry also reports 0.
        if (getLockdownLevel() == LockdownLevel.OFF || lockdownExpiryMs <= 0) return 0L;
        return Math.max(0L, lockdownExpiryMs - System.currentTimeMillis());
    }

    /**
     * A negative interval is clamped to 0, which disables slowmode; all cooldowns are cleared so
     * the new interval applies to everyone from their next message.
     */
    public synchronized void setSlowmode(int intervalSeconds, long durationMs) {
        this.slowmodeSeconds = Math.max(0, intervalSeconds);
        this.slowmodeExpiryMs = durationMs > 0 ? (System.currentTimeMillis() + durationMs) : 0L;
        playerLastChatMs.clear();
        clientLastChatMs.clear();
        broadcastRoomState();

        if (plugin != null) {
            try {
                Component msg;
                if (this.slowmodeSeconds == 0) {
                    msg = Component.text("[SimpleWebChat] Slowmode has been disabled.", NamedTextColor.GREEN);
                } else {
                    String durStr = durationMs > 0 ? " for " + WebServerManager.formatDuration(durationMs) : "";
                    msg = Component.text("[SimpleWebChat] Slowmode (" + this.slowmodeSeconds + "s cooldown)" + durStr + " has been enabled.", NamedTextColor.YELLOW);
                }
                Bukkit.broadcast(msg);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Same lazy expiry as getLockdownLevel, and it also clears the cooldown maps like tick does.
     */
    public int getSlowmodeSeconds() {
        if (slowmodeSeconds > 0 && slowmodeExpiryMs > 0 && System.currentTimeMillis() >= slowmodeExpiryMs) {
            synchronized (this) {
                if (slowmodeSeconds > 0 && slowmodeExpiryMs > 0 && System.currentTimeMillis() >= slowmodeExpiryMs) {
                    slowmodeSeconds = 0;
                    slowmodeExpiryMs = 0L;
                    playerLastChatMs.clear();
                    clientLastChatMs.clear();
                    broadcastRoomState();
                }
            }
        }
        return slowmodeSeconds;
    }

    public long getSlowmodeRemainingMs() {
        if (getSlowmodeSeconds() == 0 || slowmodeExpiryMs <= 0) return 0L;
        return Math.max(0L, slowmodeExpiryMs - System.currentTimeMillis());
    }

    /**
     * Admins and operators always pass; others are blocked by an ALL lockdown, then by their
     * slowmode cooldown. A GUESTS lockdown never blocks in-game players.
     */
    public ChatCheckResult checkInGameChat(Player player) {
        if (player.hasPermission(WebChatCommand.ADMIN_PERMISSION) || player.isOp()) {
            return ChatCheckResult.allow();
        }

        LockdownLevel level = getLockdownLevel();
        if (level == LockdownLevel.ALL) {
            long remainingMs = getLockdownRemainingMs();
            String durStr = remainingMs > 0 ? " (Auto-lifts in " + WebServerManager.formatDuration(remainingMs) + ")" : "";
            String reasonStr = !lockdownReason.isBlank() ? " - " + lockdownReason : "";
            String msg = "Chat is currently locked down by staff" + durStr + reasonStr + ".";
            return ChatCheckResult.block("LOCKDOWN", msg, 0);
        }

        int slowSec = getSlowmodeSeconds();
        if (slowSec > 0) {
            Long lastMs = playerLastChatMs.get(player.getUniqueId());
            long now = System.currentTimeMillis();
            if (lastMs != null) {
                // Elapsed time is truncated to whole seconds, so the wait is rounded up: with a 5
                // s slowmode and 2.4 s since the last message, elapsed is 2 and the player is told
                // to wait 3 seconds.
                long elapsed = (now - lastMs) / 1000L;
                if (elapsed < slowSec) {
                    long waitSec = slowSec - elapsed;
                    String msg = String.format("Slowmode is active. Please wait %d second(s).", waitSec);
                    return ChatCheckResult.block("COOLDOWN", msg, waitSec);
                }
            }
        }
        return ChatCheckResult.allow();
    }

    /**
     * Meant to run after a message is actually sent; nothing is recorded while slowmode is off,
     * which keeps the map empty.
     */
    public void recordInGameChat(Player player) {
        if (player != null && getSlowmodeSeconds() > 0) {
            playerLastChatMs.put(player.getUniqueId(), System.currentTimeMillis());
        }
    }

    /**
     * Staff always pass; otherwise ALL blocks everyone, GUESTS blocks only guests with a hint to
     * pair in game, and then the per-client slowmode applies. A null clientKey skips the cooldown
     * check entirely.
     */
    public ChatCheckResult checkWebChat(boolean isStaff, boolean isGuest, String clientKey) {
        if (isStaff) {
            return ChatCheckResult.allow();
        }

        LockdownLevel level = getLockdownLevel();
        if (level == LockdownLevel.ALL) {
            long remainingMs = getLockdownRemainingMs();
            String durStr = remainingMs > 0 ? " (Auto-lifts in " + WebServerManager.formatDuration(remainingMs) + ")" : "";
            String reasonStr = !lockdownReason.isBlank() ? " - " + lockdownReason : "";
            String msg = "Chat is currently locked down by staff" + durStr + reasonStr + ".";
            return ChatCheckResult.block("LOCKDOWN", msg, 0);
        }

        if (level == LockdownLevel.GUESTS && isGuest) {
            long remainingMs = getLockdownRemainingMs();
            String durStr = remainingMs > 0 ? " (Auto-lifts in " + WebServerManager.formatDuration(remainingMs) + ")" : "";
            String reasonStr = !lockdownReason.isBlank() ? " - " + lockdownReason : "";
            String msg = "Guest chat is currently locked down by staff" + durStr + reasonStr + ". Run /webchat link in Minecraft to pair.";
            return ChatCheckResult.block("LOCKDOWN", msg, 0);
        }

        int slowSec = getSlowmodeSeconds();
        if (slowSec > 0 && clientKey != null) {
            Long lastMs = clientLastChatMs.get(clientKey);
            long now = System.currentTimeMillis();
            if (lastMs != null) {
                // Same whole-second truncation and rounded-up wait as the in-game check.
                long elapsed = (now - lastMs) / 1000L;
                if (elapsed < slowSec) {
                    long waitSec = slowSec - elapsed;
                    String msg = String.format("Slowmode is active. Please wait %d second(s).", waitSec);
                    return ChatCheckResult.block("COOLDOWN", msg, waitSec);
                }
            }
        }
        return ChatCheckResult.allow();
    }

    public void recordWebChat(String clientKey) {
        if (clientKey != null && getSlowmodeSeconds() > 0) {
            clientLastChatMs.put(clientKey, System.currentTimeMillis());
        }
    }

    /**
     * Remaining times are sent in whole seconds, rounded down, with 0 meaning off or no expiry;
     * reading them through the getters also applies any pending expiry.
     */
    public JsonObject getRoomStateJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", "room_state");
        obj.addProperty("lockdown", getLockdownLevel().name());
        obj.addProperty("lockedBy", lockedBy);
        obj.addProperty("lockdownReason", lockdownReason);
        obj.addProperty("lockdownRemainingSeconds", Math.max(0, getLockdownRemainingMs() / 1000L));
        obj.addProperty("slowmodeSeconds", getSlowmodeSeconds());
        obj.addProperty("slowmodeRemainingSeconds", Math.max(0, getSlowmodeRemainingMs() / 1000L));
        return obj;
    }

    /**
     * Does nothing when the plugin or its web server manager is absent, so the state can change
     * without a running web server.
     */
    public void broadcastRoomState() {
        if (plugin != null && plugin.getWebServerManager() != null) {
            plugin.getWebServerManager().broadcast(getRoomStateJson().toString());
        }
    }
}
