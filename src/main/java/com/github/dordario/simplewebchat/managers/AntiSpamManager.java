/*
 * Decides per client IP whether a web chat message may be sent, and tracks offenses and mutes in a
 * bounded in-memory cache that is seeded from the plugin's persisted mute data.
 * checkMessageAllowed fetches or loads an IpSpamState and locks it. It applies lazy offense decay,
 * then checks player mute, IP mute, cooldown and a 60-second sliding window, in that order. When
 * the window overflows it escalates the offense count and the mute, and returns those values for
 * the caller to persist. muteIp and unmuteIp write through to the plugin themselves, while
 * recordOffense changes only the cache.
 */
package com.github.dordario.simplewebchat.managers;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

public class AntiSpamManager {
    private final SimpleWebChat plugin;
    /**
     * Read on every decay, so a changed decay step takes effect without rebuilding the manager.
     */
    private final LongSupplier offenseDecaySupplier;
    /**
     * Keyed by the client IP string. Entries expire seven days after last access and are capped at
     * 10000. An evicted entry is reloaded from persisted mute data on its next access, but its
     * send history and lastSendMs start over.
     */
    private final Cache<String, IpSpamState> spamStates;

    /**
     * Mutable per-IP state. Every access in this class happens inside synchronized on the instance
     * itself.
     */
    private static final class IpSpamState {
        int offenses;
        long muteUntilMs;
        long lastSendMs;
        /**
         * Times of allowed sends, oldest first; each check prunes entries older than 60 seconds.
         */
        final ArrayDeque<Long> recentSendTimes = new ArrayDeque<>();
        /**
         * Zero means there is no offense time to decay from.
         */
        long lastOffenseMs;

        IpSpamState(int offenses, long muteUntilMs, long lastOffenseMs) {
            this.offenses = offenses;
            this.muteUntilMs = muteUntilMs;
            this.lastOffenseMs = lastOffenseMs;
        }

        /**
         * Example: step 1000, offenses 3, lastOffenseMs 1000, now 3500. That gives elapsed 2500
         * and two levels, so offenses becomes 1 and lastOffenseMs becomes 3000, and the leftover
         * 500 ms still counts toward the next step.
         */
        void applyDecay(long decayStepMs, long now) {
            // A non-positive step disables decay. So does a state with offenses but lastOffenseMs
            // 0, which keeps its count until a new offense is recorded.
            if (decayStepMs <= 0 || offenses <= 0 || lastOffenseMs <= 0) return;
            long elapsed = now - lastOffenseMs;
            if (elapsed < decayStepMs) return;
            int levelsToDecay = (int) (elapsed / decayStepMs);
            if (levelsToDecay <= 0) return;
            offenses = Math.max(0, offenses - levelsToDecay);
            if (offenses == 0) {
                lastOffenseMs = 0; // fully cleared
            } else {
                lastOffenseMs += levelsToDecay * decayStepMs; // advance so next decay counts from here
            }
        }
    }

    /**
     * offensesToPersist of -1 means there is nothing to persist; only rateLimited carries
     * non-negative persistence values.
     */
    public record SpamCheckResult(
            Status status,
            String errorCode,
            String errorMessage,
            long retryAfterSeconds,
            int offensesToPersist,
            long muteUntilMsToPersist,
            long lastOffenseMsToPersist
    ) {
        public enum Status { ALLOWED, PLAYER_MUTED, IP_MUTED, COOLDOWN, RATE_LIMITED }

        public boolean isAllowed() { return status == Status.ALLOWED; }

        /** Whether this rejection should cause the caller to persist a new offense count and/or mute. */
        public boolean hasOffenseToPersist() { return offensesToPersist >= 0; }

        public static SpamCheckResult allowed() {
            return new SpamCheckResult(Status.ALLOWED, null, null, 0, -1, 0, 0);
        }
        public static SpamCheckResult playerMuted(String player, String durationStr, long retrySecs) {
            String msg = String.format("Player account '%s' is muted. Try again in %s.", player, durationStr);
            return new SpamCheckResult(Status.PLAYER_MUTED, "MUTED", msg, retrySecs, -1, 0, 0);
        }
        public static SpamCheckResult ipMuted(String durationStr, long retrySecs) {
            String msg = String.format("You are muted. Try again in %s.", durationStr);
            return new SpamCheckResult(Status.IP_MUTED, "MUTED", msg, retrySecs, -1, 0, 0);
        }
        public static SpamCheckResult cooldown(long retrySecs) {
            String msg = String.format("Please wait %d second(s) before sending again.", retrySecs);
            return new SpamCheckResult(Status.COOLDOWN, "COOLDOWN", msg, retrySecs, -1, 0, 0);
        }
        public static SpamCheckResult rateLimited(String durationStr, long retrySecs, int offenses, long muteUntilMs, long lastOffenseMs) {
            String msg = String.format("Rate limit exceeded. You are muted for %s.", durationStr);
            return new SpamCheckResult(Status.RATE_LIMITED, "MUTED", msg, retrySecs, offenses, muteUntilMs, lastOffenseMs);
        }
    }

    public AntiSpamManager(SimpleWebChat plugin, LongSupplier offenseDecaySupplier) {
        this.plugin = plugin;
        // With no supplier given, the plugin's decay setting is used, or 604800000 ms (seven days)
        // when there is no plugin.
        this.offenseDecaySupplier = offenseDecaySupplier != null ? offenseDecaySupplier : () -> plugin != null ? plugin.getOffenseDecayMs() : 604800000L;
        this.spamStates = CacheBuilder.newBuilder()
                .expireAfterAccess(7, TimeUnit.DAYS)
                .maximumSize(10000)
                .build();
    }

    public AntiSpamManager(SimpleWebChat plugin) {
        this(plugin, null);
    }

    /**
     * Load initial mute data into the cache.
     */
    public void loadInitialMuteData(Map<String, long[]> initialMuteData) {
        if (initialMuteData == null) return;
        for (Map.Entry<String, long[]> entry : initialMuteData.entrySet()) {
            String ipKey = entry.getKey();
            int offenses = (int) entry.getValue()[0];
            long muteUntilMs = entry.getValue()[1];
            long lastOffenseMs = entry.getValue().length > 2 ? entry.getValue()[2] : 0;
            spamStates.put(ipKey, new IpSpamState(offenses, muteUntilMs, lastOffenseMs));
        }
    }

    private IpSpamState getOrCreateState(String clientIp) {
        // A null IP gets a fresh state that is never stored, so no cooldown, window or mute
        // carries over between calls for it.
        if (clientIp == null) return new IpSpamState(0, 0, 0);

        try {
            // Guava's get runs the loader at most once per missing key. The loader expects the
            // persisted array to have at least three elements.
            return spamStates.get(clientIp, () -> {
                if (plugin != null) {
                    long[] diskData = plugin.getMuteDataForIp(clientIp);
                    if (diskData != null) {
                        return new IpSpamState((int) diskData[0], diskData[1], diskData[2]);
                    }
                }
                return new IpSpamState(0, 0, 0);
            });
        } catch (Exception e) {
            // Any loading failure yields an uncached blank state, so this one call sees no
            // history.
            return new IpSpamState(0, 0, 0);
        }
    }

    /**
     * Check if a message is allowed. Returns a result indicating whether persistence is needed.
     * Safe to call outside of any external lock; IpSpamState's intrinsic lock prevents double-muting.
     */
    public SpamCheckResult checkMessageAllowed(String clientIp, String effectivePlayer) {
        IpSpamState state = getOrCreateState(clientIp);
        // Holding the state's lock makes the whole check-and-update atomic per IP. Two concurrent
        // messages cannot both take the last window slot or both escalate the mute.
        synchronized (state) {
            long now = System.currentTimeMillis();
            // Decay runs first so that an offense count escalated below starts from its decayed
            // value.
            state.applyDecay(getOffenseDecayMs(), now);

            // Check player-level mute
            if (plugin != null && effectivePlayer != null && plugin.isPlayerMuted(effectivePlayer)) {
                long remainingMs = plugin.getPlayerMuteRemainingMs(effectivePlayer);
                // Rounds up, e.g. 1001 ms becomes 2 seconds, so a client never retries early.
                long remainingSecs = (remainingMs + 999) / 1000;
                return SpamCheckResult.playerMuted(effectivePlayer, WebServerManager.formatDuration(remainingMs), remainingSecs);
            }

            // Check IP-level mute
            if (state.muteUntilMs > 0 && state.muteUntilMs > now) {
                long remainingMs = state.muteUntilMs - now;
                long remainingSecs = (remainingMs + 999) / 1000;
                return SpamCheckResult.ipMuted(WebServerManager.formatDuration(remainingMs), remainingSecs);
            }

            // Cooldown check
            long cooldownSecs = plugin != null ? plugin.getCooldownSeconds() : 3;
            long cooldownMs = cooldownSecs * 1000L;
            // lastSendMs 0 means nothing has been sent yet. Example: with a 3 s cooldown and the
            // last send 1200 ms ago, retryMs is 1800 and retrySecs is 2.
            if (state.lastSendMs > 0 && (now - state.lastSendMs) < cooldownMs) {
                long retryMs = cooldownMs - (now - state.lastSendMs);
                long retrySecs = (retryMs + 999) / 1000;
                return SpamCheckResult.cooldown(retrySecs);
            }

            // Sliding window rate limiting
            long windowStart = now - 60_000;
            state.recentSendTimes.removeIf(t -> t < windowStart);

            int maxPerMinute = plugin != null ? plugin.getMaxMessagesPerMinute() : 20;
            // With a limit of 20, twenty allowed sends in the last 60 seconds make the next
            // message an offense.
            if (state.recentSendTimes.size() >= maxPerMinute) {
                state.offenses++;
                state.lastOffenseMs = now;
                // The mute length is looked up with the count after incrementing, so a first
                // offense asks for the level-1 duration.
                long muteMinutes = plugin != null ? plugin.getMuteDurationMinutes(state.offenses) : 5;
                long muteDurationMs = muteMinutes * 60_000L;
                state.muteUntilMs = now + muteDurationMs;

                // Return result so caller can persist outside the lock
                long retrySecs = muteDurationMs / 1000;
                return SpamCheckResult.rateLimited(
                        WebServerManager.formatDuration(muteDurationMs), retrySecs,
                        state.offenses, state.muteUntilMs, state.lastOffenseMs);
            }

            // Permitted
            state.lastSendMs = now;
            state.recentSendTimes.addLast(now);
            return SpamCheckResult.allowed();
        }
    }

    /**
     * Records an offense for the given IP.
     * Safe to call outside of any external lock.
     */
    public void recordOffense(String clientIp) {
        if (clientIp == null) return;
        long now = System.currentTimeMillis();
        IpSpamState state = getOrCreateState(clientIp);
        synchronized (state) {
            state.offenses++;
            state.lastOffenseMs = now;
        }
    }

    /**
     * Sets a mute from now and never lowers the offense count. Persistence happens after the state
     * lock is released, with now as the last offense time.
     */
    public void muteIp(String clientIp, long durationMs, int offenses) {
        if (clientIp == null) return;
        long now = System.currentTimeMillis();
        long muteUntil = now + durationMs;
        IpSpamState state = getOrCreateState(clientIp);
        synchronized (state) {
            state.muteUntilMs = muteUntil;
            state.offenses = Math.max(state.offenses, offenses);
            state.lastOffenseMs = now;
        }
        if (plugin != null) {
            plugin.persistMuteRecord(clientIp, state.offenses, Instant.ofEpochMilli(muteUntil), now);
        }
    }

    /**
     * Remove an IP mute from both the cache and the persisted mute record.
     * @return true if an active mute was removed.
     */
    public boolean unmuteIp(String clientIp) {
        if (clientIp == null) return false;
        long now = System.currentTimeMillis();
        boolean wasMuted = false;
        // Keep current offense count so escalation resumes after manual unmute.
        int offenses = 0;
        long lastOffenseMs = 0;

        IpSpamState state = getOrCreateState(clientIp);
        synchronized (state) {
            if (state.muteUntilMs > now) {
                wasMuted = true;
            }
            state.muteUntilMs = 0;
            offenses = state.offenses;
            lastOffenseMs = state.lastOffenseMs;
        }

        if (plugin != null) {
            // Also check config in case it has a mute not reflected in the cache
            String key = plugin.ipToKey(clientIp);
            // The plugin's mute lock is held while reading, so all three values come from the same
            // config state.
            synchronized (plugin.getMutesLock()) {
                if (plugin.getMuteConfig() != null && plugin.getMuteConfig().contains("mutes." + key)) {
                    long persistedMuteUntil = plugin.getMuteConfig().getLong("mutes." + key + ".muteUntilMs", 0);
                    if (persistedMuteUntil > now) wasMuted = true;
                    offenses = Math.max(offenses, plugin.getMuteConfig().getInt("mutes." + key + ".offenses", 0));
                    lastOffenseMs = Math.max(lastOffenseMs, plugin.getMuteConfig().getLong("mutes." + key + ".lastOffenseMs", 0));
                }
            }
            // An EPOCH end is 0 ms, which every check here treats as not muted.
            plugin.persistMuteRecord(clientIp, offenses, Instant.EPOCH, lastOffenseMs);
        }
        return wasMuted;
    }

    /**
     * Calling this for an uncached IP creates a cache entry, loading persisted data if there is
     * any.
     */
    public boolean isIpMuted(String clientIp) {
        if (clientIp == null) return false;
        long now = System.currentTimeMillis();
        IpSpamState state = getOrCreateState(clientIp);
        synchronized (state) {
            return state.muteUntilMs > now;
        }
    }

    /**
     * Returns 0 when there is no active mute; like isIpMuted, it may load and cache state.
     */
    public long getIpMuteRemainingMs(String clientIp) {
        if (clientIp == null) return 0;
        long now = System.currentTimeMillis();
        IpSpamState state = getOrCreateState(clientIp);
        synchronized (state) {
            if (state.muteUntilMs > now) {
                return state.muteUntilMs - now;
            }
            return 0;
        }
    }

    /**
     * Gets information about all currently muted IPs (from cache and initial mute data).
     */
    public Map<String, WebServerManager.MutedIpInfo> getActiveMutedIps() {
        Map<String, WebServerManager.MutedIpInfo> result = new HashMap<>();
        long now = System.currentTimeMillis();

        // 1. Collect from cache
        for (Map.Entry<String, IpSpamState> entry : spamStates.asMap().entrySet()) {
            String ip = entry.getKey();
            IpSpamState state = entry.getValue();
            synchronized (state) {
                if (state.muteUntilMs > now) {
                    // Player names are looked up while the state lock is held, one call per muted
                    // IP.
                    String player = plugin != null ? plugin.getPlayerNameByIp(ip) : null;
                    result.put(ip, new WebServerManager.MutedIpInfo(ip, state.muteUntilMs, state.offenses, player));
                }
            }
        }

        // 2. Merge from initial mute data (mutes not present in the cache)
        if (plugin != null) {
            Map<String, long[]> initialData = plugin.getInitialMuteData();
            for (Map.Entry<String, long[]> entry : initialData.entrySet()) {
                String ip = entry.getKey();
                long muteUntilMs = entry.getValue()[1];
                if (muteUntilMs > now && !result.containsKey(ip)) {
                    int offenses = (int) entry.getValue()[0];
                    String player = plugin.getPlayerNameByIp(ip);
                    result.put(ip, new WebServerManager.MutedIpInfo(ip, muteUntilMs, offenses, player));
                }
            }
        }

        return result;
    }

    /**
     * Returns the current offense count for an IP, with lazy decay applied.
     */
    public int getOffensesForIp(String clientIp) {
        // getIfPresent does not load from disk, so an uncached IP reports 0 even if a record is
        // persisted. Decay applied here is stored in the cached state.
        IpSpamState state = spamStates.getIfPresent(clientIp);
        if (state == null) return 0;
        synchronized (state) {
            state.applyDecay(getOffenseDecayMs(), System.currentTimeMillis());
            return state.offenses;
        }
    }

    /**
     * Replaces any existing entry, discarding its mute, cooldown and send history.
     */
    public void setOffensesForTesting(String clientIp, int offenses, long lastOffenseMs) {
        spamStates.put(clientIp, new IpSpamState(offenses, 0, lastOffenseMs));
    }

    /**
     * Unlike getOrCreateState, this never loads persisted data for a new entry.
     */
    public void addRecentSendForTesting(String clientIp, long timestamp) {
        IpSpamState state;
        try {
            state = spamStates.get(clientIp, () -> new IpSpamState(0, 0, 0));
        } catch (Exception e) {
            state = new IpSpamState(0, 0, 0);
        }
        synchronized (state) {
            state.recentSendTimes.addLast(timestamp);
            // Resetting lastSendMs keeps the cooldown from blocking the next check, so only the
            // window limit applies.
            state.lastSendMs = 0;
        }
    }

    public long getOffenseDecayMs() {
        // Evaluated on every call, so the result follows the supplier's current value.
        return offenseDecaySupplier.getAsLong();
    }

    public void clear() {
        // Every later access reloads from persisted mute data, and all cooldowns and send windows
        // are lost.
        spamStates.invalidateAll();
    }
}
