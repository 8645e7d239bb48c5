/*
 * Handles the unmute subcommand, taking one target that is treated as an IP address when
 * WebChatCommand.isIpAddress accepts it and as a player name otherwise. IP targets go to the
 * WebServerManager's unmuteIp. Player names go to the plugin's unmutePlayer, alongside a lookup of
 * the IPs the plugin links to that name. Every path, including bad input, replies to the sender
 * and returns true.
 */
package com.github.dordario.simplewebchat.commands.subcommands;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.SubCommand;
import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.github.dordario.simplewebchat.managers.WebServerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

public class UnmuteCommand implements SubCommand {

    private final SimpleWebChat plugin;

    public UnmuteCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "unmute";
    }

    @Override
    public String getPermission() {
        return WebChatCommand.ADMIN_PERMISSION;
    }

    @Override
    public String getDescription() {
        return "Remove an active player or IP mute";
    }

    @Override
    public String getUsage() {
        return "/webchat unmute <player|ip>";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Usage: /webchat unmute <player|ip>", NamedTextColor.RED)));
            return true;
        }

        // Only the first argument is used and any extra ones are ignored. A target that sanitizes
        // to a blank string is rejected before any mute state is read or changed.
        String target = WebChatCommand.sanitizeTarget(args[0]);
        if (target.isBlank()) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Invalid target specified.", NamedTextColor.RED)));
            return true;
        }

        WebServerManager manager = plugin.getWebServerManager();
        boolean isIp = WebChatCommand.isIpAddress(target);

        if (isIp) {
            // A missing web server manager short-circuits to false. The sender is then told the IP
            // was not muted, rather than the code dereferencing null.
            boolean wasMuted = manager != null && manager.unmuteIp(target);
            if (wasMuted) {
                sender.sendMessage(WebChatCommand.PREFIX
                        .append(Component.text("Successfully unmuted IP ", NamedTextColor.GREEN))
                        .append(Component.text(target, NamedTextColor.YELLOW))
                        .append(Component.text(".", NamedTextColor.GREEN)));
            } else {
                sender.sendMessage(WebChatCommand.PREFIX
                        .append(Component.text("IP ", NamedTextColor.YELLOW))
                        .append(Component.text(target, NamedTextColor.WHITE))
                        .append(Component.text(" was not actively muted.", NamedTextColor.YELLOW)));
            }
        } else {
            // Known web IPs linked to the player
            Set<String> linkedIps = plugin.getKnownIpsForPlayer(target);

            // Unmute the player name key directly
            boolean wasPlayerMuted = plugin.unmutePlayer(target);

            // The not-muted reply is given only when unmutePlayer reported nothing removed and the
            // plugin knows no IPs for the name. If any linked IP is known, the success branch runs
            // even when unmutePlayer returned false.
            if (!wasPlayerMuted && linkedIps.isEmpty()) {
                sender.sendMessage(WebChatCommand.PREFIX
                        .append(Component.text("Player ", NamedTextColor.YELLOW))
                        .append(Component.text(target, NamedTextColor.WHITE))
                        .append(Component.text(" was not actively muted.", NamedTextColor.YELLOW)));
            } else {
                // Example: with three linked IPs the reply ends "and 3 linked IP(s)."; with none,
                // the suffix is empty and the reply ends with just the period.
                String ipCountStr = !linkedIps.isEmpty() ? " and " + linkedIps.size() + " linked IP(s)" : "";
                sender.sendMessage(WebChatCommand.PREFIX
                        .append(Component.text("Successfully unmuted player ", NamedTextColor.GREEN))
                        .append(Component.text(target, NamedTextColor.YELLOW))
                        .append(Component.text(ipCountStr + ".", NamedTextColor.GREEN)));
            }
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            // Suggestions are the keys of active player mutes plus, when the manager exists, the
            // keys of muted IPs, narrowed by filterMatches against the partial first argument. The
            // keys are copied into a new list, so addAll never touches the plugin's own maps.
            List<String> candidates = new ArrayList<>(plugin.getActivePlayerMutes().keySet());
            WebServerManager manager = plugin.getWebServerManager();
            if (manager != null) {
                candidates.addAll(manager.getActiveMutedIps().keySet());
            }
            return WebChatCommand.filterMatches(candidates, args[0]);
        }
        return Collections.emptyList();
    }
}
