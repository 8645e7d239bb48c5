/*
 * Keeps a lasting registry of web chat guests in guests.yml, each keyed by a UUID and holding a
 * numbered slot, an optional custom name, a lock flag, the last IP, and last-seen and last-rename
 * times. Construction loads the YAML, drops entries that are malformed or unseen for longer than
 * the retention period, and builds three in-memory indexes (by id, by slot, by lowercased custom
 * name) that lookups read without touching the file. Each change updates the profile and indexes,
 * writes the profile into the in-memory YAML under fileLock, then calls scheduleFlush.
 * scheduleFlush marks the data dirty and either saves at once or folds many saves into one delayed
 * asynchronous write.
 */
package com.github.dordario.simplewebchat.managers;

import com.github.dordario.simplewebchat.SimpleWebChat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class GuestManager {

    private final SimpleWebChat plugin;
    private final File guestFile;
    /**
     * In-memory copy of guests.yml that every profile write goes into and that flushSync
     * serializes; initStorage replaces it wholesale.
     */
    private FileConfiguration guestConfig;

    // 90 days retention (in ms)
    public static final long GUEST_RETENTION_MS = 90L * 24 * 60 * 60 * 1000;

    // Validation patterns
    private static final Pattern USERNAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_]{3,16}$");
    /**
     * Compared against the lowercased cleaned name, so entries must stay lowercase; the check also
     * applies to operator renames.
     */
    private static final Set<String> RESERVED_NAMES = Set.of(
            "console", "server", "admin", "administrator", "operator", "staff",
            "system", "broadcast", "mod", "moderator", "guest", "simplewebchat"
    );

    // Guard concurrent reads during yaml saves
    private final Object fileLock = new Object();

    // Flush asynchronously 200 ticks after the first pending save request
    private static final long SAVE_DEBOUNCE_TICKS = 200L;
    /**
     * Set by scheduleFlush and cleared only after a successful save, so a failed save leaves it
     * true and the next flush tries again.
     */
    private volatile boolean dirty = false;
    /**
     * Ensures at most one delayed flush task is pending at a time, however many changes arrive
     * before it runs.
     */
    private final AtomicBoolean flushScheduled = new AtomicBoolean(false);

    /**
     * Mutable domain object for a persistent web guest.
     * Fields are volatile/final for safe concurrent read/access.
     */
    public static class GuestProfile {
        private final UUID guestId;
        /**
         * Positive number that forms the fallback name GuestN; fixed for the life of the profile
         * and unique within guestsBySlot.
         */
        private final int slot;
        private volatile String customName; // null or "" if using default name, does not include "_WEB" suffix
        private volatile boolean nameLocked;
        private volatile String lastIp;
        /**
         * A value of 0 exempts the entry from expiry, because both prune paths only remove entries
         * whose last-seen is above 0.
         */
        private volatile long lastSeenMs;
        /**
         * 0 means never renamed; the cooldown check then sees a huge elapsed time and passes.
         */
        private volatile long lastRenameMs;

        public GuestProfile(UUID guestId, int slot, String customName, boolean nameLocked, String lastIp, long lastSeenMs, long lastRenameMs) {
            this.guestId = guestId;
            this.slot = slot;
            this.customName = customName;
            this.nameLocked = nameLocked;
            this.lastIp = lastIp;
            this.lastSeenMs = lastSeenMs;
            this.lastRenameMs = lastRenameMs;
        }

        public UUID getGuestId() { return guestId; }
        public int getSlot() { return slot; }
        public String getCustomName() { return customName; }
        public void setCustomName(String customName) { this.customName = customName; }
        public boolean isNameLocked() { return nameLocked; }
        public void setNameLocked(boolean nameLocked) { this.nameLocked = nameLocked; }
        public String getLastIp() { return lastIp; }
        public void setLastIp(String lastIp) { this.lastIp = lastIp; }
        public long getLastSeenMs() { return lastSeenMs; }
        public void setLastSeenMs(long lastSeenMs) { this.lastSeenMs = lastSeenMs; }
        public long getLastRenameMs() { return lastRenameMs; }
        public void setLastRenameMs(long lastRenameMs) { this.lastRenameMs = lastRenameMs; }

        /** Returns the custom name or "GuestN" fallback */
        public String getBaseName() {
            // Blank or whitespace-only names fall back too; for example slot 7 with no custom name
            // gives "Guest7", and getEffectiveName gives "Guest7_WEB".
            if (customName != null && !customName.isBlank()) {
                return customName;
            }
            return "Guest" + slot;
        }

        /** Returns the full effective name used in chat, e.g., "GuestN_WEB" or "Name_WEB" */
        public String getEffectiveName() {
            return getBaseName() + "_WEB";
        }
    }

    /**
     * On failure errorMessage is set and newEffectiveName is null; on success it is the reverse.
     */
    public record RenameResult(boolean success, String errorMessage, String newEffectiveName) {}

    // Index caches
    private final Map<UUID, GuestProfile> guestsById = new ConcurrentHashMap<>();
    /**
     * Scanned by allocateLowestAvailableSlot to find free slots, and used to resolve GuestN
     * lookups.
     */
    private final Map<Integer, GuestProfile> guestsBySlot = new ConcurrentHashMap<>();
    /**
     * Holds only non-blank custom names; keys are lowercased with Locale.ROOT so lookups are
     * case-insensitive.
     */
    private final Map<String, GuestProfile> guestsByCustomName = new ConcurrentHashMap<>(); // lowercased custom names

    public GuestManager(SimpleWebChat plugin) {
        this.plugin = plugin;
        // Without a plugin the file sits in the working directory, and the many plugin null checks
        // below let the manager run with no logger, scheduler or config.
        File dataFolder = plugin != null ? plugin.getDataFolder() : new File(".");
        this.guestFile = new File(dataFolder, "guests.yml");
        initStorage();
    }

    public void initStorage() {
        synchronized (fileLock) {
            // Creates an empty file first so later saves have a target; a failure is only logged,
            // and loading goes on with whatever loadConfiguration returns.
            if (!guestFile.exists()) {
                try {
                    if (guestFile.getParentFile() != null && !guestFile.getParentFile().exists()) {
                        guestFile.getParentFile().mkdirs();
                    }
                    guestFile.createNewFile();
                } catch (IOException e) {
                    if (plugin != null) {
                        plugin.getLogger().severe("Could not create guests.yml: " + e.getMessage());
                    }
                }
            }
            // Re-reads from disk, so calling initStorage again replaces any in-memory changes that
            // were not yet flushed.
            this.guestConfig = YamlConfiguration.loadConfiguration(guestFile);
            loadAndPruneGuests();
        }
    }

    /**
     * Runs under fileLock from initStorage; clearing the indexes first keeps a reload from leaving
     * stale profiles behind.
     */
    private void loadAndPruneGuests() {
        guestsById.clear();
        guestsBySlot.clear();
        guestsByCustomName.clear();

        ConfigurationSection section = guestConfig.getConfigurationSection("guests");
        if (section == null) {
            return;
        }

        long now = System.currentTimeMillis();
        List<String> toPrune = new ArrayList<>();

        // getKeys(false) yields only the direct children of "guests", which are the id strings.
        for (String idStr : section.getKeys(false)) {
            UUID id;
            try {
                id = UUID.fromString(idStr);
            } catch (IllegalArgumentException e) {
                toPrune.add(idStr);  // invalid UUID string; prune
                continue;
            }

            long lastSeen = guestConfig.getLong("guests." + idStr + ".last-seen", 0L);
            // For example an entry last seen 100 days ago exceeds the 90-day limit and is dropped,
            // while a missing or 0 last-seen is kept.
            if (lastSeen > 0 && (now - lastSeen) > GUEST_RETENTION_MS) {
                toPrune.add(idStr);
                continue;
            }

            int slot = guestConfig.getInt("guests." + idStr + ".slot", -1);
            // A missing slot reads as -1, so entries without one are pruned along with zero or
            // negative slots.
            if (slot <= 0) {
                toPrune.add(idStr);  // invalid slot; prune
                continue;
            }

            String customName = guestConfig.getString("guests." + idStr + ".custom-name", null);
            boolean locked = guestConfig.getBoolean("guests." + idStr + ".name-locked", false);
            String lastIp = guestConfig.getString("guests." + idStr + ".last-ip", "");
            long lastRename = guestConfig.getLong("guests." + idStr + ".last-rename", 0L);

            GuestProfile profile = new GuestProfile(id, slot, customName, locked, lastIp, lastSeen, lastRename);
            guestsById.put(id, profile);
            // If two entries share a slot, the one read later holds the slot index while both
            // remain in guestsById.
            guestsBySlot.put(slot, profile);
            if (customName != null && !customName.isBlank()) {
                guestsByCustomName.put(customName.toLowerCase(Locale.ROOT), profile);
            }
        }

        // Removal happens after the loop so the key set being iterated is not changed underneath
        // it; scheduleFlush then writes the removals to disk.
        if (!toPrune.isEmpty()) {
            for (String pruned : toPrune) {
                guestConfig.set("guests." + pruned, null);
            }
            scheduleFlush();
        }
    }

    /**
     * Public cleanup method to scan guests.yml for expired entries and remove them from memory and disk.
     */
    public int pruneExpiredGuests() {
        // Holds fileLock, as every other change does, so a save never serializes the YAML while
        // this edits it.
        synchronized (fileLock) {
            if (guestConfig == null) return 0;
            ConfigurationSection section = guestConfig.getConfigurationSection("guests");
            if (section == null) {
                return 0;
            }

            long now = System.currentTimeMillis();
            int pruned = 0;

            // Iterates a copy because setting a key to null removes it from the section during the
            // loop.
            for (String idStr : new HashSet<>(section.getKeys(false))) {
                long lastSeen = guestConfig.getLong("guests." + idStr + ".last-seen", 0L);
                if (lastSeen > 0 && (now - lastSeen) > GUEST_RETENTION_MS) {
                    // The entry leaves the YAML even when its key is not a valid UUID; it is still
                    // counted but has no index entries to remove.
                    guestConfig.set("guests." + idStr, null);

                    try {
                        UUID id = UUID.fromString(idStr);
                        GuestProfile p = guestsById.remove(id);
                        if (p != null) {
                            guestsBySlot.remove(p.getSlot());
                            // Custom names that are null were never indexed; a blank name has no index
                            // entry, so its removal does nothing.
                            if (p.getCustomName() != null) {
                                guestsByCustomName.remove(p.getCustomName().toLowerCase(Locale.ROOT));
                            }
                        }
                    } catch (IllegalArgumentException ignored) {}

                    pruned++;
                }
            }

            if (pruned > 0) {
                scheduleFlush();
            }
            // Counts entries removed from the YAML data, not only those that were loaded into memory.
            return pruned;
        }
    }

    /**
     * For profiles changed through their setters; it writes fields only and leaves the indexes
     * alone, so custom names must go through requestRename to stay findable.
     */
    public void saveGuestProfile(GuestProfile guest) {
        if (guest == null) return;
        synchronized (fileLock) {
            saveGuestToConfig(guest);
            scheduleFlush();
        }
    }

    /**
     * Retrieves an existing guest by its ID string or creates a new one if not found.
     * @param guestIdStr The guest UUID string supplied by the client
     * @param clientIp The client IP to record for the guest
     * @return The GuestProfile, guaranteed not null
     */
    public GuestProfile getOrCreateGuest(String guestIdStr, String clientIp) {
        long now = System.currentTimeMillis();
        UUID id = null;
        // A null, blank or malformed id leaves id null, which leads to a fresh random UUID below.
        if (guestIdStr != null && !guestIdStr.isBlank()) {
            try {
                id = UUID.fromString(guestIdStr.trim());
            } catch (IllegalArgumentException ignored) {
                // invalid UUID
            }
        }

        if (id != null) {
            // Known guests get their last-seen refreshed and, only when a non-blank IP is given,
            // their IP replaced.
            GuestProfile existing = guestsById.get(id);
            if (existing != null) {
                existing.setLastSeenMs(now);
                if (clientIp != null && !clientIp.isBlank()) {
                    existing.setLastIp(clientIp);
                }
                synchronized (fileLock) {
                    saveGuestToConfig(existing);
                    scheduleFlush();
                }
                return existing;
            }
        }

        // Fresh id or unknown id, provision a new guest
        synchronized (fileLock) {
            // Another first request with the same id may have created it while this one waited for
            // the lock; this one then takes the known-guest path above.
            if (id != null && guestsById.containsKey(id)) return getOrCreateGuest(guestIdStr, clientIp);
            // A valid but unknown client UUID is kept as the new guest's id, so a client whose
            // entry was pruned keeps its id but gets a new slot.
            UUID newId = (id != null) ? id : UUID.randomUUID();
            // Slot choice and both index inserts share one fileLock block, so two creations that
            // both pass through here cannot take the same slot.
            int slot = allocateLowestAvailableSlot();
            // A null client IP is stored as "" so lastIp is never null for new guests.
            GuestProfile profile = new GuestProfile(newId, slot, null, false, (clientIp != null ? clientIp : ""), now, 0L);
            guestsById.put(newId, profile);
            guestsBySlot.put(slot, profile);
            saveGuestToConfig(profile);
            scheduleFlush();
            return profile;
        }
    }

    /**
     * For example, with slots 1, 2 and 4 taken this returns 3; freed slots are reused, so a new
     * guest may get a pruned guest's GuestN name.
     */
    private int allocateLowestAvailableSlot() {
        int slot = 1;
        while (guestsBySlot.containsKey(slot)) {
            slot++;
        }
        return slot;
    }

    /**
     * Performs validation checks and sets the custom name for a guest.
     * @param guest The GuestProfile to rename
     * @param rawName Raw user-provided name
     * @param isOperator True if renamed by an operator (bypasses the config, lock and cooldown checks)
     * @return RenameResult with success state, error message, and the new effective name
     */
    public RenameResult requestRename(GuestProfile guest, String rawName, boolean isOperator) {
        if (guest == null) {
            return new RenameResult(false, "Guest profile not found.", null);
        }
        if (rawName == null || rawName.isBlank()) {
            return new RenameResult(false, "Display name cannot be empty.", null);
        }

        // Only one suffix is stripped: "Alex_WEB" becomes "Alex" and "Bob_WEB_WEB" becomes
        // "Bob_WEB"; the length guard leaves a bare "_web" unchanged.
        String cleaned = rawName.trim();
        // Safely strip trailing "_WEB"
        if (cleaned.toLowerCase(Locale.ROOT).endsWith("_web") && cleaned.length() > 4) {
            cleaned = cleaned.substring(0, cleaned.length() - 4);
        }

        if (!USERNAME_PATTERN.matcher(cleaned).matches()) {
            return new RenameResult(false, "Name must be 3-16 alphanumeric characters or underscores.", null);
        }

        String lowerCleaned = cleaned.toLowerCase(Locale.ROOT);

        if (!isOperator) {
            // Check if renaming is enabled in config
            if (plugin != null && !plugin.isAllowGuestCustomNames()) {
                return new RenameResult(false, "Custom guest names are disabled on this server.", null);
            }

            // Check if operator-locked
            if (guest.isNameLocked()) {
                return new RenameResult(false, "Your name has been locked by a server operator.", null);
            }

            // Check cooldown limit
            long cooldownMs = (plugin != null) ? plugin.getGuestRenameCooldownMs() : 5 * 60 * 1000L;
            long timeSinceLastRename = System.currentTimeMillis() - guest.getLastRenameMs();
            if (timeSinceLastRename < cooldownMs) {
                // Rounds up so the message never shows 0; for example 1500 ms left gives (1500 +
                // 999) / 1000 = 2 seconds.
                long remainingSec = (cooldownMs - timeSinceLastRename + 999L) / 1000L;
                return new RenameResult(false, "You must wait " + remainingSec + "s before renaming again.", null);
            }
        }

        // Reserved keywords check
        if (RESERVED_NAMES.contains(lowerCleaned)) {
            return new RenameResult(false, "That name is reserved and cannot be used.", null);
        }

        // "GuestN" names only clear the custom name, and only for the guest's own slot
        if (lowerCleaned.matches("^guest\\d+$")) {
            int requestedSlot = -1;
            try {
                // Digits too large for an int leave requestedSlot at -1, which never equals a
                // positive slot, so the request is refused.
                requestedSlot = Integer.parseInt(lowerCleaned.substring(5));
            } catch (NumberFormatException ignored) {}

            if (requestedSlot == guest.getSlot()) {
                // Clear custom name (revert to fallback "GuestN")
                synchronized (fileLock) {
                    if (guest.getCustomName() != null) {
                        guestsByCustomName.remove(guest.getCustomName().toLowerCase(Locale.ROOT));
                    }
                    guest.setCustomName(null);
                    // Reverting to the slot name also counts toward the rename cooldown.
                    guest.setLastRenameMs(System.currentTimeMillis());
                    saveGuestToConfig(guest);
                    scheduleFlush();
                }
                return new RenameResult(true, null, guest.getEffectiveName());
            } else {
                return new RenameResult(false, "Cannot claim another guest's automatic slot name.", null);
            }
        }

        // Proactive Minecraft nickname collisions check
        if (plugin != null) {
            // Case-insensitive match against every known player name; the online check below only
            // catches exact names not already covered.
            Set<String> knownPlayers = plugin.getAllKnownPlayerNames();
            for (String known : knownPlayers) {
                if (known != null && known.equalsIgnoreCase(cleaned)) {
                    return new RenameResult(false, "That name matches a Minecraft player on this server.", null);
                }
            }

            // Online player name check (exact match)
            Player online = Bukkit.getPlayerExact(cleaned);
            if (online != null) {
                return new RenameResult(false, "That name is currently used by an online player.", null);
            }
        }

        // Check duplicate among other assigned guests
        GuestProfile existingWithCustom = guestsByCustomName.get(lowerCleaned);
        // A guest renaming itself to its own current name in another case passes, because the
        // matching profile is itself.
        if (existingWithCustom != null && !existingWithCustom.getGuestId().equals(guest.getGuestId())) {
            return new RenameResult(false, "That display name is already in use by another web guest.", null);
        }

        // The old name is unindexed before the new one is added, so the previous name becomes free
        // for other guests.
        synchronized (fileLock) {
            if (guest.getCustomName() != null) {
                guestsByCustomName.remove(guest.getCustomName().toLowerCase(Locale.ROOT));
            }
            guest.setCustomName(cleaned);
            guest.setLastRenameMs(System.currentTimeMillis());
            guestsByCustomName.put(lowerCleaned, guest);
            saveGuestToConfig(guest);
            scheduleFlush();
        }

        return new RenameResult(true, null, guest.getEffectiveName());
    }

    /**
     * The lock is enforced only for non-operator requests in requestRename.
     */
    public void setLockName(GuestProfile guest, boolean locked) {
        if (guest == null) return;
        synchronized (fileLock) {
            guest.setNameLocked(locked);
            saveGuestToConfig(guest);
            scheduleFlush();
        }
    }

    public GuestProfile getGuestById(UUID guestId) {
        if (guestId == null) return null;
        return guestsById.get(guestId);
    }

    /**
     * Tries, in order: exact UUID, GuestN by slot, indexed custom name, then a scan of all base
     * and effective names; the first hit wins.
     */
    public GuestProfile getGuestByName(String query) {
        if (query == null || query.isBlank()) return null;
        String trimmed = query.trim();

        // 1. Try as UUID
        try {
            UUID id = UUID.fromString(trimmed);
            GuestProfile p = guestsById.get(id);
            if (p != null) return p;
        } catch (IllegalArgumentException ignored) {}

        // Parse affixes
        String search = trimmed;
        if (search.toLowerCase(Locale.ROOT).endsWith("_web") && search.length() > 4) {
            search = search.substring(0, search.length() - 4);
        }

        // 2. Try as "GuestN"
        if (search.toLowerCase(Locale.ROOT).matches("^guest\\d+$")) {
            try {
                int slot = Integer.parseInt(search.substring(5));
                GuestProfile p = guestsBySlot.get(slot);
                if (p != null) return p;
            } catch (NumberFormatException ignored) {}
        }

        // 3. Try as custom name
        GuestProfile p = guestsByCustomName.get(search.toLowerCase(Locale.ROOT));
        if (p != null) return p;

        // 4. Fallback: linear check over remaining active guests
        for (GuestProfile profile : guestsById.values()) {
            if (profile.getBaseName().equalsIgnoreCase(search) || profile.getEffectiveName().equalsIgnoreCase(search)) {
                return profile;
            }
        }

        return null;
    }

    /**
     * Finds the active guest bound to the given client IP, preferring the most recently active one.
     */
    public GuestProfile getGuestByIp(String ip) {
        // IPs compare case-insensitively; on equal last-seen times the first profile met in map
        // order is kept, since only a strictly later time replaces it.
        if (ip == null || ip.isBlank()) return null;
        GuestProfile best = null;
        for (GuestProfile p : guestsById.values()) {
            if (!ip.equalsIgnoreCase(p.getLastIp())) continue;
            if (best == null || p.getLastSeenMs() > best.getLastSeenMs()) {
                best = p;
            }
        }
        return best;
    }

    public Set<String> getActiveGuestNames() {
        // Case-insensitive ordering sorts the names and collapses any that differ only in letter
        // case into one entry.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (GuestProfile p : guestsById.values()) {
            names.add(p.getEffectiveName());
        }
        return names;
    }

    /**
     * Callers hold fileLock; writing null removes a key, so a cleared custom name disappears from
     * the file.
     */
    private void saveGuestToConfig(GuestProfile guest) {
        String key = "guests." + guest.getGuestId().toString();
        guestConfig.set(key + ".slot", guest.getSlot());
        guestConfig.set(key + ".custom-name", guest.getCustomName());
        // A missing key loads back as false, matching the default used in loadAndPruneGuests.
        guestConfig.set(key + ".name-locked", guest.isNameLocked() ? true : null); // Write only when true to keep file clean
        guestConfig.set(key + ".last-ip", guest.getLastIp());
        guestConfig.set(key + ".last-seen", guest.getLastSeenMs());
        // A zero rename time is left out, and loads back as the default 0.
        guestConfig.set(key + ".last-rename", guest.getLastRenameMs() > 0 ? guest.getLastRenameMs() : null);
    }

    /**
     * Writes guests.yml immediately if there are unsaved changes or the file is missing.
     */
    public void flushSync() {
        synchronized (fileLock) {
            // Skips the write when nothing changed, but still writes when the file has been
            // deleted, restoring it from memory.
            if (!dirty && guestFile.exists()) return; // nothing to do
            try {
                if (guestFile.getParentFile() != null && !guestFile.getParentFile().exists()) {
                    guestFile.getParentFile().mkdirs();
                }
                // Holding fileLock keeps writers that take the lock from changing the YAML while
                // it is serialized.
                guestConfig.save(guestFile);
                dirty = false;
            } catch (IOException e) {
                if (plugin != null) {
                    plugin.getLogger().severe("Failed to save guests.yml: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Marks the config as dirty and schedules a delayed asynchronous flush.
     */
    private void scheduleFlush() {
        dirty = true;
        // When the plugin is absent or disabled the save runs at once on the calling thread, since
        // no scheduler task can be registered.
        if (plugin == null || !plugin.isEnabled()) {
            // Fallback to synchronous flush when the plugin is absent or not enabled
            flushSync();
            return;
        }

        // The first change schedules one task about 200 ticks out (ten seconds at the normal 20
        // ticks per second); later changes in that window only set dirty and ride along.
        if (flushScheduled.compareAndSet(false, true)) {
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                // Cleared before saving, so a change made while the save runs schedules a new task
                // rather than being lost.
                flushScheduled.set(false);
                flushSync();
            }, SAVE_DEBOUNCE_TICKS);
        }
    }

}
