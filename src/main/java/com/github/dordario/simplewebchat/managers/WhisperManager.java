/*
 * Routes private whispers between in-game players and web chat sessions in either direction. A
 * name is resolved to a recipient by checking online players first and then open web sessions.
 * Each send passes through checks in a fixed order: whispers enabled, arguments, then for web
 * senders mutes, guest policy and cooldown, then recipient lookup, self-target and the recipient's
 * preferences. Only then is the message sanitized, delivered, echoed and recorded in the reply
 * maps. Reply commands read those maps and run the full send path again with the stored name.
 */
package com.github.dordario.simplewebchat.managers;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.JsonObject;

import io.javalin.websocket.WsContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Manages private whisper routing, reply state,
 * per-sender cooldowns, and player preference enforcement.
 */
public class WhisperManager {

    public enum RecipientType {
        MINECRAFT, WEB
    }

    /**
     * A MINECRAFT recipient carries the player and a null context; a WEB recipient carries the
     * socket context and a null player. playerUuid is filled only from an online player or a
     * linked account, and preference checks run only when it is present.
     */
    public record ResolvedRecipient(
            RecipientType type,
            String displayName,
            Player player,
            WsContext wsContext,
            UUID playerUuid,
            boolean isGuest
    ) {}

    /**
     * Holds either a success with the resolved display name and the sanitized text, or a failure
     * with only a message for the caller to show.
     */
    public record WhisperResult(
            boolean success,
            String errorMessage,
            String targetDisplayName,
            String sanitizedMessage
    ) {
        public static WhisperResult ok(String targetName, String msg) {
            return new WhisperResult(true, null, targetName, msg);
        }

        public static WhisperResult error(String error) {
            return new WhisperResult(false, error, null, null);
        }
    }

    private final SimpleWebChat plugin;
    private final PlayerPreferenceManager preferenceManager;
    private final AntiSpamManager antiSpamManager;

    // In-game reply state: player UUID -> last whisper target name display
    private final ConcurrentHashMap<UUID, String> inGameLastWhisper = new ConcurrentHashMap<>();

    // Web reply state: WsContext -> last whisper target name display
    private final ConcurrentHashMap<WsContext, String> webLastWhisper = new ConcurrentHashMap<>();

    // Web whisper cooldowns: sender client IP -> last message timestamp
    private final Cache<String, Long> lastWhisperTimestamps = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .maximumSize(5000)
            .build();

    /**
     * The plugin and both managers may be null; every use of them below is guarded, which lets the
     * class run without a live server.
     */
    public WhisperManager(SimpleWebChat plugin, PlayerPreferenceManager preferenceManager, AntiSpamManager antiSpamManager) {
        this.plugin = plugin;
        this.preferenceManager = preferenceManager;
        this.antiSpamManager = antiSpamManager;
    }

    public PlayerPreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    /**
     * Resolves a target name to a Minecraft player (exact or case-insensitive) or a linked/active Web client.
     */
    public ResolvedRecipient resolveRecipient(String target) {
        // A null or blank name resolves to nothing, so callers report the target as not found.
        if (target == null || target.isBlank()) return null;
        String query = target.trim();
        boolean queryEndsWithWeb = query.toLowerCase(Locale.ROOT).endsWith("_web");
        // A trailing "_web" in any case is stripped for a second try, so "Steve_web" also tests
        // "Steve". The length guard keeps a bare "_web" from becoming empty.
        String baseQuery = queryEndsWithWeb && query.length() > 4 ? query.substring(0, query.length() - 4) : query;

        // 1. Try Minecraft player matching (Bukkit server)
        if (Bukkit.getServer() != null) {
            // Online players are searched before web sessions. When Steve is in-game, "Steve_WEB"
            // resolves to the in-game Steve through the stripped name.
            Player targetPlayer = Bukkit.getPlayerExact(query);
            if (targetPlayer == null && queryEndsWithWeb) {
                targetPlayer = Bukkit.getPlayerExact(baseQuery);
            }
            // If no exact match is found, the names of all online players are compared
            // case-insensitively against both the full and the stripped query.
            if (targetPlayer == null) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().equalsIgnoreCase(query) || p.getName().equalsIgnoreCase(baseQuery)) {
                        targetPlayer = p;
                        break;
                    }
                }
            }
            if (targetPlayer != null && targetPlayer.isOnline()) {
                return new ResolvedRecipient(RecipientType.MINECRAFT, targetPlayer.getName(), targetPlayer, null, targetPlayer.getUniqueId(), false);
            }
        }

        // 2. Try matching active Web client sessions
        if (plugin != null && plugin.getWebServerManager() != null) {
            WebSocketProtocolHandler handler = plugin.getWebServerManager().getProtocolHandler();
            if (handler != null) {
                Set<WsContext> sessions = plugin.getWebServerManager().getWebSessions();
                if (sessions != null) {
                    for (WsContext ctx : sessions) {
                        try {
                            // A session that reports closed, or throws while checked, is skipped.
                            // A null session object is treated as usable.
                            if (ctx.session != null && !ctx.session.isOpen()) continue;
                        } catch (Exception ignored) {
                            continue;
                        }

                        // When a password is required, only authenticated sessions can receive
                        // whispers.
                        if (plugin.isRequirePassword() && !handler.isAuthenticated(ctx)) {
                            continue;
                        }

                        // Match linked name or guest names
                        PlayerLinkManager.PlayerLink link = handler.getSessionLink(ctx);
                        if (link != null) {
                            String linkedName = link.playerName();
                            // The linked name matches as "Steve", "steve" or "Steve_WEB". The
                            // result is always named with a "_WEB" suffix and carries the link's
                            // UUID, so preference checks apply.
                            if (linkedName.equalsIgnoreCase(query) || linkedName.equalsIgnoreCase(baseQuery) || (linkedName + "_WEB").equalsIgnoreCase(query)) {
                                return new ResolvedRecipient(RecipientType.WEB, linkedName + "_WEB", null, ctx, link.playerUuid(), false);
                            }
                        }

                        String clientIp = plugin.getWebServerManager().extractClientIp(ctx);
                        // Sessions whose IP maps to a known player match the same way, but with a
                        // null UUID, so the recipient's preferences are never checked for them.
                        String knownPlayer = plugin.getPlayerNameByIp(clientIp);
                        if (knownPlayer != null) {
                            if (knownPlayer.equalsIgnoreCase(query) || knownPlayer.equalsIgnoreCase(baseQuery) || (knownPlayer + "_WEB").equalsIgnoreCase(query)) {
                                return new ResolvedRecipient(RecipientType.WEB, knownPlayer + "_WEB", null, ctx, null, false);
                            }
                        }

                        GuestManager.GuestProfile guest = handler.getSessionGuest(ctx);
                        if (guest != null) {
                            String effName = guest.getEffectiveName();
                            String baseName = guest.getBaseName();
                            // Guests match only on their effective or base name, never on the
                            // suffix-stripped form.
                            if (effName.equalsIgnoreCase(query) || baseName.equalsIgnoreCase(query)) {
                                return new ResolvedRecipient(RecipientType.WEB, effName, null, ctx, null, true);
                            }
                        }
                    }
                }
            }
        }

        // No in-game player and no web session matched.
        return null;
    }

    /**
     * Processes a whisper from a Minecraft player.
     */
    public WhisperResult sendFromPlayer(Player sender, String targetName, String message) {
        if (plugin != null && !plugin.isWhispersEnabled()) {
            return WhisperResult.error("Private whispers are currently disabled on this server.");
        }

        if (targetName == null || targetName.isBlank() || message == null || message.isBlank()) {
            return WhisperResult.error("Usage: /webmsg <player> <message>");
        }

        ResolvedRecipient recipient = resolveRecipient(targetName);
        if (recipient == null) {
            return WhisperResult.error("Player '" + targetName + "' is not online or found.");
        }

        // Cannot whisper yourself
        if (recipient.type() == RecipientType.MINECRAFT && recipient.player().getUniqueId().equals(sender.getUniqueId())) {
            return WhisperResult.error("You cannot whisper yourself.");
        }

        // Check player preferences
        if (recipient.playerUuid() != null && preferenceManager != null) {
            // The third argument is given as true, where sendFromWeb passes isLinkedOrKnown, so an
            // in-game sender always counts as recognized. The guest-blocked result is not handled
            // on this path.
            PlayerPreferenceManager.WhisperGateResult gate = preferenceManager.checkWhisperAllowed(recipient.playerUuid(), sender.getName(), true);
            if (gate == PlayerPreferenceManager.WhisperGateResult.BLOCKED_DISABLED) {
                return WhisperResult.error("Player " + recipient.displayName() + " is currently not accepting private whispers.");
            }
            if (gate == PlayerPreferenceManager.WhisperGateResult.BLOCKED_IGNORED) {
                return WhisperResult.error("Player " + recipient.displayName() + " is currently unavailable.");
            }
        }

        String sanitized = WebServerManager.sanitizeFormatting(message);
        long now = System.currentTimeMillis();

        // Route to target
        if (recipient.type() == RecipientType.MINECRAFT) {
            deliverToMinecraftPlayer(recipient.player(), sender.getName(), sanitized);
            // Storing the sender's name for the recipient lets their /webr go straight back to
            // this sender.
            inGameLastWhisper.put(recipient.player().getUniqueId(), sender.getName());
        } else {
            // WEB
            deliverToWebClient(recipient.wsContext(), sender.getName(), "MINECRAFT", sanitized, now);
            // The web recipient's reply target is keyed by its socket context and cleared in
            // handleWebClose.
            webLastWhisper.put(recipient.wsContext(), sender.getName());
        }

        // Echo back to Minecraft sender
        deliverEchoToMinecraftPlayer(sender, recipient.displayName(), sanitized);
        // The sender's reply target is the display name, such as "Steve_WEB", which
        // resolveRecipient maps back to the same web session.
        inGameLastWhisper.put(sender.getUniqueId(), recipient.displayName());

        return WhisperResult.ok(recipient.displayName(), sanitized);
    }

    /**
     * Reply to last whisper in-game.
     */
    public WhisperResult sendReplyFromPlayer(Player sender, String message) {
        // Replying runs the whole send path again, so the stored name is resolved again and an
        // offline target yields the not-found error.
        String lastTarget = inGameLastWhisper.get(sender.getUniqueId());
        if (lastTarget == null || lastTarget.isBlank()) {
            return WhisperResult.error("You have nobody to reply to.");
        }
        return sendFromPlayer(sender, lastTarget, message);
    }

    /**
     * Processes a whisper from a Web client session context.
     */
    public WhisperResult sendFromWeb(WsContext senderCtx, String targetName, String rawMessage) {
        if (plugin != null && !plugin.isWhispersEnabled()) {
            return WhisperResult.error("Private whispers are currently disabled on this server.");
        }

        if (targetName == null || targetName.isBlank() || rawMessage == null || rawMessage.isBlank()) {
            return WhisperResult.error("Usage: /msg <player> <message>");
        }

        // The limit applies to the raw text before formatting is stripped.
        if (rawMessage.length() > 256) {
            return WhisperResult.error("Message exceeds maximum length of 256 characters.");
        }

        // Without a web server manager every sender shares one fallback key, and so shares one
        // cooldown.
        String clientIp = plugin != null && plugin.getWebServerManager() != null
                ? plugin.getWebServerManager().extractClientIp(senderCtx)
                : "127.0.0.1";

        WebSocketProtocolHandler handler = plugin != null && plugin.getWebServerManager() != null
                ? plugin.getWebServerManager().getProtocolHandler()
                : null;

        PlayerLinkManager.PlayerLink link = handler != null ? handler.getSessionLink(senderCtx) : null;
        String knownPlayer = plugin != null ? plugin.getPlayerNameByIp(clientIp) : null;
        GuestManager.GuestProfile guest = handler != null ? handler.getSessionGuest(senderCtx) : null;

        // The sender's identity is taken in priority order: linked account, then the player known
        // for this IP, then the guest profile, then the literal "Guest_WEB".
        boolean isLinkedOrKnown = link != null || knownPlayer != null;
        String senderDisplayName = link != null
                ? link.playerName() + "_WEB"
                : (knownPlayer != null ? knownPlayer + "_WEB" : (guest != null ? guest.getEffectiveName() : "Guest_WEB"));
        // This is null for guests, so the account-mute check below is skipped for them and only
        // the IP mute applies.
        String effectiveSender = link != null ? link.playerName() : knownPlayer;

        // 1. Check if sender's player account is muted
        if (plugin != null && effectiveSender != null && plugin.isPlayerMuted(effectiveSender)) {
            long remainingMs = plugin.getPlayerMuteRemainingMs(effectiveSender);
            return WhisperResult.error("Player account '" + effectiveSender + "' is muted. Try again in " + WebServerManager.formatDuration(remainingMs) + ".");
        }

        // 2. Check if sender's IP is muted
        if (antiSpamManager != null && antiSpamManager.isIpMuted(clientIp)) {
            long remainingMs = antiSpamManager.getIpMuteRemainingMs(clientIp);
            return WhisperResult.error("You are muted. Try again in " + WebServerManager.formatDuration(remainingMs) + ".");
        }

        // Unrecognized senders may whisper only when guest whispers are enabled.
        if (!isLinkedOrKnown) {
            boolean allowGuests = plugin != null && plugin.isGuestWhispersAllowed();
            if (!allowGuests) {
                return WhisperResult.error("Only recognized players can send whispers. Run /webchat link in Minecraft to pair your account.");
            }
        }

        // Cooldown
        int cooldownSec = plugin != null ? plugin.getWhisperCooldownSeconds() : 2;
        long now = System.currentTimeMillis();
        // The cooldown is keyed by client IP and defaults to 2 seconds without a plugin. The wait
        // is rounded up: with 2 s and 500 ms elapsed, (2000 - 500 + 999) / 1000 = 2, and at 1999
        // ms it gives 1.
        if (cooldownSec > 0) {
            Long lastTime = lastWhisperTimestamps.getIfPresent(clientIp);
            if (lastTime != null && (now - lastTime) < (cooldownSec * 1000L)) {
                long waitSec = ((cooldownSec * 1000L - (now - lastTime)) + 999) / 1000;
                return WhisperResult.error("Please wait " + waitSec + "s before sending another whisper.");
            }
        }

        ResolvedRecipient recipient = resolveRecipient(targetName);
        if (recipient == null) {
            return WhisperResult.error("Player '" + targetName + "' is not online or found.");
        }

        // Cannot whisper yourself
        if (recipient.type() == RecipientType.WEB && recipient.wsContext().equals(senderCtx)) {
            // Self-whisper is detected by socket identity, so another tab from the same account is
            // a separate recipient.
            return WhisperResult.error("You cannot whisper yourself.");
        }

        // Check player preferences
        if (recipient.playerUuid() != null && preferenceManager != null) {
            // The recipient's gate sees the sender's display name and whether that sender is
            // recognized, and it can reject guests specifically.
            PlayerPreferenceManager.WhisperGateResult gate = preferenceManager.checkWhisperAllowed(recipient.playerUuid(), senderDisplayName, isLinkedOrKnown);
            if (gate == PlayerPreferenceManager.WhisperGateResult.BLOCKED_DISABLED) {
                return WhisperResult.error("Player " + recipient.displayName() + " is currently not accepting private whispers.");
            }
            if (gate == PlayerPreferenceManager.WhisperGateResult.BLOCKED_GUEST) {
                return WhisperResult.error("Player " + recipient.displayName() + " is only accepting whispers from verified players.");
            }
            if (gate == PlayerPreferenceManager.WhisperGateResult.BLOCKED_IGNORED) {
                return WhisperResult.error("Player " + recipient.displayName() + " is currently unavailable.");
            }
        }

        String sanitized = WebServerManager.sanitizeFormatting(rawMessage);
        // The timestamp is recorded only after every check has passed, so a rejected whisper does
        // not start the cooldown.
        if (cooldownSec > 0) {
            lastWhisperTimestamps.put(clientIp, now);
        }

        // Route to target; Minecraft delivery runs on the main server thread
        if (recipient.type() == RecipientType.MINECRAFT) {
            if (plugin != null) {
                // Both delivery and the reply-state update are scheduled as one task, so the
                // recipient's /webr target is set only when the message is actually shown.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    deliverToMinecraftPlayer(recipient.player(), senderDisplayName, sanitized);
                    inGameLastWhisper.put(recipient.player().getUniqueId(), senderDisplayName);
                });
            } else {
                deliverToMinecraftPlayer(recipient.player(), senderDisplayName, sanitized);
                inGameLastWhisper.put(recipient.player().getUniqueId(), senderDisplayName);
            }
        } else {
            // WEB
            deliverToWebClient(recipient.wsContext(), senderDisplayName, "WEB", sanitized, now);
            webLastWhisper.put(recipient.wsContext(), senderDisplayName);
        }

        // Echo whisper back to sender web ctx
        JsonObject echo = new JsonObject();
        // The echo lets the sender's page show the outgoing whisper with the same timestamp the
        // recipient received.
        echo.addProperty("type", "whisper_echo");
        echo.addProperty("target", recipient.displayName());
        echo.addProperty("message", sanitized);
        echo.addProperty("timestamp", now);
        senderCtx.send(echo.toString());

        // Setting the sender's own reply target makes a later reply from this socket go to the
        // same recipient.
        webLastWhisper.put(senderCtx, recipient.displayName());

        return WhisperResult.ok(recipient.displayName(), sanitized);
    }

    /**
     * Reply to last whisper from Web session.
     */
    public WhisperResult sendReplyFromWeb(WsContext senderCtx, String rawMessage) {
        String lastTarget = webLastWhisper.get(senderCtx);
        if (lastTarget == null || lastTarget.isBlank()) {
            return WhisperResult.error("You have nobody to reply to.");
        }
        return sendFromWeb(senderCtx, lastTarget, rawMessage);
    }

    /**
     * Cleans up web whisper state caches when a socket closes.
     */
    public void handleWebClose(WsContext ctx) {
        // Only the reply target keyed by this context is removed. IP cooldowns stay in the cache
        // until their write-based expiry.
        webLastWhisper.remove(ctx);
    }

    /**
     * Fetches the last reply or message target of a Minecraft player.
     */
    public String getLastWhisperTarget(UUID playerUuid) {
        return inGameLastWhisper.get(playerUuid);
    }

    /**
     * Testing Utility - injects the last recipient target for a Minecraft player UUID.
     */
    public void setLastWhisperTargetForTesting(UUID playerUuid, String target) {
        // This overwrites the stored reply target directly, skipping resolution and every check,
        // so a later reply re-resolves whatever name is stored here.
        inGameLastWhisper.put(playerUuid, target);
    }

    /**
     * Returns the whisper recipient names that start with the given prefix, for tab completion.
     */
    public List<String> getRecipientTabCompletions(CommandSender sender, String prefix) {
        // Names differing only in case collapse into one entry that keeps the first spelling
        // added, which is the in-game one, and results come out in case-insensitive alphabetical
        // order.
        Set<String> candidates = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        // Add Minecraft names
        String senderName = sender != null ? sender.getName() : "";
        if (Bukkit.getServer() != null) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // The sender is excluded by exact name only, so a player's own "_WEB" name still
                // appears among their completions.
                if (!p.getName().equalsIgnoreCase(senderName)) {
                    candidates.add(p.getName());
                }
            }
        }

        // Add Web active display names
        if (plugin != null && plugin.getWebServerManager() != null) {
            WebSocketProtocolHandler handler = plugin.getWebServerManager().getProtocolHandler();
            if (handler != null) {
                for (WebSocketProtocolHandler.ActiveWebUser user : handler.getActiveWebUsers()) {
                    if (!user.displayName().equalsIgnoreCase(senderName)) {
                        candidates.add(user.displayName());
                    }
                }
            }
        }

        // A null prefix becomes empty, which returns every candidate.
        String lowerPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String c : candidates) {
            if (c.toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) {
                result.add(c);
            }
        }
        return result;
    }

    /**
     * Produces "[WebChat] <sender> whispers to you: <message>". Hovering shows the sender's name,
     * and clicking prefills "/webr ", which replies using the stored target rather than a name in
     * the command.
     */
    private void deliverToMinecraftPlayer(Player targetPlayer, String senderDisplayName, String sanitizedMessage) {
        Component prefix = Component.text("[", NamedTextColor.DARK_GRAY)
                .append(Component.text("WebChat", NamedTextColor.LIGHT_PURPLE))
                .append(Component.text("] ", NamedTextColor.DARK_GRAY));

        Component senderPart = Component.text(senderDisplayName, NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD);
        Component msgPart = Component.text(sanitizedMessage, NamedTextColor.WHITE);

        Component fullMsg = prefix
                .append(senderPart)
                .append(Component.text(" whispers to you: ", NamedTextColor.GRAY, TextDecoration.ITALIC))
                .append(msgPart)
                .hoverEvent(HoverEvent.showText(Component.text("Click to reply to " + senderDisplayName, NamedTextColor.LIGHT_PURPLE)))
                .clickEvent(ClickEvent.suggestCommand("/webr "));

        targetPlayer.sendMessage(fullMsg);
    }

    /**
     * Shows the sender "[WebChat ➔ <target>] You whisper: <message>" with the resolved display
     * name.
     */
    private void deliverEchoToMinecraftPlayer(Player sender, String targetDisplayName, String sanitizedMessage) {
        Component prefix = Component.text("[", NamedTextColor.DARK_GRAY)
                .append(Component.text("WebChat", NamedTextColor.LIGHT_PURPLE))
                .append(Component.text(" ➔ ", NamedTextColor.DARK_GRAY))
                .append(Component.text(targetDisplayName, NamedTextColor.LIGHT_PURPLE))
                .append(Component.text("] ", NamedTextColor.DARK_GRAY));

        Component fullEcho = prefix
                .append(Component.text("You whisper: ", NamedTextColor.GRAY, TextDecoration.ITALIC))
                .append(Component.text(sanitizedMessage, NamedTextColor.WHITE));

        sender.sendMessage(fullEcho);
    }

    /**
     * The JSON packet tells the page whether the sender typed in-game ("MINECRAFT") or on the web
     * ("WEB").
     */
    private void deliverToWebClient(WsContext ctx, String senderDisplayName, String senderType, String sanitizedMessage, long timestamp) {
        JsonObject packet = new JsonObject();
        packet.addProperty("type", "whisper");
        packet.addProperty("from", senderDisplayName);
        packet.addProperty("senderType", senderType);
        packet.addProperty("message", sanitizedMessage);
        packet.addProperty("timestamp", timestamp);
        ctx.send(packet.toString());
    }
}
