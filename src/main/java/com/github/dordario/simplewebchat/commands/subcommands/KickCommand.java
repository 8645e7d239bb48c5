/*
 * Disconnects a named target from both the game server and the web chat server, and reports
 * success if either one matched. The in-game lookup tries the name as given, then without a
 * trailing "_web". The web session lookup always receives the name as given. Tab completion merges
 * online player names with active web users' mention names.
 */
package com.github.dordario.simplewebchat.commands.subcommands;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.SubCommand;
import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.github.dordario.simplewebchat.managers.WebSocketProtocolHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class KickCommand implements SubCommand {

    private final SimpleWebChat plugin;

    public KickCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "kick";
    }

    @Override
    public String getPermission() {
        // Requiring the admin permission means the dispatcher refuses other senders before execute
        // runs.
        return WebChatCommand.ADMIN_PERMISSION;
    }

    @Override
    public String getDescription() {
        return "Kick an in-game player or terminate an active web session";
    }

    @Override
    public String getUsage() {
        return "/webchat kick <player|guest> [reason]";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Usage: " + getUsage(), NamedTextColor.RED)));
            return true;
        }
        String target = args[0].trim();
        // The suffix test ignores case and needs more than four characters: "Steve_web" gives
        // "Steve", while a bare "_web" stays as it is.
        String rawTarget = target.toLowerCase(Locale.ROOT).endsWith("_web") && target.length() > 4
                ? target.substring(0, target.length() - 4) : target;
        // Every argument after the target forms the reason: "Steve spamming links" gives the
        // reason "spamming links". With no reason given, a default is used.
        String reason = args.length >= 2 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Kicked by administrator";

        // Set by either path, so one message covers an in-game kick, a web disconnect, or both.
        boolean kicked = false;

        // 1. Try Minecraft in-game player kick
        Player player = Bukkit.getPlayerExact(target);
        // The fallback means "Steve_web" kicks the in-game player Steve when no player has the
        // exact name "Steve_web".
        if (player == null) {
            player = Bukkit.getPlayerExact(rawTarget);
        }
        // Only a player that is online is kicked; the reason is shown to them in red.
        if (player != null && player.isOnline()) {
            player.kick(Component.text(reason, NamedTextColor.RED));
            kicked = true;
        }

        // 2. Try WebSocket session termination
        if (plugin.getWebServerManager() != null) {
            // The web disconnect receives the name as typed, not the stripped form.
            boolean webKicked = plugin.getWebServerManager().disconnectWebSession(target, reason);
            if (webKicked) {
                kicked = true;
            }
        }

        // The reply echoes the target as typed and the reason actually used.
        if (kicked) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Successfully kicked ", NamedTextColor.GREEN))
                    .append(Component.text(target, NamedTextColor.YELLOW))
                    .append(Component.text(" (" + reason + ")", NamedTextColor.GRAY)));
        } else {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("No active in-game player or web session found matching '", NamedTextColor.RED))
                    .append(Component.text(target, NamedTextColor.YELLOW))
                    .append(Component.text("'.", NamedTextColor.RED)));
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            // Only the first argument is completed; a reason is free text.
            List<String> list = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                list.add(p.getName());
            }
            // Both the web server manager and its protocol handler are checked, so completion
            // still works with in-game names alone.
            if (plugin.getWebServerManager() != null && plugin.getWebServerManager().getProtocolHandler() != null) {
                for (WebSocketProtocolHandler.ActiveWebUser u : plugin.getWebServerManager().getProtocolHandler().getActiveWebUsers()) {
                    list.add(u.mentionName());
                }
            }
            // filterMatches drops a name that is both an online player and a web mention name, and
            // sorts the rest.
            return WebChatCommand.filterMatches(list, args[0]);
        }
        return Collections.emptyList();
    }
}
