/*
 * Lets an admin force a new display name onto a web guest, found either by guest name or by IP.
 * execute looks the target up through GuestManager, by name first and then by IP, and calls
 * requestRename with the force flag set. On success it asks the web server's protocol handler to
 * push the rename to clients. Tab completion offers active guest names and active session IPs,
 * matching the two lookup paths.
 */
package com.github.dordario.simplewebchat.commands.subcommands;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.SubCommand;
import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.github.dordario.simplewebchat.managers.GuestManager;
import com.github.dordario.simplewebchat.managers.WebServerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

/**
 * Forcefully rename a web guest from the admin command line.
 * Usage: /webchat rename <guestname|ip> <newName>
 */
public class RenameCommand implements SubCommand {
    private final SimpleWebChat plugin;

    public RenameCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "rename";
    }

    @Override
    public String getPermission() {
        return WebChatCommand.ADMIN_PERMISSION;
    }

    @Override
    public String getDescription() {
        return "Force rename a web guest";
    }

    @Override
    public String getUsage() {
        return "/webchat rename <guest|ip> <newName>";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Only args[0] and args[1] are read and any further words are dropped. For example,
        // "rename Bob Big Al" renames Bob to "Big".
        if (args.length < 2) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Usage: /webchat rename <guest|ip> <newName>", NamedTextColor.RED)));
            return true;
        }
        // Checked before any lookup, so a missing GuestManager gives one clear message instead of
        // a NullPointerException in the calls below.
        if (plugin == null || plugin.getGuestManager() == null) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Guest management is unavailable.", NamedTextColor.RED)));
            return true;
        }

        String target = args[0];
        String newName = args[1];

        // Look up the guest by name first, then by IP
        GuestManager.GuestProfile guest = plugin.getGuestManager().getGuestByName(target);
        // A name match wins over an IP match. If one guest's name equals another guest's IP text,
        // the named guest is the one renamed.
        if (guest == null) {
            guest = plugin.getGuestManager().getGuestByIp(target);
        }
        if (guest == null) {
            sender.sendMessage(WebChatCommand.PREFIX
                .append(Component.text("No web guest found matching '", NamedTextColor.RED))
                .append(Component.text(target, NamedTextColor.YELLOW))
                .append(Component.text("'.", NamedTextColor.RED)));
            return true;
        }

        // Read before requestRename so that the success message can show the name as it was before
        // the change.
        String oldName = guest.getEffectiveName();
        // Admin renames are forced
        GuestManager.RenameResult result = plugin.getGuestManager().requestRename(guest, newName, true);
        // The message shows result.newEffectiveName() and not the newName argument as typed.
        if (result.success()) {
            sender.sendMessage(WebChatCommand.PREFIX
                .append(Component.text("Renamed ", NamedTextColor.GREEN))
                .append(Component.text(oldName, NamedTextColor.YELLOW))
                .append(Component.text(" to ", NamedTextColor.GREEN))
                .append(Component.text(result.newEffectiveName(), NamedTextColor.AQUA))
                .append(Component.text(".", NamedTextColor.GREEN)));
            // When the web server manager or its protocol handler is absent, the admin still sees
            // the success line, but this command notifies no connected client.
            if (plugin.getWebServerManager() != null && plugin.getWebServerManager().getProtocolHandler() != null) {
                plugin.getWebServerManager().getProtocolHandler().notifyGuestRenamed(guest);
            }
        } else {
            // The manager's errorMessage is shown verbatim after a fixed prefix.
            sender.sendMessage(WebChatCommand.PREFIX.append(
                Component.text("Failed to rename guest: " + result.errorMessage(), NamedTextColor.RED)));
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Only the first argument is completed; the new name gets no suggestions.
        if (args.length == 1) {
            List<String> candidates = new ArrayList<>();
            // Each source is null-checked on its own, so names are still offered without a web
            // server manager, and IPs without a guest manager.
            if (plugin != null && plugin.getGuestManager() != null) {
                candidates.addAll(plugin.getGuestManager().getActiveGuestNames());
            }
            if (plugin != null) {
                WebServerManager manager = plugin.getWebServerManager();
                if (manager != null) {
                    candidates.addAll(manager.getActiveSessionIps());
                }
            }
            // Guest names come first, then IPs. filterMatches narrows the combined list against
            // what has been typed so far.
            return WebChatCommand.filterMatches(candidates, args[0]);
        }
        return Collections.emptyList();
    }
}
