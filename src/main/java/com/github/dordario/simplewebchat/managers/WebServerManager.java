/*
 * Runs the embedded Javalin server that serves static web files, the server icon and a /chat
 * WebSocket, and pushes chat messages, system events and player lists to every open socket. start
 * builds the routes on the calling thread and binds the port on a separate thread; stop tears the
 * server down and empties all per-session state. Each connection passes an origin check before
 * upgrade, then a global cap and a per-IP cap kept in ipSessionCounts, while sessionIps remembers
 * each socket's IP so onClose can release exactly the slot it took. Inbound frames, mute state and
 * history are handled by the three helper objects made in the constructor, and broadcasts go out
 * through the Bukkit scheduler when the plugin is enabled.
 */
package com.github.dordario.simplewebchat.managers;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.javalin.Javalin;
import io.javalin.http.ForbiddenResponse;
import io.javalin.http.staticfiles.Location;
import io.javalin.websocket.WsContext;

import java.io.File;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Facade for the Javalin web presence: HTTP routes, the /chat WebSocket
 * endpoint, session accounting, and outbound broadcasting.
 *
 * <p>Mute/offense state lives in {@link AntiSpamManager}, the in-memory message
 * history in {@link ChatHistoryBuffer}, and inbound WebSocket message handling in
 * {@link WebSocketProtocolHandler}; this class only wires them together.
 */
public class WebServerManager {

    /**
     * Sent on static file responses and, through the before handler, on every routed response; the
     * policy limits connections to the same origin plus ws: and wss:, which the /chat socket
     * needs.
     */
    public static final Map<String, String> SECURITY_HEADERS = Map.of(
            "X-Content-Type-Options", "nosniff",
            "Referrer-Policy", "strict-origin-when-cross-origin",
            "Permissions-Policy", "camera=(), geolocation=(), microphone=()",
            "X-Frame-Options", "DENY",
            "Content-Security-Policy", "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline' https://fonts.googleapis.com; font-src 'self' https://fonts.gstatic.com; img-src 'self' data: https://minotar.net; connect-src 'self' ws: wss:; object-src 'none'; base-uri 'none'; frame-ancestors 'none'"
    );

    /**
     * May be null; every use is guarded and falls back to fixed defaults, so the class also runs
     * with no server around it.
     */
    private final SimpleWebChat plugin;
    private final int port;
    /**
     * Null until start builds it and again after stop; isRunning reports only this.
     */
    private Javalin app;

    private final AntiSpamManager antiSpamManager;
    private final ChatHistoryBuffer chatHistoryBuffer;
    private final WebSocketProtocolHandler protocolHandler;

    /**
     * Concurrent so broadcasts on scheduler threads can iterate while Jetty threads add and remove
     * sockets.
     */
    private final Set<WsContext> webSessions = ConcurrentHashMap.newKeySet();

    /**
     * Live socket count per client IP; an entry is removed when its count reaches zero, so the key
     * set is exactly the IPs holding at least one session.
     */
    private final ConcurrentHashMap<String, AtomicInteger> ipSessionCounts = new ConcurrentHashMap<>();

    /**
     * Records the IP charged at connect time; onClose releases by this stored value rather than
     * resolving the headers again.
     */
    private final ConcurrentHashMap<WsContext, String> sessionIps = new ConcurrentHashMap<>();

    /**
     * Each player-list request bumps this; a scheduled send fires only if no newer request came in
     * meanwhile.
     */
    private final AtomicLong playersDebounceToken = new AtomicLong(0);
    /**
     * In server ticks, so about half a second at the normal 20 ticks per second.
     */
    private static final long PLAYERS_DEBOUNCE_TICKS = 10L;

    /**
     * Set by stop before shutting down, so close callbacks and broadcasts triggered during
     * shutdown do nothing.
     */
    private volatile boolean stopping = false;

    /**
     * Shared by all instances; the increment keeps ids distinct even for messages with the same
     * millisecond timestamp.
     */
    private static final AtomicLong MESSAGE_COUNTER = new AtomicLong(0);

    /**
     * Builds "msg_<timestamp>_<n>"; for example two messages at timestamp 1000 get msg_1000_7 and
     * then msg_1000_8.
     */
    public static String generateMessageId(long timestamp) {
        return "msg_" + timestamp + "_" + MESSAGE_COUNTER.incrementAndGet();
    }

    /**
     * Immutable history entry; the shorter constructors draw a fresh id, and the three-argument
     * one fixes type to "chat" with no event.
     */
    public record ChatMessage(String id, String type, String event, String sender, String message, long timestamp) {
        public ChatMessage(String type, String event, String sender, String message, long timestamp) {
            this(generateMessageId(timestamp), type, event, sender, message, timestamp);
        }

        public ChatMessage(String sender, String message, long timestamp) {
            this(generateMessageId(timestamp), "chat", null, sender, message, timestamp);
        }
    }

    /**
     * Read-only view of one mute entry, as returned by getActiveMutedIps.
     */
    public record MutedIpInfo(String ip, long muteUntilMs, int offenses, String linkedPlayer) {
    }

    /**
     * The method references let the helpers read the decay time and history size each time they
     * need them, so config reloads reach them without rebuilding.
     */
    public WebServerManager(SimpleWebChat plugin, int port) {
        this.plugin = plugin;
        this.port = port;
        this.antiSpamManager = new AntiSpamManager(plugin, this::getOffenseDecayMs);
        this.chatHistoryBuffer = new ChatHistoryBuffer(this::getChatHistorySize);
        this.protocolHandler = new WebSocketProtocolHandler(plugin, this, antiSpamManager, chatHistoryBuffer);
    }

    public void start() {
        // Reset so a manager can be started again after stop.
        stopping = false;
        suppressFrameworkLogging();

        if (plugin != null) {
            // Mute data is loaded before any socket is accepted, so earlier mutes hold from the
            // first message.
            antiSpamManager.loadInitialMuteData(plugin.getInitialMuteData());
        }

        File webDir = (plugin != null) ? new File(plugin.getDataFolder(), "web") : new File("web");
        // Created up front because the static file handler is pointed at this absolute path.
        if (!webDir.exists()) webDir.mkdirs();

        // Javalin and Jetty resolve some classes through the thread context loader; switching to
        // this class's loader lets them find the libraries bundled with the plugin, and the
        // finally block restores the caller's loader.
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(WebServerManager.class.getClassLoader());

            this.app = Javalin.create(config -> {
                config.startup.showJavalinBanner = false;

                config.staticFiles.add(staticFiles -> {
                    staticFiles.directory = webDir.getAbsolutePath();
                    staticFiles.location = Location.EXTERNAL;
                    staticFiles.headers = SECURITY_HEADERS;
                });

                // Adds the same headers to routed responses, which the static file setting does
                // not cover.
                config.routes.before(ctx -> {
                    SECURITY_HEADERS.forEach(ctx::header);
                });

                config.routes.get("/server-icon.png", ctx -> {
                    if (plugin != null && plugin.getDataFolder() != null) {
                        // The icon is read from two directories above the data folder; any read
                        // failure falls through to the 404 below.
                        File iconFile = new File(plugin.getDataFolder().getParentFile().getParentFile(), "server-icon.png");
                        if (iconFile.exists() && iconFile.isFile()) {
                            try {
                                long lastMod = iconFile.lastModified();
                                byte[] bytes = cachedIconBytes;
                                // Re-reads the file only when its modification time changes;
                                // otherwise the cached bytes are sent.
                                if (bytes == null || lastMod != cachedIconLastModified) {
                                    bytes = Files.readAllBytes(iconFile.toPath());
                                    cachedIconBytes = bytes;
                                    cachedIconLastModified = lastMod;
                                }
                                ctx.contentType("image/png").result(bytes);
                                return;
                            } catch (Exception ignored) {}
                        }
                    }
                    ctx.status(404);
                });

                // Runs before the HTTP upgrade, so a rejected origin gets a 403 and never reaches
                // onConnect.
                config.routes.wsBeforeUpgrade("/chat", ctx -> {
                    // X-Forwarded-Host is only considered when proxies are trusted.
                    boolean trustProxies = (plugin != null) && plugin.isTrustProxies();
                    List<String> allowedOrigins = (plugin != null) 
                            ? plugin.getAllowedOrigins() 
                            : Collections.emptyList();

                    String origin = ctx.header("Origin");
                    String host = ctx.header("Host");
                    String forwardedHost = ctx.header("X-Forwarded-Host");

                    if (!isOriginAllowed(origin, host, forwardedHost, trustProxies, allowedOrigins)) {
                        if (plugin != null) {
                            plugin.getLogger().warning("Rejected WebSocket upgrade with untrusted Origin '" + origin + "' for Host '" + host + "'.");
                        }
                        throw new ForbiddenResponse("Untrusted WebSocket origin.");
                    }
                });

                config.routes.ws("/chat", ws -> {
                    ws.onConnect(ctx -> {
                        // The global cap is checked before the per-IP cap, so a socket rejected
                        // here never takes a per-IP slot; 1008 is the WebSocket policy-violation
                        // close code.
                        int maxSessions = (plugin != null) ? plugin.getMaxSessions() : 100;
                        if (webSessions.size() >= maxSessions) {
                            if (plugin != null) {
                                plugin.getLogger().info("Max WebSocket sessions (" + maxSessions + ") reached; rejecting new connection.");
                            }
                            ctx.closeSession(1008, "Server connection limit reached.");
                            return;
                        }

                        String clientIp = extractClientIp(ctx);

                        // When this fails nothing is put in sessionIps, so the onClose that
                        // follows the close releases nothing.
                        if (!tryAcquireSession(clientIp)) {
                            int perIpLimit = getMaxSessionsPerIp();
                            if (plugin != null) {
                                plugin.getLogger().info("Max WebSocket sessions per IP (" + perIpLimit + ") reached for " + clientIp + "; rejecting new connection.");
                            }
                            ctx.closeSession(1008, "Too many connections from this IP.");
                            return;
                        }

                        // The IP is stored before the socket joins webSessions, so any close after
                        // this point can give the slot back.
                        sessionIps.put(ctx, clientIp);
                        ctx.enableAutomaticPings();
                        // Automatic pings keep an idle but live client under the 15-minute idle
                        // timeout, while dead connections still time out.
                        ctx.session.setIdleTimeout(Duration.ofMinutes(15));
                        webSessions.add(ctx);

                        // Runs last, after the session is counted and visible to broadcasts.
                        protocolHandler.handleConnect(ctx);
                    });

                    ws.onClose(ctx -> {
                        webSessions.remove(ctx);
                        protocolHandler.handleClose(ctx);

                        // Null for sockets rejected in onConnect, which releaseSession ignores, so
                        // a rejected socket never lowers a count it did not raise.
                        String clientIp = sessionIps.remove(ctx);
                        releaseSession(clientIp);

                        // Skipped during shutdown and while the plugin is disabled, since nothing
                        // can be scheduled then.
                        if (!stopping && (plugin == null || plugin.isEnabled())) {
                            broadcastOnlinePlayers();
                        }
                    });

                    ws.onMessage(protocolHandler::handleMessage);
                });
            });
        } finally {
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }

        // Binding runs on its own thread, so start returns before the port is known to be open,
        // and bind errors are logged there rather than thrown to the caller.
        Thread serverThread = new Thread(() -> {
            ClassLoader threadOriginalClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(WebServerManager.class.getClassLoader());
                app.start(port);
                if (plugin != null) plugin.getLogger().info("Web server deployed on port " + port + ".");
            } catch (Exception e) {
                // A port conflict gets a boxed message naming the config key to change; any other
                // failure logs a single line.
                if (isPortConflict(e)) {
                    if (plugin != null) {
                        plugin.getLogger().severe("================================================================");
                        plugin.getLogger().severe("FAILED TO START WEB SERVER ON PORT " + port + "!");
                        plugin.getLogger().severe("Port " + port + " is already occupied by another service or plugin.");
                        plugin.getLogger().severe("Please change 'web-server-port' in plugins/SimpleWebChat/config.yml");
                        plugin.getLogger().severe("to an unused port and restart your Minecraft server.");
                        plugin.getLogger().severe("================================================================");
                    }
                } else {
                    if (plugin != null) plugin.getLogger().severe("Failed to start web server on port " + port + ": " + e.getMessage());
                }
            } finally {
                Thread.currentThread().setContextClassLoader(threadOriginalClassLoader);
            }
        });
        serverThread.setName("SimpleWebChat-Engine");
        serverThread.start();
    }

    /**
     * Best-effort suppression of Jetty/Javalin log output below WARN, covering
     * slf4j-simple, java.util.logging and (via reflection) Log4j.
     */
    private static void suppressFrameworkLogging() {
        // slf4j-simple reads these properties when its loggers are created, so they only affect
        // loggers not made yet.
        System.setProperty("org.slf4j.simpleLogger.log.org.eclipse.jetty", "warn");
        System.setProperty("org.slf4j.simpleLogger.log.io.javalin", "warn");
        try {
            Logger.getLogger("org.eclipse.jetty").setLevel(Level.WARNING);
            Logger.getLogger("io.javalin").setLevel(Level.WARNING);
        } catch (Throwable ignored) {}
        try {
            // Log4j is reached by reflection so there is no compile-time dependency on it; if it
            // is absent the lookup error is swallowed.
            Class<?> configurator = Class.forName("org.apache.logging.log4j.core.config.Configurator");
            Class<?> levelClass = Class.forName("org.apache.logging.log4j.Level");
            Object warnLevel = levelClass.getField("WARN").get(null);
            Method setLevel = configurator.getMethod("setLevel", String.class, levelClass);
            setLevel.invoke(null, "org.eclipse.jetty", warnLevel);
            setLevel.invoke(null, "io.javalin", warnLevel);
        } catch (Throwable ignored) {}
    }

    /**
     * Walks the cause chain, matching a BindException anywhere or a message holding one of three
     * phrases in any case; for example a wrapper whose cause says "Address already in use" returns
     * true.
     */
    public static boolean isPortConflict(Throwable t) {
        Throwable current = t;
        while (current != null) {
            if (current instanceof BindException) return true;
            String msg = current.getMessage();
            if (msg != null) {
                String lower = msg.toLowerCase(Locale.ROOT);
                if (lower.contains("address already in use")
                        || lower.contains("bindexception")
                        || lower.contains("port already in use")) {
                    return true;
                }
            }
            current = current.getCause();
        }
        return false;
    }

    public void stop() {
        // Set first so onClose callbacks fired by app.stop skip the player-list broadcast.
        stopping = true;
        if (app != null) {
            ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                // Same context loader swap as in start, restored in finally.
                Thread.currentThread().setContextClassLoader(WebServerManager.class.getClassLoader());
                app.stop();
            } catch (Exception e) {
                if (plugin != null) plugin.getLogger().warning("Error stopping web server: " + e.getMessage());
            } finally {
                Thread.currentThread().setContextClassLoader(originalClassLoader);
            }
            app = null;
        }
        // All session, IP and helper state is cleared even if app was never started, so a later
        // start begins empty.
        webSessions.clear();
        sessionIps.clear();
        ipSessionCounts.clear();
        protocolHandler.clear();
        antiSpamManager.clear();
        chatHistoryBuffer.clear();
    }

    /**
     * The same id goes into history and into the live JSON, so clients can match a live message
     * with its replayed history copy.
     */
    public void broadcastChat(String sender, String message) {
        long timestamp = System.currentTimeMillis();
        String id = generateMessageId(timestamp);
        addHistoryMessage(new ChatMessage(id, "chat", null, sender, message, timestamp));
        JsonObject json = new JsonObject();
        json.addProperty("type", "chat");
        json.addProperty("id", id);
        json.addProperty("sender", sender);
        json.addProperty("message", message);
        json.addProperty("timestamp", timestamp);
        broadcast(json.toString());
    }

    public void broadcastServerEvent(String event, String message) {
        long timestamp = System.currentTimeMillis();
        String id = generateMessageId(timestamp);
        // System events have no sender and carry the event name instead.
        addHistoryMessage(new ChatMessage(id, "system", event, null, message, timestamp));
        JsonObject json = new JsonObject();
        json.addProperty("type", "system");
        json.addProperty("id", id);
        json.addProperty("event", event);
        json.addProperty("message", message);
        json.addProperty("timestamp", timestamp);
        broadcast(json.toString());
    }

    /**
     * Debounced: calls within the ten-tick window collapse into one send of the list built when
     * the task runs. If three connects arrive inside the window, tasks holding tokens 1, 2 and 3
     * are scheduled, but only the one holding 3 sees a matching token and sends.
     */
    public void broadcastOnlinePlayers() {
        if (stopping) return;

        // Without a plugin there is no scheduler, so the list is sent at once.
        if (plugin == null) {
            broadcast(buildPlayersJson());
            return;
        }

        if (!plugin.isEnabled()) return;

        final long token = playersDebounceToken.incrementAndGet();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (playersDebounceToken.get() == token) {
                broadcast(buildPlayersJson());
            }
        }, PLAYERS_DEBOUNCE_TICKS);
    }

    protected List<String> getInGamePlayerNames() {
        return (plugin != null) ? plugin.getOnlinePlayerNames() : Collections.emptyList();
    }

    protected List<WebSocketProtocolHandler.ActiveWebUser> getActiveWebUsersList() {
        return (protocolHandler != null) ? protocolHandler.getActiveWebUsers() : Collections.emptyList();
    }

    /**
     * Merges in-game and web users into one list: an in-game player whose name matches a non-guest
     * web user, ignoring case, becomes one entry with inGame and web both true, and that web user
     * is then skipped. Guests are never merged. Entries go in-game first, then web-only, then
     * guests, each group sorted by display name ignoring case; for example in-game "Steve" plus
     * web user "steve" gives one entry named "Steve".
     */
    public String buildPlayersJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "players");
        JsonArray playersArray = new JsonArray();

        List<String> inGameNames = getInGamePlayerNames();
        List<WebSocketProtocolHandler.ActiveWebUser> webUsers = getActiveWebUsersList();

        // Lower-cased names of web users already folded into an in-game entry.
        Set<String> matchedWebPlayerKeys = new HashSet<>();
        Set<String> webNonGuestNames = new HashSet<>();
        for (WebSocketProtocolHandler.ActiveWebUser wu : webUsers) {
            if (!wu.isGuest()) {
                webNonGuestNames.add(wu.displayName().toLowerCase(Locale.ROOT));
            }
        }

        List<JsonObject> inGameEntries = new ArrayList<>(inGameNames.size());
        List<JsonObject> webOnlyEntries = new ArrayList<>();
        List<JsonObject> guestEntries = new ArrayList<>();

        for (String originalName : inGameNames) {
            String lower = originalName.toLowerCase(Locale.ROOT);
            boolean isAlsoOnWeb = webNonGuestNames.contains(lower);
            if (isAlsoOnWeb) matchedWebPlayerKeys.add(lower);

            JsonObject p = new JsonObject();
            p.addProperty("name", originalName);
            p.addProperty("displayName", originalName);
            p.addProperty("mentionName", originalName);
            p.addProperty("avatarName", originalName);
            p.addProperty("inGame", true);
            p.addProperty("web", isAlsoOnWeb);
            p.addProperty("isGuest", false);
            inGameEntries.add(p);
        }

        for (WebSocketProtocolHandler.ActiveWebUser wu : webUsers) {
            String lower = wu.displayName().toLowerCase(Locale.ROOT);
            // Only non-guests are dropped here; a guest sharing an in-game player's name still
            // gets its own entry.
            if (!wu.isGuest() && matchedWebPlayerKeys.contains(lower)) continue;

            JsonObject p = new JsonObject();
            p.addProperty("name", wu.displayName());
            p.addProperty("displayName", wu.displayName());
            p.addProperty("mentionName", wu.mentionName());
            p.addProperty("avatarName", wu.avatarName());
            p.addProperty("inGame", false);
            p.addProperty("web", true);
            p.addProperty("isGuest", wu.isGuest());

            if (wu.isGuest()) guestEntries.add(p);
            else webOnlyEntries.add(p);
        }

        inGameEntries.sort((a, b) -> a.get("displayName").getAsString().compareToIgnoreCase(b.get("displayName").getAsString()));
        webOnlyEntries.sort((a, b) -> a.get("displayName").getAsString().compareToIgnoreCase(b.get("displayName").getAsString()));
        guestEntries.sort((a, b) -> a.get("displayName").getAsString().compareToIgnoreCase(b.get("displayName").getAsString()));

        for (JsonObject o : inGameEntries) playersArray.add(o);
        for (JsonObject o : webOnlyEntries) playersArray.add(o);
        for (JsonObject o : guestEntries) playersArray.add(o);

        // Counts entries after merging, so a player both in game and on the web counts once.
        json.addProperty("total", playersArray.size());
        json.add("players", playersArray);
        return json.toString();
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<WsContext> getWebSessions() { return webSessions; }

    public void addWebSessionForTesting(WsContext ctx) {
        webSessions.add(ctx);
    }

    /**
     * Sending runs on an async scheduler task so the caller, often the main server thread, is not
     * held up by socket writes.
     */
    public void broadcast(String text) {
        if (stopping) return;
        if (plugin != null) {
            if (plugin.isEnabled()) {
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> sendToSessions(text));
            } else {
                // A disabled plugin can't schedule tasks, so send directly on this thread.
                sendToSessions(text);
            }
        } else {
            sendToSessions(text);
        }
    }

    /**
     * Closed sockets are skipped and a failed send is ignored, so one bad socket does not stop
     * delivery to the rest.
     */
    private void sendToSessions(String text) {
        for (WsContext session : webSessions) {
            if (session.session.isOpen()) {
                try { session.send(text); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Increments the IP's counter only while it is below the limit, inside compute, which holds the
     * key as releaseSession's computeIfPresent does; with a limit of 5 and four sessions held, two
     * racing connects cannot both pass, and no count lands on a counter a release just removed.
     */
    public boolean tryAcquireSession(String clientIp) {
        int perIpLimit = getMaxSessionsPerIp();
        boolean[] acquired = {false};
        ipSessionCounts.compute(clientIp, (k, counter) -> {
            if (counter == null) counter = new AtomicInteger(0);
            if (counter.get() < perIpLimit) {
                counter.incrementAndGet();
                acquired[0] = true;
            }
            return counter;
        });
        return acquired[0];
    }

    /**
     * Decrements inside computeIfPresent, and returning null removes the entry once the count
     * drops to zero or below, so an IP with no sessions leaves no key behind.
     */
    public void releaseSession(String clientIp) {
        if (clientIp == null) return;
        ipSessionCounts.computeIfPresent(clientIp, (k, counter) -> {
            int remaining = counter.decrementAndGet();
            return remaining <= 0 ? null : counter;
        });
    }

    public int getActiveSessionsForIp(String clientIp) {
        AtomicInteger counter = ipSessionCounts.get(clientIp);
        return counter != null ? counter.get() : 0;
    }

    public int getMaxSessionsPerIp() {
        return (plugin != null) ? plugin.getMaxSessionsPerIp() : 5;
    }

    public int getActiveSessionsCount() {
        return webSessions.size();
    }

    public int getUniqueIpCount() {
        return ipSessionCounts.size();
    }

    /**
     * A copy, so callers cannot change the live map's keys.
     */
    public Set<String> getActiveSessionIps() {
        return new HashSet<>(ipSessionCounts.keySet());
    }

    public void addHistoryMessage(String sender, String message, long timestamp) {
        chatHistoryBuffer.addMessage(sender, message, timestamp);
    }

    public void addHistoryMessage(ChatMessage msg) {
        chatHistoryBuffer.addMessage(msg);
    }

    /**
     * Closes every open socket whose IP, guest name or linked player name matches target, ignoring
     * case, with close code 1008, and returns true if at least one close call succeeded. A
     * trailing "_web" is stripped for the raw comparison only when something remains, so
     * "Steve_WEB" also matches a link for "Steve" and a guest whose base name is "Steve".
     */
    public boolean disconnectWebSession(String target, String reason) {
        if (target == null || target.isBlank()) return false;

        boolean closed = false;
        String closeReason = (reason != null && !reason.isBlank()) ? reason : "Disconnected by moderator";
        String normalizedTarget = target.trim();
        String rawTarget = normalizedTarget.toLowerCase(Locale.ROOT).endsWith("_web") && normalizedTarget.length() > 4
                ? normalizedTarget.substring(0, normalizedTarget.length() - 4)
                : normalizedTarget;

        for (WsContext session : webSessions) {
            if (!session.session.isOpen()) continue;

            // The IP is resolved again from the socket's headers and remote address rather than
            // read from sessionIps.
            String ip = extractClientIp(session);
            boolean match = normalizedTarget.equalsIgnoreCase(ip);

            // Guest and link checks run only when the IP did not already match.
            if (!match && protocolHandler != null) {
                GuestManager.GuestProfile guest = protocolHandler.getSessionGuest(session);
                if (guest != null) {
                    if (normalizedTarget.equalsIgnoreCase(guest.getBaseName()) ||
                        normalizedTarget.equalsIgnoreCase(guest.getEffectiveName()) ||
                        rawTarget.equalsIgnoreCase(guest.getBaseName())) {
                        match = true;
                    }
                }

                PlayerLinkManager.PlayerLink link = protocolHandler.getSessionLink(session);
                if (link != null) {
                    if (normalizedTarget.equalsIgnoreCase(link.playerName()) ||
                        normalizedTarget.equalsIgnoreCase(link.playerName() + "_WEB") ||
                        rawTarget.equalsIgnoreCase(link.playerName())) {
                        match = true;
                    }
                }
            }

            if (match) {
                try {
                    session.closeSession(1008, closeReason);
                    closed = true;
                } catch (Exception ignored) {}
            }
        }
        return closed;
    }

    public void revokeActiveSessionsForPlayer(UUID playerUuid) {
        if (protocolHandler != null) {
            protocolHandler.revokeActiveSessionsForPlayer(playerUuid);
        }
    }

    public void addHistoryEvent(String type, String event, String message, long timestamp) {
        chatHistoryBuffer.addEvent(type, event, message, timestamp);
    }

    public List<ChatMessage> getChatHistorySnapshot() {
        return chatHistoryBuffer.getSnapshot();
    }

    public String buildChatHistoryJson() {
        return chatHistoryBuffer.toJson();
    }

    public int getChatHistorySize() {
        return (plugin != null) ? plugin.getChatHistorySize() : 30;
    }

    public void updateHistoryCapacity(int newCapacity) {
        chatHistoryBuffer.updateCapacity(newCapacity);
    }

    public void muteIp(String clientIp, long durationMs, int offenses) {
        antiSpamManager.muteIp(clientIp, durationMs, offenses);
    }

    public boolean unmuteIp(String clientIp) {
        return antiSpamManager.unmuteIp(clientIp);
    }

    public boolean isIpMuted(String clientIp) {
        return antiSpamManager.isIpMuted(clientIp);
    }

    public long getIpMuteRemainingMs(String clientIp) {
        return antiSpamManager.getIpMuteRemainingMs(clientIp);
    }

    public Map<String, MutedIpInfo> getActiveMutedIps() {
        return antiSpamManager.getActiveMutedIps();
    }

    public int getOffensesForIp(String clientIp) {
        return antiSpamManager.getOffensesForIp(clientIp);
    }

    public void setOffensesForTesting(String clientIp, int offenses, long lastOffenseMs) {
        antiSpamManager.setOffensesForTesting(clientIp, offenses, lastOffenseMs);
    }

    /**
     * The default is 604,800,000 ms, which is seven days.
     */
    public long getOffenseDecayMs() {
        return (plugin != null) ? plugin.getOffenseDecayMs() : 604_800_000L;
    }

    public PlayerLinkManager.PlayerLink getSessionLink(WsContext ctx) {
        return protocolHandler.getSessionLink(ctx);
    }

    public void setSessionLinkForTesting(WsContext ctx, PlayerLinkManager.PlayerLink link) {
        if (protocolHandler != null) {
            protocolHandler.setSessionLinkForTesting(ctx, link);
        }
    }

    public void setSessionGuestForTesting(WsContext ctx, GuestManager.GuestProfile guest) {
        if (protocolHandler != null) {
            protocolHandler.setSessionGuestForTesting(ctx, guest);
        }
    }

    public AntiSpamManager getAntiSpamManager() { return antiSpamManager; }
    public ChatHistoryBuffer getChatHistoryBuffer() { return chatHistoryBuffer; }
    public WebSocketProtocolHandler getProtocolHandler() { return protocolHandler; }

    public int getPort() { return port; }

    public boolean isRunning() { return app != null; }

    /**
     * Matches "&k" or "§k" with either letter case.
     */
    private static final Pattern OBFUSCATION_PATTERN = Pattern.compile("(?i)[&§]k");

    /**
     * Removes every such two-character code and leaves other codes in place, and null becomes an
     * empty string; for example "&kHi&aThere" becomes "Hi&aThere".
     */
    public static String sanitizeFormatting(String message) {
        if (message == null) return "";
        return OBFUSCATION_PATTERN.matcher(message).replaceAll("");
    }

    public boolean isAllowFormatting() {
        return plugin != null && plugin.isAllowFormatting();
    }

    /**
     * Cache for the icon route, filled on the first request and refreshed when the file's
     * modification time changes.
     */
    private volatile byte[] cachedIconBytes = null;
    private volatile long cachedIconLastModified = -1;

    // ── Pure helper: client IP resolution ────────────────────────────────────────

    public static String resolveClientIp(boolean trustProxies, String xff, String xri, SocketAddress remoteAddress) {
        try {
            if (trustProxies) {
                if (xff != null && !xff.isBlank()) {
                    // The proxy appends the address it saw to any list the client sent, so the
                    // last entry is the one to trust.
                    int comma = xff.lastIndexOf(',');
                    return (comma >= 0 ? xff.substring(comma + 1) : xff).strip();
                }
                if (xri != null && !xri.isBlank()) {
                    return xri.strip();
                }
            }
            // An unresolved InetSocketAddress has a null address, which also lands on the
            // fallback.
            if (!(remoteAddress instanceof InetSocketAddress inet) || inet.getAddress() == null) {
                return "127.0.0.1";
            }
            return inet.getAddress().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    public String extractClientIp(WsContext ctx) {
        try {
            boolean trust = (plugin != null) && plugin.isTrustProxies();
            String xff = ctx.header("X-Forwarded-For");
            String xri = ctx.header("X-Real-IP");
            SocketAddress remote = (ctx.session != null) ? ctx.session.getRemoteSocketAddress() : null;
            return resolveClientIp(trust, xff, xri, remote);
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    // ── Pure helper: CSWSH / origin check ──────────────────────────────────────────

    public static boolean isOriginAllowed(String originHeader, String hostHeader, String forwardedHostHeader, boolean trustProxies, List<String> allowedOrigins) {
        // Rejects missing, blank and literal "null" origins, anything not http or https, and
        // origins with no host. It then accepts if the normalized origin equals a configured
        // allowed origin, or the Host header names the same host and port, or, with trusted
        // proxies, the first X-Forwarded-Host entry does.
        if (originHeader == null || originHeader.isBlank()) return false;

        String trimmedOrigin = originHeader.trim();
        if ("null".equalsIgnoreCase(trimmedOrigin)) return false;

        URI originUri;
        try {
            originUri = URI.create(trimmedOrigin);
        } catch (IllegalArgumentException malformed) {
            return false;
        }

        String scheme = originUri.getScheme();
        if (scheme == null || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))) {
            return false;
        }
        if (originUri.getHost() == null || originUri.getHost().isBlank()) {
            return false;
        }

        String normalizedOrigin = normalizeOrigin(originUri);

        if (allowedOrigins != null) {
            for (String allowed : allowedOrigins) {
                if (allowed == null || allowed.isBlank()) continue;
                try {
                    URI allowedUri = URI.create(allowed.trim());
                    // Entries without a scheme or host, and unparseable entries, are skipped
                    // rather than failing the whole check.
                    if (allowedUri.getScheme() == null || allowedUri.getHost() == null) continue;
                    if (normalizedOrigin.equalsIgnoreCase(normalizeOrigin(allowedUri))) {
                        return true;
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        if (hostHeaderMatchesOrigin(originUri, hostHeader)) return true;

        if (trustProxies && forwardedHostHeader != null && !forwardedHostHeader.isBlank()) {
            int comma = forwardedHostHeader.indexOf(',');
            String firstHost = (comma >= 0 ? forwardedHostHeader.substring(0, comma) : forwardedHostHeader).trim();
            if (hostHeaderMatchesOrigin(originUri, firstHost)) return true;
        }

        return false;
    }

    /**
     * Lower-cases scheme and host and drops the port when it is the scheme's default.
     */
    private static String normalizeOrigin(URI uri) {
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        int port = effectivePort(uri);
        boolean isDefaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        return isDefaultPort ? scheme + "://" + host : scheme + "://" + host + ":" + port;
    }

    /**
     * Builds a URI from the origin's scheme and the raw Host value, then compares host ignoring
     * case and the effective port. Values with a slash, at sign or space are refused first, since
     * parsing could read part of them as path or user info instead of host.
     */
    private static boolean hostHeaderMatchesOrigin(URI originUri, String rawHostHeader) {
        if (rawHostHeader == null || rawHostHeader.isBlank()) return false;

        String candidate = rawHostHeader.trim();
        if (candidate.contains("/") || candidate.contains("@") || candidate.contains(" ")) return false;

        URI targetUri;
        try {
            targetUri = URI.create(originUri.getScheme().toLowerCase(Locale.ROOT) + "://" + candidate);
        } catch (IllegalArgumentException malformed) {
            return false;
        }

        if (targetUri.getHost() == null || targetUri.getUserInfo() != null) return false;

        return originUri.getHost().equalsIgnoreCase(targetUri.getHost()) 
                && effectivePort(originUri) == effectivePort(targetUri);
    }

    /**
     * URI.getPort returns -1 when no port is given, so the scheme's default is used: 443 for
     * https, 80 otherwise.
     */
    private static int effectivePort(URI uri) {
        int port = uri.getPort();
        if (port > 0) return port;
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    // ── Pure helper: duration formatter for user-facing messages ────────────────────

    public static String formatDuration(long ms) {
        // Each step is a truncating division and the largest unit below its next threshold is
        // reported; for example 90,000 ms gives "1 minute(s)" and 86,399,999 ms gives "23
        // hour(s)".
        long secs = ms / 1000;
        if (secs < 60) return secs + " second(s)";
        long mins = secs / 60;
        if (mins < 60) return mins + " minute(s)";
        long hours = mins / 60;
        if (hours < 24) return hours + " hour(s)";
        long days = hours / 24;
        return days + " day(s)";
    }
}
