/*
 * Lists the active player mutes from mute storage and the active IP mutes from the web server,
 * each with the time left and its offense count, and the player known for a muted IP.
 */
package com.github.dordario.simplewebchat.commands.subcommands;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.SubCommand;
import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.github.dordario.simplewebchat.managers.WebServerManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;

public class MutesCommand implements SubCommand {
    private final SimpleWebChat plugin;

    public MutesCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "mutes";
    }

    @Override
    public String getPermission() {
        return WebChatCommand.ADMIN_PERMISSION;
    }

    @Override
    public String getDescription() {
        return "List active player and IP mutes";
    }

    @Override
    public String getUsage() {
        return "/webchat mutes";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Player mutes come from the plugin even when the web server is down. Only the IP list
        // depends on the web server.
        Map<String, SimpleWebChat.PlayerMuteInfo> playerMutes = plugin.getActivePlayerMutes();
        WebServerManager manager = plugin.getWebServerManager();
        // A missing web server yields an empty map, so the listing falls back to player mutes
        // alone instead of failing.
        Map<String, WebServerManager.MutedIpInfo> ipMutes = manager != null ? manager.getActiveMutedIps() : Map.of();

        // The header is printed only when at least one of the two maps has an entry.
        if (playerMutes.isEmpty() && ipMutes.isEmpty()) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("There are no active mutes.", NamedTextColor.GREEN)));
            return true;
        }

        // One now for every row, with the remaining time clamped at zero as in the web mutes list.
        long now = System.currentTimeMillis();
        sender.sendMessage(Component.text("=== Active Mutes ===", NamedTextColor.GOLD, TextDecoration.BOLD));
        // Player rows come before IP rows, each in the order its map returns them. A mute already
        // past its end still shows, with a time left of zero.
        for (SimpleWebChat.PlayerMuteInfo mute : playerMutes.values()) {
            sender.sendMessage(Component.text("Player ", NamedTextColor.GRAY)
                    .append(Component.text(mute.name(), NamedTextColor.YELLOW))
                    .append(Component.text(" - " + WebServerManager.formatDuration(Math.max(0, mute.muteUntilMs() - now))
                            + " left, offenses: " + mute.offenses(), NamedTextColor.GRAY)));
        }
        for (WebServerManager.MutedIpInfo mute : ipMutes.values()) {
            String linked = mute.linkedPlayer() != null ? " (" + mute.linkedPlayer() + ")" : "";
            sender.sendMessage(Component.text("IP ", NamedTextColor.GRAY)
                    .append(Component.text(mute.ip() + linked, NamedTextColor.YELLOW))
                    .append(Component.text(" - " + WebServerManager.formatDuration(Math.max(0, mute.muteUntilMs() - now))
                            + " left, offenses: " + mute.offenses(), NamedTextColor.GRAY)));
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // The command takes no arguments, so there is nothing to complete.
        return Collections.emptyList();
    }
}
