/*
 * Routes JSON frames arriving on Javalin web sockets to per-type handlers, and keeps
 * per-connection state in concurrent sets and maps keyed by the WsContext. That state records
 * whether the connection passed the password check, which paired player link or guest profile it
 * carries, whether it is forced to moderator, and whether its initial info burst was sent.
 * Handlers resolve identity the same way everywhere: a paired link first, then the player name the
 * plugin maps to the client IP, then the guest profile. handleConnect or a hello frame triggers
 * sendInitialInfo once per connection, and handleClose or clear drops the entries afterwards. Most
 * state changes end with serverManager.broadcastOnlinePlayers so other clients refresh their user
 * lists.
 */
package com.github.dordario.simplewebchat.managers;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.javalin.websocket.WsContext;
import io.javalin.websocket.WsMessageContext;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Handles incoming Javalin WebSocket messages, protocol routing, authentication,
 * chat preconditions, user identity tracking, and web moderation actions.
 */
public class WebSocketProtocolHandler {

    private final SimpleWebChat plugin;
    private final WebServerManager serverManager;
    private final AntiSpamManager antiSpamManager;
    private final ChatHistoryBuffer chatHistoryBuffer;

    /**
     * Connections that passed handleAuth. This set is only consulted by chat, whisper, rename and
     * the user listing, and only when the plugin requires a password; moderator actions ignore it.
     */
    private final Set<WsContext> authenticatedSessions = ConcurrentHashMap.newKeySet();
    /**
     * Paired Minecraft account per connection. link_pair or link_resume sets it; unlink,
     * revokeActiveSessionsForPlayer or close removes it. Its presence outranks IP recognition in
     * every identity decision in this class, and it is the only route to moderator status besides
     * the testing set.
     */
    private final ConcurrentHashMap<WsContext, PlayerLinkManager.PlayerLink> sessionLinks = new ConcurrentHashMap<>();
    /**
     * Guest profile per connection, filled by sendInitialInfo or lazily by handleRename. It is
     * assigned even to paired or IP-recognized connections, but its name is only used when no
     * player identity applies.
     */
    private final ConcurrentHashMap<WsContext, GuestManager.GuestProfile> sessionGuests = new ConcurrentHashMap<>();
    /**
     * Connections forced to moderator through setSessionModeratorForTesting; isSessionModerator
     * checks this set before any Bukkit permission lookup.
     */
    private final Set<WsContext> testingModerators = ConcurrentHashMap.newKeySet();
    /**
     * Guards sendInitialInfo so the serverinfo burst goes out at most once per connection.
     * Whichever of the query-string guestId, a hello frame or the delayed connect task arrives
     * first wins.
     */
    private final Set<WsContext> initializedSessions = ConcurrentHashMap.newKeySet();

    public WebSocketProtocolHandler(SimpleWebChat plugin, WebServerManager serverManager, AntiSpamManager antiSpamManager, ChatHistoryBuffer chatHistoryBuffer) {
        this.plugin = plugin;
        this.serverManager = serverManager;
        this.antiSpamManager = antiSpamManager;
        this.chatHistoryBuffer = chatHistoryBuffer;
    }

    /**
     * Drops null or blank frames, the heartbeat string, and anything over 512 characters before
     * parsing, so oversize input never reaches Gson. A frame that is not a JSON object, or that
     * has no type field, is ignored with no reply to the client.
     */
    public void handleMessage(WsMessageContext ctx) {
        String raw = ctx.message();
        if (raw == null || raw.isBlank()) return;

        // Ignore raw WebSocket ping/pong heartbeat messages if sent
        if (raw.equals("__ping__")) return;

        if (raw.length() > 512) return;

        JsonObject obj;
        try {
            obj = JsonParser.parseString(raw).getAsJsonObject();
        } catch (Exception e) {
            return;
        }
        if (obj == null || !obj.has("type")) return;

        String type = obj.get("type").getAsString();
        // The client IP is resolved once here and handed to rename and chat, which key anti-spam,
        // mutes and IP recognition on it. The other handlers extract it themselves when they need
        // it.
        String clientIp = serverManager.extractClientIp(ctx);

        // An unknown type value matches no case and is ignored without any reply.
        switch (type) {
            case "hello" -> handleHello(ctx, obj);
            case "auth" -> handleAuth(ctx, obj);
            case "link_pair" -> handleLinkPair(ctx, obj);
            case "link_resume" -> handleLinkResume(ctx, obj);
            case "link_unlink" -> handleLinkUnlink(ctx);
            case "rename" -> handleRename(ctx, obj, clientIp);
            case "chat" -> handleChat(ctx, obj, clientIp);
            case "whisper" -> handleWhisper(ctx, obj);
            case "redact_message" -> handleRedactMessage(ctx, obj);
            case "mod_action" -> handleModAction(ctx, obj);
            case "get_mutes" -> handleGetMutes(ctx);
        }
    }

    /**
     * Removes the connection from every per-session collection, so a reused or lingering context
     * keeps no identity or auth. It also lets the whisper manager drop whatever it holds for this
     * socket.
     */
    public void handleClose(WsContext ctx) {
        authenticatedSessions.remove(ctx);
        sessionLinks.remove(ctx);
        sessionGuests.remove(ctx);
        testingModerators.remove(ctx);
        initializedSessions.remove(ctx);
        if (plugin != null && plugin.getWhisperManager() != null) {
            plugin.getWhisperManager().handleWebClose(ctx);
        }
    }

    /**
     * Empties all per-session state at once without sending anything to clients and without
     * calling the whisper manager.
     */
    public void clear() {
        authenticatedSessions.clear();
        sessionLinks.clear();
        sessionGuests.clear();
        testingModerators.clear();
        initializedSessions.clear();
    }

    public PlayerLinkManager.PlayerLink getSessionLink(WsContext ctx) {
        return sessionLinks.get(ctx);
    }

    public GuestManager.GuestProfile getSessionGuest(WsContext ctx) {
        return sessionGuests.get(ctx);
    }

    /**
     * The ForTesting setters write the same collections the protocol handlers read. A test can
     * therefore place a session into any identity, auth or moderator state without going through
     * pairing or passwords.
     */
    public void setSessionGuestForTesting(WsContext ctx, GuestManager.GuestProfile guest) {
        sessionGuests.put(ctx, guest);
    }

    public void setSessionLinkForTesting(WsContext ctx, PlayerLinkManager.PlayerLink link) {
        sessionLinks.put(ctx, link);
    }

    public boolean isAuthenticated(WsContext ctx) {
        return authenticatedSessions.contains(ctx);
    }

    public void setAuthenticatedForTesting(WsContext ctx, boolean auth) {
        if (auth) authenticatedSessions.add(ctx);
        else authenticatedSessions.remove(ctx);
    }

    public void setSessionModeratorForTesting(WsContext ctx, boolean mod) {
        if (mod) testingModerators.add(ctx);
        else testingModerators.remove(ctx);
    }

    /**
     * A session is a moderator when it is in the testing set, or when it carries a paired link
     * whose player is online and has simplewebchat.admin or operator status. For an offline player
     * only operator status counts, because hasPermission is only asked of the online Player.
     * Guests and IP-recognized players are never moderators, since only the paired link is
     * consulted.
     */
    public boolean isSessionModerator(WsContext ctx) {
        if (ctx == null) return false;
        if (testingModerators.contains(ctx)) return true;

        PlayerLinkManager.PlayerLink link = sessionLinks.get(ctx);
        if (link == null) return false;

        UUID uuid = link.playerUuid();
        if (uuid == null) return false;

        // Without a plugin instance the Bukkit lookups are skipped and the answer is false, even
        // for a linked session.
        if (plugin != null) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                return player.hasPermission(WebChatCommand.ADMIN_PERMISSION) || player.isOp();
            } else {
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
                return offlinePlayer.isOp();
            }
        }

        return false;
    }

    /**
     * Sends an auth_state JSON frame to the web client with its moderator flag and moderation permissions.
     */
    public void sendAuthState(WsContext ctx) {
        if (ctx == null) return;
        // Moderator status is recomputed on every call. Sending this right after a link, resume or
        // unlink therefore reflects the connection's new identity.
        boolean isMod = isSessionModerator(ctx);
        JsonObject authObj = new JsonObject();
        authObj.addProperty("type", "auth_state");
        authObj.addProperty("isModerator", isMod);
        // The permission list is fixed and sent only to moderators. Non-moderators receive
        // isModerator false and no permissions array at all.
        if (isMod) {
            JsonArray perms = new JsonArray();
            perms.add("mute");
            perms.add("unmute");
            perms.add("kick");
            perms.add("ban");
            perms.add("warn");
            perms.add("redact");
            perms.add("rename");
            perms.add("lockname");
            perms.add("lockdown");
            perms.add("slowmode");
            authObj.add("permissions", perms);
        }
        // Closed sockets are skipped and send failures are swallowed, so callers that loop over
        // many sessions keep going.
        try {
            if (ctx.session != null && ctx.session.isOpen()) {
                ctx.send(authObj.toString());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * One row of the web user list. For guests, displayName and avatarName hold the base name,
     * mentionName holds the effective name, and linkedPlayer is null. For players, all four name
     * fields hold the same player name and isGuest is false.
     */
    public record ActiveWebUser(String displayName, String mentionName, String avatarName, boolean isGuest, String linkedPlayer) {}

    /**
     * Walks the server's sessions and keys each identity into a LinkedHashMap, so several tabs of
     * the same player or guest collapse into one entry while first-seen order is kept. Player keys
     * are lower-cased, so 'Alex' and 'alex' merge. Guests key on their guestId, not their name.
     * Example: two tabs paired as Alex plus one guest tab give keys player:alex and guest:id, so
     * two entries.
     */
    public List<ActiveWebUser> getActiveWebUsers() {
        Map<String, ActiveWebUser> dedupMap = new LinkedHashMap<>();
        if (serverManager == null || serverManager.getWebSessions() == null) return new ArrayList<>();

        for (WsContext ctx : serverManager.getWebSessions()) {
            try {
                // A session whose isOpen throws is still counted; only a session confirmed closed
                // is skipped.
                if (ctx.session != null && !ctx.session.isOpen()) continue;
            } catch (Exception ignored) {
            }

            // With a password required, unauthenticated connections are left out of the list. This
            // is why handleAuth rebroadcasts the list on success.
            if (plugin != null && plugin.isRequirePassword() && !authenticatedSessions.contains(ctx)) continue;

            PlayerLinkManager.PlayerLink link = sessionLinks.get(ctx);
            String clientIp = serverManager.extractClientIp(ctx);
            String knownPlayer = plugin != null ? plugin.getPlayerNameByIp(clientIp) : null;

            // Identity priority is paired link, then IP-recognized player, then guest. A
            // connection with none of these, for example one with no guest profile yet,
            // contributes no entry.
            if (link != null) {
                String name = link.playerName();
                String key = "player:" + name.toLowerCase(Locale.ROOT);
                dedupMap.put(key, new ActiveWebUser(name, name, name, false, name));
            } else if (knownPlayer != null) {
                String key = "player:" + knownPlayer.toLowerCase(Locale.ROOT);
                dedupMap.put(key, new ActiveWebUser(knownPlayer, knownPlayer, knownPlayer, false, knownPlayer));
            } else {
                GuestManager.GuestProfile guest = sessionGuests.get(ctx);
                if (guest != null) {
                    String baseName = guest.getBaseName();
                    String effectiveName = guest.getEffectiveName();
                    String key = "guest:" + guest.getGuestId().toString();
                    dedupMap.put(key, new ActiveWebUser(baseName, effectiveName, baseName, true, null));
                }
            }
        }
        return new ArrayList<>(dedupMap.values());
    }

    // ── Protocol Message Handlers ──────────────────────────────────────────────

    public void handleAuth(WsContext ctx, JsonObject json) {
        // When no password is required, any auth frame succeeds and marks the session as
        // authenticated.
        if (plugin != null && !plugin.isRequirePassword()) {
            authenticatedSessions.add(ctx);
            ctx.send("{\"type\":\"auth\",\"success\":true}");
            serverManager.broadcastOnlinePlayers();
            return;
        }
        String password = json.has("password") ? json.get("password").getAsString() : null;
        String expected = plugin != null ? plugin.getWebPassword() : "";
        // The supplied password must equal the configured one, and the configured one must be
        // non-empty. With no plugin, the expected value is empty, so every attempt fails. A failed
        // attempt sends an error but does not remove an earlier successful authentication.
        if (password != null && !expected.isEmpty() && expected.equals(password)) {
            authenticatedSessions.add(ctx);
            ctx.send("{\"type\":\"auth\",\"success\":true}");
            serverManager.broadcastOnlinePlayers();
        } else {
            ctx.send("{\"type\":\"auth\",\"success\":false,\"message\":\"Invalid password.\"}");
        }
    }

    /**
     * Pairs the connection to a Minecraft account with a one-time code. The IP lockout is checked
     * first, so a locked-out client never reaches pairCode. After a failure the lockout is read
     * again, so a failure that triggered a lockout reports the lockout time; otherwise the
     * remaining attempts for that IP are reported.
     */
    public void handleLinkPair(WsContext ctx, JsonObject json) {
        String code = json.has("code") ? json.get("code").getAsString() : null;
        if (plugin == null || plugin.getPlayerLinkManager() == null) {
            ctx.send("{\"type\":\"link_result\",\"success\":false,\"message\":\"Account linking is unavailable.\"}");
            return;
        }

        String clientIp = serverManager.extractClientIp(ctx);
        long lockoutRemainingMs = plugin.getPlayerLinkManager().getPairingLockoutRemainingMs(clientIp);
        if (lockoutRemainingMs > 0) {
            ctx.send(String.format(
                    "{\"type\":\"link_result\",\"success\":false,\"code\":\"LOCKED_OUT\",\"message\":\"Too many failed pairing attempts. Try again in %s.\"}",
                    WebServerManager.formatDuration(lockoutRemainingMs)));
            return;
        }

        PlayerLinkManager.PlayerLink link = plugin.getPlayerLinkManager().pairCode(code, clientIp);
        // On success the token goes back to the client for later link_resume frames. The identity
        // becomes the player name plus _WEB, and auth state is resent because a paired player may
        // now count as a moderator.
        if (link != null) {
            sessionLinks.put(ctx, link);
            JsonObject res = new JsonObject();
            res.addProperty("type", "link_result");
            res.addProperty("success", true);
            res.addProperty("token", link.token());
            res.addProperty("playerName", link.playerName());
            res.addProperty("clientIdentity", link.playerName() + "_WEB");
            res.addProperty("identityType", "PAIRED");
            ctx.send(res.toString());
            sendAuthState(ctx);
            serverManager.broadcastOnlinePlayers();
        } else {
            long newLockout = plugin.getPlayerLinkManager().getPairingLockoutRemainingMs(clientIp);
            if (newLockout > 0) {
                ctx.send(String.format(
                        "{\"type\":\"link_result\",\"success\":false,\"code\":\"LOCKED_OUT\",\"message\":\"Too many failed pairing attempts. Pairing locked for %s.\"}",
                        WebServerManager.formatDuration(newLockout)));
            } else {
                int remaining = plugin.getPlayerLinkManager().getRemainingPairingAttempts(clientIp);
                ctx.send(String.format(
                        "{\"type\":\"link_result\",\"success\":false,\"message\":\"Invalid or expired pairing code. %d attempt(s) remaining.\"}",
                        remaining));
            }
        }
    }

    /**
     * Restores a pairing from a previously issued token. It does no lockout check and no attempt
     * counting. The success reply leaves out the token, since the client already holds it, but is
     * otherwise the same as a fresh pairing.
     */
    public void handleLinkResume(WsContext ctx, JsonObject json) {
        String token = json.has("token") ? json.get("token").getAsString() : null;
        if (plugin == null || plugin.getPlayerLinkManager() == null) {
            ctx.send("{\"type\":\"link_result\",\"success\":false,\"message\":\"Account linking is unavailable.\"}");
            return;
        }
        PlayerLinkManager.PlayerLink link = plugin.getPlayerLinkManager().validateToken(token);
        if (link != null) {
            sessionLinks.put(ctx, link);
            JsonObject res = new JsonObject();
            res.addProperty("type", "link_result");
            res.addProperty("success", true);
            res.addProperty("playerName", link.playerName());
            res.addProperty("clientIdentity", link.playerName() + "_WEB");
            res.addProperty("identityType", "PAIRED");
            ctx.send(res.toString());
            sendAuthState(ctx);
            serverManager.broadcastOnlinePlayers();
        } else {
            ctx.send("{\"type\":\"link_result\",\"success\":false,\"message\":\"Session link is invalid or expired.\"}");
        }
    }

    public void handleLinkUnlink(WsContext ctx) {
        // Drops the connection's link and asks the link manager to revoke its token. It then
        // reports the fallback identity: the IP-recognized player if the IP maps to one, else the
        // guest's effective name, else Guest_WEB. The reply says success even when no link
        // existed.
        PlayerLinkManager.PlayerLink link = sessionLinks.remove(ctx);
        if (link != null && plugin != null && plugin.getPlayerLinkManager() != null) {
            plugin.getPlayerLinkManager().revokeToken(link.token());
        }

        String clientIp = serverManager.extractClientIp(ctx);
        String knownPlayer = plugin != null ? plugin.getPlayerNameByIp(clientIp) : null;
        String identityType = knownPlayer != null ? "IP" : "GUEST";
        GuestManager.GuestProfile guest = sessionGuests.get(ctx);
        String clientIdentity = knownPlayer != null ? knownPlayer + "_WEB" : (guest != null ? guest.getEffectiveName() : "Guest_WEB");

        JsonObject res = new JsonObject();
        res.addProperty("type", "link_result");
        res.addProperty("success", true);
        res.addProperty("unlinked", true);
        res.addProperty("identityType", identityType);
        res.addProperty("clientIdentity", clientIdentity);
        if (knownPlayer != null) {
            res.addProperty("playerName", knownPlayer);
        }
        ctx.send(res.toString());
        sendAuthState(ctx);
        serverManager.broadcastOnlinePlayers();
    }

    /**
     * Unlinks every connection paired to the given player UUID and tells each still-open client
     * its fallback identity, using the same reply shape as handleLinkUnlink. No token is revoked
     * here. Removing from a ConcurrentHashMap while iterating its entrySet does not throw. The
     * online list is rebroadcast once at the end, and only if at least one session changed.
     */
    public void revokeActiveSessionsForPlayer(UUID playerUuid) {
        if (playerUuid == null) return;
        boolean changed = false;

        for (Map.Entry<WsContext, PlayerLinkManager.PlayerLink> entry : sessionLinks.entrySet()) {
            WsContext ctx = entry.getKey();
            PlayerLinkManager.PlayerLink link = entry.getValue();
            if (link != null && playerUuid.equals(link.playerUuid())) {
                sessionLinks.remove(ctx);
                changed = true;

                if (ctx.session.isOpen()) {
                    String clientIp = serverManager.extractClientIp(ctx);
                    String knownPlayer = plugin != null ? plugin.getPlayerNameByIp(clientIp) : null;
                    String identityType = knownPlayer != null ? "IP" : "GUEST";
                    GuestManager.GuestProfile guest = sessionGuests.get(ctx);
                    String clientIdentity = knownPlayer != null
                            ? knownPlayer + "_WEB"
                            : (guest != null ? guest.getEffectiveName() : "Guest_WEB");

                    JsonObject res = new JsonObject();
                    res.addProperty("type", "link_result");
                    res.addProperty("success", true);
                    res.addProperty("unlinked", true);
                    res.addProperty("identityType", identityType);
                    res.addProperty("clientIdentity", clientIdentity);
                    if (knownPlayer != null) {
                        res.addProperty("playerName", knownPlayer);
                    }
                    try {
                        ctx.send(res.toString());
                        sendAuthState(ctx);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        if (changed) {
            serverManager.broadcastOnlinePlayers();
        }
    }

    /**
     * Outcome of validateChatPreconditions, listed in the order the checks run. NONE means the
     * message may go on to chat control and anti-spam.
     */
    public enum ChatValidationError {
        NONE,
        AUTH_REQUIRED,
        EMPTY_MESSAGE,
        TOO_LONG,
        LINK_REQUIRED,
        KNOWN_REQUIRED
    }

    /**
     * Pure check with no side effects. Order matters: authentication beats everything, then
     * emptiness, then length, then access mode, so an unauthenticated 300-character message
     * reports AUTH_REQUIRED rather than TOO_LONG. LINKED_ONLY needs a paired link, KNOWN accepts
     * either a link or IP recognition, and any other mode adds no identity rule.
     */
    public static ChatValidationError validateChatPreconditions(boolean requirePassword,
                                                                boolean isAuthenticated,
                                                                String message,
                                                                SimpleWebChat.AccessMode accessMode,
                                                                boolean isLinked,
                                                                boolean isKnownPlayer) {
        if (requirePassword && !isAuthenticated) return ChatValidationError.AUTH_REQUIRED;
        if (message == null || message.isBlank()) return ChatValidationError.EMPTY_MESSAGE;
        // Length is counted in Java chars: 256 passes and 257 fails. The 512-character frame cap
        // in handleMessage also bounds the JSON wrapper around the text.
        if (message.length() > 256) return ChatValidationError.TOO_LONG;
        if (accessMode == SimpleWebChat.AccessMode.LINKED_ONLY && !isLinked) return ChatValidationError.LINK_REQUIRED;
        if (accessMode == SimpleWebChat.AccessMode.KNOWN && !isLinked && !isKnownPlayer) {
            return ChatValidationError.KNOWN_REQUIRED;
        }
        return ChatValidationError.NONE;
    }

    /**
     * Runs a chat message through four gates in order: preconditions, the chat control manager
     * that moderators drive through lockdown and slowmode, anti-spam, and then delivery.
     * recordWebChat is only called once all gates pass, so rejected attempts are never recorded
     * with the chat control manager.
     */
    public void handleChat(WsContext ctx, JsonObject json, String clientIp) {
        boolean requirePw = plugin != null && plugin.isRequirePassword();
        boolean isAuth = authenticatedSessions.contains(ctx);
        String message = json.has("message") ? json.get("message").getAsString() : null;
        PlayerLinkManager.PlayerLink linkedLink = sessionLinks.get(ctx);
        String knownPlayer = plugin != null ? plugin.getPlayerNameByIp(clientIp) : null;
        // Without a plugin, the access mode defaults to ANYONE and only the auth and text checks
        // can fail.
        SimpleWebChat.AccessMode accessMode = plugin != null ? plugin.getAccessMode() : SimpleWebChat.AccessMode.ANYONE;

        ChatValidationError error = validateChatPreconditions(requirePw, isAuth, message, accessMode, linkedLink != null, knownPlayer != null);
        switch (error) {
            case AUTH_REQUIRED -> {
                ctx.send("{\"type\":\"error\",\"code\":\"AUTH_REQUIRED\",\"message\":\"Authentication required.\"}");
                return;
            }
            // Blank messages are dropped silently, without an error frame.
            case EMPTY_MESSAGE -> { return; }
            case TOO_LONG -> {
                ctx.send("{\"type\":\"error\",\"code\":\"TOO_LONG\",\"message\":\"Message exceeds 256 characters.\"}");
                return;
            }
            case LINK_REQUIRED -> {
                ctx.send("{\"type\":\"error\",\"code\":\"LINK_REQUIRED\",\"message\":\"Account link required to chat. Run /webchat link in Minecraft to pair.\"}");
                return;
            }
            case KNOWN_REQUIRED -> {
                ctx.send("{\"type\":\"error\",\"code\":\"KNOWN_REQUIRED\",\"message\":\"Only recognized Minecraft players can chat. Run /webchat link in Minecraft to pair.\"}");
                return;
            }
            case NONE -> {
            }
        }

        boolean isMod = isSessionModerator(ctx);
        // A guest here means neither paired nor IP-recognized. That flag and the moderator flag
        // are both passed to the chat control check.
        boolean isGuest = (linkedLink == null && knownPlayer == null);

        // Global and IP Chat Control Preemptive Checks
        if (plugin != null && plugin.getChatControlManager() != null) {
            ChatControlManager.ChatCheckResult controlCheck = plugin.getChatControlManager().checkWebChat(isMod, isGuest, clientIp);
            if (!controlCheck.allowed()) {
                JsonObject err = new JsonObject();
                err.addProperty("type", "error");
                err.addProperty("code", controlCheck.errorCode());
                err.addProperty("message", controlCheck.message());
                if (controlCheck.retryAfterSeconds() > 0) {
                    err.addProperty("retryAfterSeconds", controlCheck.retryAfterSeconds());
                }
                ctx.send(err.toString());
                return;
            }
        }

        // Anti-spam check; persists the mute record when a new offense must be stored
        String effectivePlayer = linkedLink != null ? linkedLink.playerName() : knownPlayer;
        // Spam is tracked per IP together with the effective player name, which is the paired
        // name, else the IP-recognized name, else null for guests.
        AntiSpamManager.SpamCheckResult spamResult = antiSpamManager.checkMessageAllowed(clientIp, effectivePlayer);
        if (!spamResult.isAllowed()) {
            JsonObject err = new JsonObject();
            err.addProperty("type", "error");
            err.addProperty("code", spamResult.errorCode());
            err.addProperty("message", spamResult.errorMessage());
            if (spamResult.retryAfterSeconds() > 0) {
                err.addProperty("retryAfterSeconds", spamResult.retryAfterSeconds());
            }
            ctx.send(err.toString());

            // When the check produced a new offense, the mute is persisted through the plugin. The
            // epoch-millisecond mute end is converted to an Instant; the last-offense time is
            // passed as is.
            if (spamResult.hasOffenseToPersist() && plugin != null) {
                plugin.persistMuteRecord(clientIp, spamResult.offensesToPersist(),
                        Instant.ofEpochMilli(spamResult.muteUntilMsToPersist()),
                        spamResult.lastOffenseMsToPersist());
            }
            return;
        }

        if (plugin != null && plugin.getChatControlManager() != null) {
            plugin.getChatControlManager().recordWebChat(clientIp);
        }

        GuestManager.GuestProfile guest = sessionGuests.get(ctx);
        // Sender name: paired or recognized players appear as name_WEB, guests by their effective
        // name, and Guest_WEB when no guest profile exists yet.
        final String senderName = effectivePlayer != null ? effectivePlayer + "_WEB" : (guest != null ? guest.getEffectiveName() : "Guest_WEB");

        if (plugin != null) {
            // Parsing and the in-game broadcast run inside a runTask on the main server thread,
            // because this handler runs on the web socket thread. The web broadcast happens in the
            // same task, so both audiences see the message in the same order.
            Bukkit.getScheduler().runTask(plugin, () -> {
                String sanitizedMessage = WebServerManager.sanitizeFormatting(message);
                Component parsedComponent;
                // With formatting allowed, any section signs left after sanitizing become
                // ampersands and are parsed as legacy ampersand codes. Otherwise the text is shown
                // literally.
                if (serverManager.isAllowFormatting()) {
                    String formattedMessage = sanitizedMessage.replace('\u00A7', '&');
                    parsedComponent = LegacyComponentSerializer.legacyAmpersand().deserialize(formattedMessage);
                } else {
                    parsedComponent = Component.text(sanitizedMessage);
                }

                Component fullMessage = Component.text("<" + senderName + "> ").append(parsedComponent);
                Bukkit.getServer().broadcast(fullMessage);
                // Web clients receive the sanitized plain string, not the parsed component.
                serverManager.broadcastChat(senderName, sanitizedMessage);
            });
        } else {
            // Without a plugin there is no scheduler or game server, so only the web broadcast
            // happens.
            String sanitizedMessage = WebServerManager.sanitizeFormatting(message);
            serverManager.broadcastChat(senderName, sanitizedMessage);
        }
    }

    public void handleWhisper(WsContext ctx, JsonObject json) {
        // Whispers need authentication only when a password is required, and refusals use the
        // whisper_error frame type rather than error.
        if (plugin != null && plugin.isRequirePassword() && !authenticatedSessions.contains(ctx)) {
            JsonObject err = new JsonObject();
            err.addProperty("type", "whisper_error");
            err.addProperty("message", "Authentication required.");
            ctx.send(err.toString());
            return;
        }
        String target = json.has("target") ? json.get("target").getAsString() : null;
        String message = json.has("message") ? json.get("message").getAsString() : null;

        if (plugin != null && plugin.getWhisperManager() != null) {
            WhisperManager.WhisperResult result;
            // A non-blank target starts a new whisper through sendFromWeb. A missing or blank
            // target goes to sendReplyFromWeb. This method only sends a frame on failure; on
            // success nothing is sent from here.
            if (target != null && !target.isBlank()) {
                result = plugin.getWhisperManager().sendFromWeb(ctx, target, message);
            } else {
                result = plugin.getWhisperManager().sendReplyFromWeb(ctx, message);
            }

            if (!result.success()) {
                JsonObject err = new JsonObject();
                err.addProperty("type", "whisper_error");
                err.addProperty("message", result.errorMessage());
                ctx.send(err.toString());
            }
        } else {
            JsonObject err = new JsonObject();
            err.addProperty("type", "whisper_error");
            err.addProperty("message", "Whisper manager is not available.");
            ctx.send(err.toString());
        }
    }

    /**
     * Clients that pass guestId in the query string get their initial info immediately. Others get
     * 30 server ticks, about 1.5 seconds at the normal 20 ticks per second, to send a hello frame
     * with their guestId. After that the delayed async task sends the info with a null guestId.
     */
    public void handleConnect(WsContext ctx) {
        if (plugin == null) return;
        String legacyGuestId = ctx.queryParam("guestId");
        if (legacyGuestId != null && !legacyGuestId.isBlank()) {
            sendInitialInfo(ctx, legacyGuestId);
            return;
        }
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            try {
                // Skipping already-initialized sessions lets an earlier hello win. sendInitialInfo
                // repeats the check with an atomic add, so a race between the two still yields one
                // burst.
                if (ctx.session != null && ctx.session.isOpen() && !initializedSessions.contains(ctx)) {
                    sendInitialInfo(ctx, null);
                }
            } catch (Exception ignored) {
            }
        }, 30L);
    }

    /**
     * Accepts an optional guestId, ignoring missing, JSON-null or blank values and trimming the
     * rest. A hello after initialization does nothing, because sendInitialInfo runs once per
     * connection.
     */
    public void handleHello(WsContext ctx, JsonObject json) {
        String guestId = null;
        if (json != null && json.has("guestId") && !json.get("guestId").isJsonNull()) {
            String raw = json.get("guestId").getAsString();
            if (raw != null && !raw.isBlank()) {
                guestId = raw.trim();
            }
        }
        sendInitialInfo(ctx, guestId);
    }

    public void sendInitialInfo(WsContext ctx) {
        // Convenience form that takes the guestId from the connection's query string.
        sendInitialInfo(ctx, ctx.queryParam("guestId"));
    }

    public void sendInitialInfo(WsContext ctx, String guestIdParam) {
        if (plugin == null) return;
        // Set.add returns false when the context is already present, so only the first of any
        // concurrent callers continues past this line.
        if (!initializedSessions.add(ctx)) return;

        // Config values are captured before scheduling, so the frames reflect the settings at the
        // moment of connection.
        final boolean requiresPw = plugin.isRequirePassword();
        final int cooldownSeconds = plugin.getCooldownSeconds();
        final int queueMaxSize = plugin.getQueueMaxSize();
        final String clientIp = serverManager.extractClientIp(ctx);

        if (plugin.getGuestManager() != null) {
            // The guest is assigned synchronously on the calling thread. Later frames such as
            // rename or chat therefore already find a profile, even before the scheduled sends
            // run.
            GuestManager.GuestProfile guest = plugin.getGuestManager().getOrCreateGuest(guestIdParam, clientIp);
            sessionGuests.put(ctx, guest);
        }

        // The player list and IP lookup are read on the main thread, then the sends move to an
        // async task so socket writes stay off the main thread. Frame order is serverinfo, chat
        // history, player list, auth state, then room state when a chat control manager exists.
        Bukkit.getScheduler().runTask(plugin, () -> {
            final String playersJson = serverManager.buildPlayersJson();
            final String knownPlayer = plugin.getPlayerNameByIp(clientIp);

            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                // The socket may have closed while the two tasks waited in the queue.
                if (!ctx.session.isOpen()) return;
                try {
                    String serverName = plugin.getServerName();
                    JsonObject serverInfo = new JsonObject();
                    serverInfo.addProperty("type", "serverinfo");
                    serverInfo.addProperty("name", serverName);
                    serverInfo.addProperty("requiresPassword", requiresPw);
                    serverInfo.addProperty("cooldownSeconds", cooldownSeconds);
                    serverInfo.addProperty("queueMaxSize", queueMaxSize);
                    serverInfo.addProperty("accessMode", plugin.getAccessMode().name());
                    serverInfo.addProperty("allowFormatting", serverManager.isAllowFormatting());
                    serverInfo.addProperty("whispersEnabled", plugin.isWhispersEnabled());
                    serverInfo.addProperty("whisperCooldownSeconds", plugin.getWhisperCooldownSeconds());

                    PlayerLinkManager.PlayerLink link = sessionLinks.get(ctx);
                    boolean isPaired = link != null;
                    GuestManager.GuestProfile guest = sessionGuests.get(ctx);
                    String effectivePlayer = isPaired ? link.playerName() : knownPlayer;
                    // Same priority as everywhere else in this class: PAIRED beats IP, which beats
                    // GUEST. The link is read here, late, so a pairing made before this task runs
                    // is reflected.
                    String identityType = isPaired ? "PAIRED" : (knownPlayer != null ? "IP" : "GUEST");
                    String clientIdentity = effectivePlayer != null ? effectivePlayer + "_WEB" : (guest != null ? guest.getEffectiveName() : "Guest_WEB");

                    serverInfo.addProperty("identityType", identityType);
                    serverInfo.addProperty("clientIdentity", clientIdentity);
                    if (effectivePlayer != null) {
                        serverInfo.addProperty("playerName", effectivePlayer);
                    }
                    if (isPaired) {
                        serverInfo.addProperty("linkedPlayer", link.playerName());
                    }
                    // Guest fields are sent whenever a profile exists, even for paired or
                    // recognized players, because every connection gets a guest when the guest
                    // manager is available.
                    if (guest != null) {
                        serverInfo.addProperty("guestId", guest.getGuestId().toString());
                        serverInfo.addProperty("guestSlot", guest.getSlot());
                        serverInfo.addProperty("isNameLocked", guest.isNameLocked());
                        serverInfo.addProperty("allowCustomNames", plugin.isAllowGuestCustomNames());
                    }
                    ctx.send(serverInfo.toString());
                    ctx.send(chatHistoryBuffer.toJson());
                    ctx.send(playersJson);
                    sendAuthState(ctx);

                    if (plugin != null && plugin.getChatControlManager() != null) {
                        ctx.send(plugin.getChatControlManager().getRoomStateJson().toString());
                    }

                    // When a password is required, the online broadcast waits for handleAuth
                    // instead, since unauthenticated sessions are hidden from the user list
                    // anyway.
                    if (!requiresPw) {
                        serverManager.broadcastOnlinePlayers();
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to send initial info to client: " + e.getMessage());
                }
            });
        });
    }

    /**
     * Only guests may rename. Paired and IP-recognized players are refused, as is any client whose
     * IP is currently muted. A connection without a guest gets one created on the spot. This path
     * passes false to requestRename, while the moderator rename in handleModAction passes true.
     */
    public void handleRename(WsContext ctx, JsonObject json, String clientIp) {
        if (plugin != null && plugin.isRequirePassword() && !authenticatedSessions.contains(ctx)) {
            ctx.send("{\"type\":\"rename_result\",\"success\":false,\"message\":\"Authentication required.\"}");
            return;
        }
        PlayerLinkManager.PlayerLink linkedLink = sessionLinks.get(ctx);
        if (linkedLink != null) {
            ctx.send("{\"type\":\"rename_result\",\"success\":false,\"message\":\"Paired accounts use their Minecraft name.\"}");
            return;
        }
        String knownPlayer = plugin != null ? plugin.getPlayerNameByIp(clientIp) : null;
        if (knownPlayer != null) {
            ctx.send("{\"type\":\"rename_result\",\"success\":false,\"message\":\"IP-recognized players use their Minecraft name.\"}");
            return;
        }

        // Intercept mute checks
        if (antiSpamManager != null && antiSpamManager.isIpMuted(clientIp)) {
            JsonObject err = new JsonObject();
            err.addProperty("type", "rename_result");
            err.addProperty("success", false);
            err.addProperty("message", "You cannot change your name while muted.");
            ctx.send(err.toString());
            return;
        }

        String newName = json.has("name") ? json.get("name").getAsString() : null;
        GuestManager.GuestProfile guest = sessionGuests.get(ctx);
        if (guest == null && plugin != null && plugin.getGuestManager() != null) {
            guest = plugin.getGuestManager().getOrCreateGuest(null, clientIp);
            sessionGuests.put(ctx, guest);
        }
        if (guest != null && plugin != null && plugin.getGuestManager() != null) {
            // The reply carries the new effective name on success, or the guest manager's error
            // message otherwise. The online list is only rebroadcast when the rename succeeded.
            GuestManager.RenameResult result = plugin.getGuestManager().requestRename(guest, newName, false);
            JsonObject res = new JsonObject();
            res.addProperty("type", "rename_result");
            res.addProperty("success", result.success());
            if (result.success()) {
                res.addProperty("clientIdentity", result.newEffectiveName());
            } else {
                res.addProperty("message", result.errorMessage());
            }
            ctx.send(res.toString());
            if (result.success()) {
                serverManager.broadcastOnlinePlayers();
            }
        } else {
            ctx.send("{\"type\":\"rename_result\",\"success\":false,\"message\":\"Guest management is unavailable.\"}");
        }
    }

    /**
     * Pushes the new effective name to every open connection that holds a profile with the same
     * guestId, for example the same guest in several tabs. The online list is then refreshed.
     * Matching is by guestId rather than object identity.
     */
    public void notifyGuestRenamed(GuestManager.GuestProfile guest) {
        if (guest == null) return;
        JsonObject res = new JsonObject();
        res.addProperty("type", "rename_result");
        res.addProperty("success", true);
        res.addProperty("clientIdentity", guest.getEffectiveName());
        String payload = res.toString();

        for (Map.Entry<WsContext, GuestManager.GuestProfile> entry : sessionGuests.entrySet()) {
            if (entry.getValue().getGuestId().equals(guest.getGuestId())) {
                try {
                    if (entry.getKey().session.isOpen()) {
                        entry.getKey().send(payload);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        serverManager.broadcastOnlinePlayers();
    }

    /**
     * Sends the new lock flag to every open connection sharing this guestId. Unlike a rename, no
     * online-list broadcast follows.
     */
    public void notifyGuestLockChanged(GuestManager.GuestProfile guest) {
        if (guest == null) return;
        JsonObject res = new JsonObject();
        res.addProperty("type", "lock_update");
        res.addProperty("isNameLocked", guest.isNameLocked());
        String payload = res.toString();

        for (Map.Entry<WsContext, GuestManager.GuestProfile> entry : sessionGuests.entrySet()) {
            if (entry.getValue().getGuestId().equals(guest.getGuestId())) {
                try {
                    if (entry.getKey().session.isOpen()) {
                        entry.getKey().send(payload);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Moderator-only. Removes the message from the history buffer that sendInitialInfo sends to
     * new clients, then broadcasts delete_message to every web client, carrying the id under both
     * messageId and id. In-game chat is not touched. The result of the removal is not checked, and
     * success is always reported once an id is present.
     */
    public void handleRedactMessage(WsContext ctx, JsonObject json) {
        if (!isSessionModerator(ctx)) {
            ctx.send("{\"type\":\"mod_result\",\"success\":false,\"message\":\"Permission denied: Moderator privileges required.\"}");
            return;
        }
        if (!json.has("messageId")) {
            ctx.send("{\"type\":\"mod_result\",\"success\":false,\"message\":\"Missing messageId parameter.\"}");
            return;
        }
        String messageId = json.get("messageId").getAsString();

        // Remove from history buffer
        chatHistoryBuffer.removeMessageById(messageId);

        // Broadcast removal order to all web clients
        JsonObject del = new JsonObject();
        del.addProperty("type", "delete_message");
        del.addProperty("messageId", messageId);
        del.addProperty("id", messageId);
        serverManager.broadcast(del.toString());

        JsonObject res = new JsonObject();
        res.addProperty("type", "mod_result");
        res.addProperty("success", true);
        res.addProperty("action", "redact");
        res.addProperty("messageId", messageId);
        ctx.send(res.toString());
    }

    /**
     * Moderator-only snapshot of active player and IP mutes. Remaining time uses one now value for
     * every row and is clamped at zero. For example, a mute ending 90,000 ms after now reports
     * 90000, and one already past reports 0.
     */
    public void handleGetMutes(WsContext ctx) {
        if (!isSessionModerator(ctx)) {
            ctx.send("{\"type\":\"mod_result\",\"success\":false,\"message\":\"Permission denied: Moderator privileges required.\"}");
            return;
        }
        JsonObject res = new JsonObject();
        res.addProperty("type", "mutes_list");

        JsonArray playerMutes = new JsonArray();
        JsonArray ipMutes = new JsonArray();
        long now = System.currentTimeMillis();

        if (plugin != null) {
            for (SimpleWebChat.PlayerMuteInfo p : plugin.getActivePlayerMutes().values()) {
                JsonObject m = new JsonObject();
                m.addProperty("name", p.name());
                m.addProperty("remainingMs", Math.max(0, p.muteUntilMs() - now));
                m.addProperty("offenses", p.offenses());
                playerMutes.add(m);
            }
        }
        if (serverManager != null) {
            for (WebServerManager.MutedIpInfo ip : serverManager.getActiveMutedIps().values()) {
                JsonObject m = new JsonObject();
                m.addProperty("ip", ip.ip());
                m.addProperty("remainingMs", Math.max(0, ip.muteUntilMs() - now));
                m.addProperty("offenses", ip.offenses());
                if (ip.linkedPlayer() != null) {
                    m.addProperty("linkedPlayer", ip.linkedPlayer());
                }
                ipMutes.add(m);
            }
        }

        res.add("playerMutes", playerMutes);
        res.add("ipMutes", ipMutes);
        ctx.send(res.toString());
    }

    /**
     * Moderator-only dispatcher. lockdown and slowmode are room-wide and handled before the target
     * check; every other action needs a non-blank target. duration defaults to the string 5m when
     * absent, and the action name is matched ignoring case.
     */
    public void handleModAction(WsContext ctx, JsonObject json) {
        if (!isSessionModerator(ctx)) {
            ctx.send("{\"type\":\"mod_result\",\"success\":false,\"message\":\"Permission denied: Moderator privileges required.\"}");
            return;
        }
        String action = json.has("action") ? json.get("action").getAsString() : null;
        String target = json.has("target") ? json.get("target").getAsString() : null;
        String durationStr = json.has("duration") ? json.get("duration").getAsString() : "5m";
        String reason = json.has("reason") ? json.get("reason").getAsString() : null;

        if (action == null) {
            ctx.send("{\"type\":\"mod_result\",\"success\":false,\"message\":\"Action must be specified.\"}");
            return;
        }

        if ("lockdown".equalsIgnoreCase(action)) {
            // The level comes from the level field, else from target, else GUESTS. The duration is
            // parsed with 0 as the fallback value.
            String levelStr = json.has("level") ? json.get("level").getAsString() : (target != null ? target : "GUESTS");
            ChatControlManager.LockdownLevel level = ChatControlManager.LockdownLevel.fromString(levelStr);
            long durationMs = SimpleWebChat.parseDurationMs(durationStr, 0L);

            PlayerLinkManager.PlayerLink modLink = sessionLinks.get(ctx);
            // The lockdown is attributed to the paired player's name, or to Moderator for sessions
            // that are moderators only through the testing set.
            String modName = modLink != null ? modLink.playerName() : "Moderator";
            if (plugin != null && plugin.getChatControlManager() != null) {
                plugin.getChatControlManager().setLockdown(level, durationMs, modName, reason);
            }
            ctx.send("{\"type\":\"mod_result\",\"success\":true,\"action\":\"lockdown\",\"level\":\"" + level.name() + "\"}");
            return;
        }
        if ("slowmode".equalsIgnoreCase(action)) {
            int seconds = json.has("seconds") ? json.get("seconds").getAsInt() : 0;
            // When seconds is missing or zero, the target is tried as a number with every s
            // removed, so '10s' gives 10. An unparsable target leaves 0, which is still sent to
            // setSlowmode.
            if (seconds == 0 && target != null) {
                try {
                    seconds = Integer.parseInt(target.replace("s", "").trim());
                } catch (NumberFormatException ignored) {
                }
            }
            long durationMs = SimpleWebChat.parseDurationMs(durationStr, 0L);
            if (plugin != null && plugin.getChatControlManager() != null) {
                plugin.getChatControlManager().setSlowmode(seconds, durationMs);
            }
            ctx.send("{\"type\":\"mod_result\",\"success\":true,\"action\":\"slowmode\",\"seconds\":" + seconds + "}");
            return;
        }

        if (target == null || target.isBlank()) {
            ctx.send("{\"type\":\"mod_result\",\"success\":false,\"message\":\"Target must be specified.\"}");
            return;
        }

        String cleanTarget = target.trim();
        // rawTargetName strips a trailing _web in any letter case, so 'Alex_WEB' becomes 'Alex'. A
        // target of exactly four characters such as '_web' is kept as is because of the length
        // guard.
        String rawTargetName = cleanTarget.toLowerCase(Locale.ROOT).endsWith("_web") && cleanTarget.length() > 4
                ? cleanTarget.substring(0, cleanTarget.length() - 4)
                : cleanTarget;

        switch (action.toLowerCase(Locale.ROOT)) {
            case "mute" -> {
                // Mute duration falls back to five minutes, 300,000 ms, when parsing fails or
                // yields a non-positive value.
                long durationMs = SimpleWebChat.parseDurationMs(durationStr, 5 * 60 * 1000L);
                if (durationMs <= 0) durationMs = 5 * 60 * 1000L;

                // Targets route three ways. An IP is muted directly. A name ending in uppercase
                // _WEB is looked up as a guest and that guest's last IP is muted; if there is no
                // such guest or IP, the name minus _WEB is muted as a player. Anything else is
                // muted as a player name. The offense count passed is always 1.
                boolean isIp = WebChatCommand.isIpAddress(cleanTarget);
                if (isIp) {
                    if (serverManager != null) {
                        serverManager.muteIp(cleanTarget, durationMs, 1);
                    }
                } else if (cleanTarget.endsWith("_WEB")) {
                    GuestManager.GuestProfile guest = plugin != null && plugin.getGuestManager() != null ? plugin.getGuestManager().getGuestByName(cleanTarget) : null;
                    if (guest != null && guest.getLastIp() != null && serverManager != null) {
                        serverManager.muteIp(guest.getLastIp(), durationMs, 1);
                    } else if (plugin != null) {
                        String rawName = cleanTarget.substring(0, cleanTarget.length() - 4);
                        plugin.mutePlayer(rawName, durationMs, 1);
                    }
                } else {
                    if (plugin != null) {
                        plugin.mutePlayer(cleanTarget, durationMs, 1);
                    }
                }
                // The announcement uses the target as typed and appends the reason in parentheses
                // only when it is non-blank.
                serverManager.broadcastServerEvent("mod", cleanTarget + " was muted for " + WebServerManager.formatDuration(durationMs) + (reason != null && !reason.isBlank() ? " (" + reason + ")" : ""));
                ctx.send("{\"type\":\"mod_result\",\"success\":true,\"action\":\"mute\",\"target\":\"" + cleanTarget + "\"}");
            }
            case "unmute" -> {
                boolean isIp = WebChatCommand.isIpAddress(cleanTarget);
                if (isIp) {
                    if (serverManager != null) {
                        serverManager.unmuteIp(cleanTarget);
                    }
                } else if (cleanTarget.endsWith("_WEB")) {
                    GuestManager.GuestProfile guest = plugin != null && plugin.getGuestManager() != null ? plugin.getGuestManager().getGuestByName(cleanTarget) : null;
                    if (guest != null && guest.getLastIp() != null && serverManager != null) {
                        serverManager.unmuteIp(guest.getLastIp());
                    }
                    if (plugin != null) {
                        String rawName = cleanTarget.substring(0, cleanTarget.length() - 4);
                        plugin.unmutePlayer(rawName);
                    }
                } else {
                    if (plugin != null) {
                        plugin.unmutePlayer(cleanTarget);
                    }
                }
                serverManager.broadcastServerEvent("mod", cleanTarget + " was unmuted.");
                ctx.send("{\"type\":\"mod_result\",\"success\":true,\"action\":\"unmute\",\"target\":\"" + cleanTarget + "\"}");
            }
            case "kick" -> {
                // The in-game kick runs on the main thread and tries the exact target first, then
                // the name without _web. The web-side disconnect and announcement run immediately
                // with the full target string.
                String kickReason = reason != null && !reason.isBlank() ? reason : "Kicked by moderator";
                if (plugin != null) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Player p = Bukkit.getPlayerExact(cleanTarget);
                        if (p == null) p = Bukkit.getPlayerExact(rawTargetName);
                        if (p != null) {
                            p.kick(Component.text(kickReason, NamedTextColor.RED));
                        }
                    });
                }
                serverManager.disconnectWebSession(cleanTarget, kickReason);
                serverManager.broadcastServerEvent("mod", cleanTarget + " was kicked: " + kickReason);
                ctx.send("{\"type\":\"mod_result\",\"success\":true,\"action\":\"kick\",\"target\":\"" + cleanTarget + "\"}");
            }
            case "ban" -> {
                String banReason = reason != null && !reason.isBlank() ? reason : "Banned by moderator";
                // IP targets get an IP ban. Names get a name ban on rawTargetName, so 'Alex_WEB'
                // bans Alex, and an online player with that name is kicked. The expiry argument is
                // null, which Bukkit's BanList treats as a permanent ban. Both ban kinds are added
                // on the main thread.
                boolean isIp = WebChatCommand.isIpAddress(cleanTarget);
                if (plugin != null) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (isIp) {
                            Bukkit.getBanList(BanList.Type.IP).addBan(cleanTarget, banReason, null, "WebModerator");
                        } else {
                            Bukkit.getBanList(BanList.Type.NAME).addBan(rawTargetName, banReason, null, "WebModerator");
                            Player p = Bukkit.getPlayerExact(rawTargetName);
                            if (p != null) {
                                p.kick(Component.text("Banned: " + banReason, NamedTextColor.RED));
                            }
                        }
                    });
                }
                serverManager.disconnectWebSession(cleanTarget, banReason);
                serverManager.broadcastServerEvent("mod", cleanTarget + " was banned: " + banReason);
                ctx.send("{\"type\":\"mod_result\",\"success\":true,\"action\":\"ban\",\"target\":\"" + cleanTarget + "\"}");
            }
            case "warn" -> {
                String warnMsg = reason != null && !reason.isBlank() ? reason : "Please follow the chat rules.";
                if (plugin != null) {
                    // The in-game warning goes, on the main thread as kick and ban do, to a player
                    // with the exact target name, or else to one with the stripped name.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Player p = Bukkit.getPlayerExact(cleanTarget);
                        if (p == null) p = Bukkit.getPlayerExact(rawTargetName);
                        if (p != null) {
                            p.sendMessage(Component.text("[Staff Warning] " + warnMsg, NamedTextColor.GOLD, TextDecoration.BOLD));
                        }
                    });
                }

                // Deliver warning to web clients if targeted
                JsonObject alert = new JsonObject();
                alert.addProperty("type", "system_alert");
                alert.addProperty("level", "warning");
                alert.addProperty("message", "Staff Warning: " + warnMsg);
                String alertJson = alert.toString();

                // An open web session gets the alert when its guest's base or effective name, or
                // its linked player's name with or without _WEB, matches the target ignoring case.
                // Every matching tab receives it, and the moderator gets success even when nothing
                // matched.
                for (WsContext session : serverManager.getWebSessions()) {
                    if (!session.session.isOpen()) continue;
                    GuestManager.GuestProfile g = sessionGuests.get(session);
                    PlayerLinkManager.PlayerLink l = sessionLinks.get(session);
                    boolean match =
                            (g != null && (cleanTarget.equalsIgnoreCase(g.getBaseName()) || cleanTarget.equalsIgnoreCase(g.getEffectiveName()) || rawTargetName.equalsIgnoreCase(g.getBaseName()))) ||
                                    (l != null && (cleanTarget.equalsIgnoreCase(l.playerName()) || cleanTarget.equalsIgnoreCase(l.playerName() + "_WEB") || rawTargetName.equalsIgnoreCase(l.playerName())));
                    if (match) {
                        try {
                            session.send(alertJson);
                        } catch (Exception ignored) {
                        }
                    }
                }
                ctx.send("{\"type\":\"mod_result\",\"success\":true,\"action\":\"warn\",\"target\":\"" + cleanTarget + "\"}");
            }
            case "rename" -> {
                String newName = json.has("newName") ? json.get("newName").getAsString() : null;
                if (newName != null && !newName.isBlank() && plugin != null && plugin.getGuestManager() != null) {
                    // The guest lookup tries the full target as a name, then the stripped name,
                    // then treats the target as an IP. On success every tab of that guest is
                    // notified through notifyGuestRenamed.
                    GuestManager.GuestProfile guest = plugin.getGuestManager().getGuestByName(cleanTarget);
                    if (guest == null) guest = plugin.getGuestManager().getGuestByName(rawTargetName);
                    if (guest == null) guest = plugin.getGuestManager().getGuestByIp(cleanTarget);

                    if (guest == null) {
                        ctx.send("{\"type\":\"mod_result\",\"success\":false,\"message\":\"Guest not found.\"}");
                        return;
                    }
                    GuestManager.RenameResult res = plugin.getGuestManager().requestRename(guest, newName, true);
                    if (res.success()) {
                        notifyGuestRenamed(guest);
                        ctx.send("{\"type\":\"mod_result\",\"success\":true,\"action\":\"rename\",\"newEffectiveName\":\"" + res.newEffectiveName() + "\"}");
                    } else {
                        ctx.send("{\"type\":\"mod_result\",\"success\":false,\"message\":\"" + res.errorMessage() + "\"}");
                    }
                } else {
                    ctx.send("{\"type\":\"mod_result\",\"success\":false,\"message\":\"Missing newName.\"}");
                }
            }
            case "lockname" -> {
                // locked defaults to true, so a lockname frame without the flag locks the guest's
                // name.
                boolean lockState = json.has("locked") ? json.get("locked").getAsBoolean() : true;
                if (plugin != null && plugin.getGuestManager() != null) {
                    GuestManager.GuestProfile guest = plugin.getGuestManager().getGuestByName(cleanTarget);
                    if (guest == null) guest = plugin.getGuestManager().getGuestByName(rawTargetName);
                    if (guest == null) guest = plugin.getGuestManager().getGuestByIp(cleanTarget);

                    if (guest == null) {
                        ctx.send("{\"type\":\"mod_result\",\"success\":false,\"message\":\"Guest not found.\"}");
                        return;
                    }
                    plugin.getGuestManager().setLockName(guest, lockState);
                    notifyGuestLockChanged(guest);
                    ctx.send("{\"type\":\"mod_result\",\"success\":true,\"action\":\"lockname\",\"locked\":" + lockState + "}");
                } else {
                    ctx.send("{\"type\":\"mod_result\",\"success\":false,\"message\":\"Guest management unavailable.\"}");
                }
            }
            default -> {
                // Any other action is echoed back in the error message.
                ctx.send("{\"type\":\"mod_result\",\"success\":false,\"message\":\"Unknown moderation action: " + action + "\"}");
            }
        }
    }
}
