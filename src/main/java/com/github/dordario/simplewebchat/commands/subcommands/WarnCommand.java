/*
 * Implements the warn subcommand, which sends a staff warning to an online in-game player and to
 * every open web chat session whose guest profile or player link matches the target. The target is
 * compared both as typed and with a trailing "_web" stripped, so a web display name also reaches
 * the in-game account. A single JSON system_alert is built once and sent to each matching session.
 * The sender is told whether anyone at all received the warning.
 */
package com.github.dordario.simplewebchat.commands.subcommands;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.SubCommand;
import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.github.dordario.simplewebchat.managers.GuestManager;
import com.github.dordario.simplewebchat.managers.PlayerLinkManager;
import com.github.dordario.simplewebchat.managers.WebSocketProtocolHandler;
import com.google.gson.JsonObject;

import io.javalin.websocket.WsContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class WarnCommand implements SubCommand {

    private final SimpleWebChat plugin;

    public WarnCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "warn";
    }

    @Override
    public String getPermission() {
        return WebChatCommand.ADMIN_PERMISSION;
    }

    @Override
    public String getDescription() {
        return "Send an administrative warning to a player or web user";
    }

    @Override
    public String getUsage() {
        return "/webchat warn <player|guest> <reason>";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Usage: " + getUsage(), NamedTextColor.RED)));
            return true;
        }

        String target = args[0].trim();
        // Example: "Steve_web" gives rawTarget "Steve" because the suffix test ignores case. The
        // string "_web" itself has length 4, so it is kept as typed rather than stripped to empty.
        String rawTarget = target.toLowerCase(Locale.ROOT).endsWith("_web") && target.length() > 4
                ? target.substring(0, target.length() - 4)
                : target;
        // Every argument after the target is joined with single spaces, so "/webchat warn Steve
        // stop spamming" gives the reason "stop spamming".
        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

        boolean warned = false;

        // 1) Check if the target is an active in-game online player
        Player player = Bukkit.getPlayerExact(target);
        // The exact typed name is tried first. The stripped name is tried only when no player has
        // the exact name.
        if (player == null) {
            player = Bukkit.getPlayerExact(rawTarget);
        }
        // Reaching an in-game player counts as a successful warning even if no web session matches
        // later.
        if (player != null && player.isOnline()) {
            player.sendMessage(Component.text("[Staff Warning] " + reason, NamedTextColor.GOLD, TextDecoration.BOLD));
            warned = true;
        }

        // 2) Send system_alert warning payload to matching active Web User sessions
        if (plugin.getWebServerManager() != null && plugin.getWebServerManager().getProtocolHandler() != null) {
            // The payload is serialized once outside the loop and the same string is sent to every
            // matching session.
            JsonObject alert = new JsonObject();
            alert.addProperty("type", "system_alert");
            alert.addProperty("level", "warning");
            alert.addProperty("message", "Staff Warning: " + reason);
            String alertJson = alert.toString();

            for (WsContext ctx : plugin.getWebServerManager().getWebSessions()) {
                // Closed sessions are skipped before their guest or link is looked up.
                if (!ctx.session.isOpen()) continue;

                GuestManager.GuestProfile guest =
                        plugin.getWebServerManager().getProtocolHandler().getSessionGuest(ctx);
                PlayerLinkManager.PlayerLink link =
                        plugin.getWebServerManager().getProtocolHandler().getSessionLink(ctx);

                boolean match = false;
                // A guest matches on its base or effective name compared with the typed target, or
                // on its base name compared with the stripped target. All comparisons ignore case.
                if (guest != null) {
                    if (target.equalsIgnoreCase(guest.getBaseName()) ||
                        target.equalsIgnoreCase(guest.getEffectiveName()) ||
                        rawTarget.equalsIgnoreCase(guest.getBaseName())) {
                        match = true;
                    }
                }
                // A linked session is checked only if the guest test failed. It matches the player
                // name as typed, with "_WEB" appended, or against the stripped target.
                if (!match && link != null) {
                    if (target.equalsIgnoreCase(link.playerName()) ||
                        target.equalsIgnoreCase(link.playerName() + "_WEB") ||
                        rawTarget.equalsIgnoreCase(link.playerName())) {
                        match = true;
                    }
                }

                if (match) {
                    // A failed send is swallowed and leaves warned unchanged, so only sessions
                    // that actually accepted the message count toward success.
                    try {
                        ctx.send(alertJson);
                        warned = true;
                    } catch (Exception ignored) {}
                }
            }
        }

        // warned is true if at least one delivery succeeded, whether in-game or on the web.
        // Otherwise the sender is told the target is offline on both sides.
        if (warned) {
            sender.sendMessage(WebChatCommand.PREFIX
                    .append(Component.text("Successfully warned ", NamedTextColor.GREEN))
                    .append(Component.text(target, NamedTextColor.YELLOW))
                    .append(Component.text(": " + reason, NamedTextColor.GRAY)));
        } else {
            sender.sendMessage(WebChatCommand.PREFIX
                    .append(Component.text("Target '", NamedTextColor.RED))
                    .append(Component.text(target, NamedTextColor.YELLOW))
                    .append(Component.text("' is not currently online in-game or on web chat.", NamedTextColor.RED)));
        }

        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            List<String> list = new ArrayList<>();
            // Suggestions combine online in-game player names with the mention names of active web
            // users, then are narrowed against the partial first argument. A name present on both
            // sides appears once, since filterMatches drops exact duplicates.
            for (Player p : Bukkit.getOnlinePlayers()) {
                list.add(p.getName());
            }
            if (plugin.getWebServerManager() != null && plugin.getWebServerManager().getProtocolHandler() != null) {
                for (WebSocketProtocolHandler.ActiveWebUser u :
                        plugin.getWebServerManager().getProtocolHandler().getActiveWebUsers()) {
                    list.add(u.mentionName());
                }
            }
            return WebChatCommand.filterMatches(list, args[0]);
        }
        return Collections.emptyList();
    }
}
