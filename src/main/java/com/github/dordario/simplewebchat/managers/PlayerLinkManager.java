/*
 * Issues short numeric pairing codes to players, exchanges a valid code for a long random token,
 * and keeps those tokens both in memory and in a YAML file. Pending codes live in an expiring
 * cache with a per-player reverse index, while tokens live in activeLinks with a per-player token
 * set so all of a player's links can be revoked together. Failed pairing attempts are counted per
 * client IP and trigger a timed lockout. Every change edits linkConfig under fileLock and then
 * calls scheduleFlush, which either batches the write on a delayed async Bukkit task or writes at
 * once when the plugin is absent or disabled.
 */
package com.github.dordario.simplewebchat.managers;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class PlayerLinkManager {
    /**
     * May be null; the constructor, logging and scheduling all check for that, falling back to a
     * file in the working directory and to immediate saves.
     */
    private final SimpleWebChat plugin;
    private final File linkFile;
    /**
     * In-memory YAML mirror of the token file; it is only read or changed under fileLock, and
     * loadLinks replaces it wholesale.
     */
    private FileConfiguration linkConfig;

    private static final int CODE_LENGTH = 6;
    private static final long CODE_TTL_MINUTES = 10;
    private static final int MAX_FAILED_ATTEMPTS = 5;
    /**
     * 15 * 60 * 1000 = 900000 ms, so a locked-out IP waits fifteen minutes.
     */
    private static final long LOCKOUT_DURATION_MS = 15 * 60 * 1000L;

    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * The deadline is kept in the record as well as enforced by the cache, so a pairing fetched
     * just before eviction is still checked against its own expiry.
     */
    public record PendingPairing(String code, UUID playerUuid, String playerName, long expiresAtMs) {
        public boolean isExpired() {
            return System.currentTimeMillis() > expiresAtMs;
        }
    }

    public record PlayerLink(String token, UUID playerUuid, String playerName, long createdAtMs, long lastUsedMs) {}

    /**
     * Keyed by the code string; entries drop ten minutes after being written, and at most 1000 are
     * held at once.
     */
    private final Cache<String, PendingPairing> pendingCodes = CacheBuilder.newBuilder()
            .expireAfterWrite(CODE_TTL_MINUTES, TimeUnit.MINUTES)
            .maximumSize(1000)
            .build();
    /**
     * Lets generatePairingCode hand back a player's unexpired code instead of issuing a second
     * one; entries here outlive cache expiry, so readers must confirm the code is still in
     * pendingCodes.
     */
    private final Map<UUID, String> playerToCode = new ConcurrentHashMap<>();

    private final Map<String, PlayerLink> activeLinks = new ConcurrentHashMap<>();
    /**
     * Each value is a concurrent set so tokens can be added and removed without extra locking;
     * revokeToken drops the set once it empties.
     */
    private final Map<UUID, Set<String>> playerToTokens = new ConcurrentHashMap<>();

    public static class FailedAttemptState {
        int failures = 0;
        long lockedUntilMs = 0;
    }

    /**
     * Keyed by client IP; an entry vanishes after fifteen minutes without reads or writes, which
     * also resets that address's failure count.
     */
    private final Cache<String, FailedAttemptState> pairingAttempts = CacheBuilder.newBuilder()
            .expireAfterAccess(15L, TimeUnit.MINUTES)
            .maximumSize(5000)
            .build();

    /**
     * Set by scheduleFlush and cleared only after a successful save, so a failed write leaves it
     * true for the next flush.
     */
    private volatile boolean dirty = false;
    private final AtomicBoolean flushScheduled = new AtomicBoolean(false);
    private final Object fileLock = new Object();

    /**
     * At twenty ticks per second, 200 ticks is about ten seconds between a change and its write.
     */
    private static final long SAVE_DEBOUNCE_TICKS = 200L;

    public PlayerLinkManager(SimpleWebChat plugin) {
        this.plugin = plugin;
        this.linkFile = plugin != null ? new File(plugin.getDataFolder(), "linked_accounts.yml") : new File("linked_accounts.yml");
        loadLinks();
    }

    /**
     * Rebuilds both token maps from disk, discarding in-memory links that were never saved.
     * Entries missing a uuid or name, or with an unparsable uuid, are skipped; a missing createdAt
     * defaults to now and a missing lastUsed to createdAt.
     */
    public void loadLinks() {
        synchronized (fileLock) {
            if (linkFile.exists()) {
                linkConfig = YamlConfiguration.loadConfiguration(linkFile);
            } else {
                linkConfig = new YamlConfiguration();
            }
            activeLinks.clear();
            playerToTokens.clear();
            ConfigurationSection tokensSection = linkConfig.getConfigurationSection("tokens");
            if (tokensSection != null) {
                for (String token : tokensSection.getKeys(false)) {
                    String uuidStr = linkConfig.getString("tokens." + token + ".uuid");
                    String name = linkConfig.getString("tokens." + token + ".name");
                    long createdAt = linkConfig.getLong("tokens." + token + ".createdAt", System.currentTimeMillis());
                    long lastUsed = linkConfig.getLong("tokens." + token + ".lastUsed", createdAt);
                    if (uuidStr != null && name != null) {
                        try {
                            UUID uuid = UUID.fromString(uuidStr);
                            PlayerLink link = new PlayerLink(token, uuid, name, createdAt, lastUsed);
                            activeLinks.put(token, link);
                            playerToTokens.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(token);
                        } catch (IllegalArgumentException ignored) {}
                    }
                }
            }
        }
    }

    public void flushSync() {
        synchronized (fileLock) {
            // Skips writing only when nothing changed and the file already exists, so the first
            // call on a fresh install creates the file.
            if (!dirty && linkFile.exists()) return;
            try {
                if (linkFile.getParentFile() != null && !linkFile.getParentFile().exists()) {
                    linkFile.getParentFile().mkdirs();
                }
                linkConfig.save(linkFile);
                dirty = false;
            } catch (IOException e) {
                if (plugin != null) {
                    plugin.getLogger().severe("Failed to save linked_accounts.yml: " + e.getMessage());
                }
            }
        }
    }

    // Debounces saves while the plugin runs; saves immediately otherwise.
    private void scheduleFlush() {
        dirty = true;
        if (plugin != null && plugin.isEnabled()) {
            // Only one delayed save can be pending; later changes within the window just set dirty
            // and are written by that same save.
            if (flushScheduled.compareAndSet(false, true)) {
                Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                    // The flag is cleared before saving, so a change made while the write runs
                    // schedules a fresh save.
                    flushScheduled.set(false);
                    flushSync();
                }, SAVE_DEBOUNCE_TICKS);
            }
        } else {
            flushSync();
        }
    }

    /**
     * Returns the player's existing code while it is still valid, so repeated requests within ten
     * minutes yield the same code; otherwise the stale mapping is cleared first.
     */
    public String generatePairingCode(UUID playerUuid, String playerName) {
        String existingCode = playerToCode.get(playerUuid);
        if (existingCode != null) {
            PendingPairing existing = pendingCodes.getIfPresent(existingCode);
            if (existing != null && !existing.isExpired()) {
                return existing.code();
            }
            pendingCodes.invalidate(existingCode);
            playerToCode.remove(playerUuid);
        }

        String code;
        int attempts = 0;
        // Redraws while the code collides with a live pending one, giving up after 50 draws; with
        // a million codes and at most 1000 pending, each draw collides with odds of about one in a
        // thousand.
        do {
            code = randomCode();
            attempts++;
        } while (pendingCodes.getIfPresent(code) != null && attempts < 50);

        long expiresAt = System.currentTimeMillis() + CODE_TTL_MINUTES * 60000L;
        PendingPairing pairing = new PendingPairing(code, playerUuid, playerName, expiresAt);
        pendingCodes.put(code, pairing);
        playerToCode.put(playerUuid, code);
        return code;
    }

    private String randomCode() {
        // 10^6 gives numbers 0 through 999999, and the %06d pattern zero-pads them, so 42 becomes
        // "000042".
        int bound = (int) Math.pow(10, CODE_LENGTH);
        int num = secureRandom.nextInt(bound);
        return String.format("%0" + CODE_LENGTH + "d", num);
    }

    public long getPairingLockoutRemainingMs(String clientIp) {
        if (clientIp == null) return 0L;
        FailedAttemptState state = pairingAttempts.getIfPresent(clientIp);
        if (state == null) return 0L;
        long now = System.currentTimeMillis();
        return state.lockedUntilMs > now ? (state.lockedUntilMs - now) : 0L;
    }

    public int getRemainingPairingAttempts(String clientIp) {
        if (clientIp == null) return MAX_FAILED_ATTEMPTS;
        FailedAttemptState state = pairingAttempts.getIfPresent(clientIp);
        if (state == null) return MAX_FAILED_ATTEMPTS;
        long now = System.currentTimeMillis();
        if (state.lockedUntilMs > now) return 0;
        return Math.max(0, MAX_FAILED_ATTEMPTS - state.failures);
    }

    public PlayerLink pairCode(String inputCode) {
        return pairCode(inputCode, null);
    }

    /**
     * With a null clientIp no lockout is checked and no failure is recorded, which is what the
     * one-argument overload relies on.
     */
    public PlayerLink pairCode(String inputCode, String clientIp) {
        if (clientIp != null) {
            long lockout = getPairingLockoutRemainingMs(clientIp);
            if (lockout > 0) {
                return null;
            }
        }

        if (inputCode == null || inputCode.isBlank()) {
            recordFailure(clientIp);
            return null;
        }
        String normalizedCode = inputCode.trim();
        PendingPairing pairing = pendingCodes.getIfPresent(normalizedCode);
        if (pairing == null || pairing.isExpired()) {
            // Drops an expired entry the cache had not yet evicted, so it cannot match later.
            pendingCodes.invalidate(normalizedCode);
            recordFailure(clientIp);
            return null;
        }

        if (clientIp != null) {
            pairingAttempts.invalidate(clientIp);
        }

        // The code is single use: both the cache entry and the player's reverse mapping go before
        // the token is minted, and only the request that removes the entry goes on.
        if (!pendingCodes.asMap().remove(normalizedCode, pairing)) return null;
        playerToCode.remove(pairing.playerUuid());

        // 128-bit random token, hex encoded
        byte[] tokenBytes = new byte[16];
        secureRandom.nextBytes(tokenBytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : tokenBytes) {
            // Masking with 0xff maps each byte to 0..255, so every byte yields exactly two hex
            // digits and the token is always 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        String token = sb.toString();

        long now = System.currentTimeMillis();
        PlayerLink link = new PlayerLink(token, pairing.playerUuid(), pairing.playerName(), now, now);
        activeLinks.put(token, link);
        playerToTokens.computeIfAbsent(pairing.playerUuid(), k -> ConcurrentHashMap.newKeySet()).add(token);

        synchronized (fileLock) {
            linkConfig.set("tokens." + token + ".uuid", pairing.playerUuid().toString());
            linkConfig.set("tokens." + token + ".name", pairing.playerName());
            linkConfig.set("tokens." + token + ".createdAt", now);
            linkConfig.set("tokens." + token + ".lastUsed", now);
        }
        scheduleFlush();

        return link;
    }

    /**
     * The fifth failure sets a fifteen-minute lock; pairCode returns before reaching here while
     * locked, and once the lock ends the count stays at five or more, so one more failure locks
     * again unless the entry has expired.
     */
    private void recordFailure(String clientIp) {
        if (clientIp == null) return;
        long now = System.currentTimeMillis();
        FailedAttemptState state;
        try {
            state = pairingAttempts.get(clientIp, FailedAttemptState::new);
        } catch (Exception e) {
            state = new FailedAttemptState();
            pairingAttempts.put(clientIp, state);
        }
        // Failures from one address may arrive at once, so each count is taken under the state.
        synchronized (state) {
            state.failures++;
            if (state.failures >= MAX_FAILED_ATTEMPTS) {
                state.lockedUntilMs = now + LOCKOUT_DURATION_MS;
            }
        }
    }

    /**
     * Each successful check refreshes lastUsed in memory and in the YAML, so every validation
     * schedules a save.
     */
    public PlayerLink validateToken(String token) {
        if (token == null || token.isBlank()) return null;
        PlayerLink link = activeLinks.get(token);
        if (link == null) return null;
        long now = System.currentTimeMillis();
        PlayerLink updated = new PlayerLink(link.token(), link.playerUuid(), link.playerName(), link.createdAtMs(), now);
        synchronized (fileLock) {
            // replace only refreshes a token that is still active, so a revoke that ran meanwhile
            // is not undone; its YAML removal takes fileLock after this write.
            if (activeLinks.replace(token, updated) == null) return null;
            linkConfig.set("tokens." + token + ".lastUsed", now);
        }
        scheduleFlush();
        return updated;
    }

    public boolean revokeToken(String token) {
        if (token == null) return false;
        PlayerLink removed = activeLinks.remove(token);
        if (removed != null) {
            Set<String> tokens = playerToTokens.get(removed.playerUuid());
            if (tokens != null) {
                tokens.remove(token);
                if (tokens.isEmpty()) {
                    playerToTokens.remove(removed.playerUuid());
                }
            }
            synchronized (fileLock) {
                // Setting a path to null removes that token's key and its nested fields.
                linkConfig.set("tokens." + token, null);
            }
            scheduleFlush();
            return true;
        }
        return false;
    }

    public int revokeAllForPlayer(UUID playerUuid) {
        if (playerUuid == null) return 0;
        Set<String> tokens = playerToTokens.remove(playerUuid);
        if (tokens == null || tokens.isEmpty()) return 0;
        int count = 0;
        synchronized (fileLock) {
            for (String token : tokens) {
                activeLinks.remove(token);
                linkConfig.set("tokens." + token, null);
                count++;
            }
        }
        if (count > 0) {
            scheduleFlush();
        }
        return count;
    }

    public int getLinkedCount() {
        return activeLinks.size();
    }

    /**
     * A read-only live view over activeLinks, reflecting later pairings and revocations.
     */
    public Collection<PlayerLink> getAllLinks() {
        return Collections.unmodifiableCollection(activeLinks.values());
    }
}
