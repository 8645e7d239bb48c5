/*
 * Mutes a target from the game, routed as the web moderator's mute: an IP address is muted
 * directly, a web guest's name mutes the IP the guest last used, and any other name is muted as a
 * player, which also mutes the player's known IPs. The duration is parsed by parseDurationMs and
 * falls back to five minutes; words after it form the reason.
 */
package com.github.dordario.simplewebchat.commands.subcommands;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.SubCommand;
import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.github.dordario.simplewebchat.managers.GuestManager;
import com.github.dordario.simplewebchat.managers.WebServerManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

public class MuteCommand implements SubCommand {

    private static final long DEFAULT_DURATION_MS = 5 * 60 * 1000L;

    private final SimpleWebChat plugin;

    public MuteCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "mute";
    }

    @Override
    public String getPermission() {
        return WebChatCommand.ADMIN_PERMISSION;
    }

    @Override
    public String getDescription() {
        return "Mute a player, web guest or IP for a while";
    }

    @Override
    public String getUsage() {
        return "/webchat mute <player|guest|ip> [duration] [reason]";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        if (args.length < 1 || args[0].isBlank()) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Usage: " + getUsage(), NamedTextColor.RED)));
            return true;
        }
        String target = args[0].trim();
        // "10m" gives ten minutes; an absent, unreadable or non-positive duration gives five.
        long durationMs = args.length >= 2 ? SimpleWebChat.parseDurationMs(args[1], DEFAULT_DURATION_MS) : DEFAULT_DURATION_MS;
        if (durationMs <= 0) durationMs = DEFAULT_DURATION_MS;
        String reason = args.length >= 3 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "";

        WebServerManager manager = plugin.getWebServerManager();
        String muted;
        if (WebChatCommand.isIpAddress(target)) {
            if (manager == null) {
                sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Web server is unavailable.", NamedTextColor.RED)));
                return true;
            }
            manager.muteIp(target, durationMs, 1);
            muted = "IP " + target;
        } else {
            GuestManager.GuestProfile guest = plugin.getGuestManager() != null ? plugin.getGuestManager().getGuestByName(target) : null;
            if (guest != null && guest.getLastIp() != null && !guest.getLastIp().isBlank() && manager != null) {
                manager.muteIp(guest.getLastIp(), durationMs, 1);
                muted = "guest " + guest.getEffectiveName();
            } else {
                String playerName = WebChatCommand.sanitizeTarget(target);
                plugin.mutePlayer(playerName, durationMs, 1);
                muted = "player " + playerName;
            }
        }

        sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Muted " + muted + " for " + WebServerManager.formatDuration(durationMs)
                + (reason.isBlank() ? "." : " (" + reason + ")."), NamedTextColor.GREEN)));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            // The same targets kick offers: online players and web users' mention names.
            return new KickCommand(plugin).tabComplete(sender, args);
        }
        if (args.length == 2) {
            return WebChatCommand.filterMatches(Arrays.asList("5m", "10m", "30m", "1h", "1d"), args[1]);
        }
        return Collections.emptyList();
    }
}
