/*
 * Locks or unlocks a web guest's name, found by guest name and then by IP as RenameCommand finds
 * it. A locked guest can no longer rename itself; operators still can. The guest's open pages are
 * told of the change. Without an on or off word the name is locked, as the web action does.
 */
package com.github.dordario.simplewebchat.commands.subcommands;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.SubCommand;
import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.github.dordario.simplewebchat.managers.GuestManager;
import com.github.dordario.simplewebchat.managers.WebServerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

public class LocknameCommand implements SubCommand {
    private final SimpleWebChat plugin;

    public LocknameCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "lockname";
    }

    @Override
    public String getPermission() {
        return WebChatCommand.ADMIN_PERMISSION;
    }

    @Override
    public String getDescription() {
        return "Lock or unlock a web guest's display name";
    }

    @Override
    public String getUsage() {
        return "/webchat lockname <guest|ip> [on|off]";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // The state word defaults to "on", so "lockname Bob" locks the name. It is read before the
        // length check because args[1] is only touched when present.
        String state = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "on";
        // With no arguments the default state passes the word test, so the length test alone sends
        // the usage. Any word other than on or off, such as "yes", also gets the usage rather than
        // a guess.
        if (args.length < 1 || !("on".equals(state) || "off".equals(state))) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Usage: " + getUsage(), NamedTextColor.RED)));
            return true;
        }
        // The lookup below needs the guest manager, so nothing is changed when it is missing.
        if (plugin.getGuestManager() == null) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Guest management is unavailable.", NamedTextColor.RED)));
            return true;
        }

        String target = args[0];
        // The name lookup runs first, so if a guest is named like another guest's IP, the named
        // guest is the one changed. The IP lookup is only the fallback when no name matches.
        GuestManager.GuestProfile guest = plugin.getGuestManager().getGuestByName(target);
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

        boolean locked = "on".equals(state);
        // The lock is stored before the pages are told. When the web server or its protocol
        // handler is missing, the lock still holds and only the notice is skipped.
        plugin.getGuestManager().setLockName(guest, locked);
        if (plugin.getWebServerManager() != null && plugin.getWebServerManager().getProtocolHandler() != null) {
            plugin.getWebServerManager().getProtocolHandler().notifyGuestLockChanged(guest);
        }
        // The reply names the guest by its effective name. That can differ from the word typed
        // when the guest was found by IP.
        sender.sendMessage(WebChatCommand.PREFIX.append(Component.text((locked ? "Locked" : "Unlocked") + " the name of ", NamedTextColor.GREEN))
                .append(Component.text(guest.getEffectiveName(), NamedTextColor.YELLOW))
                .append(Component.text(".", NamedTextColor.GREEN)));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            // Candidates mirror execute's two lookups: active guest names and the IPs of active
            // web sessions. Either manager may be absent, which only shrinks the list.
            List<String> candidates = new ArrayList<>();
            if (plugin.getGuestManager() != null) {
                candidates.addAll(plugin.getGuestManager().getActiveGuestNames());
            }
            WebServerManager manager = plugin.getWebServerManager();
            if (manager != null) {
                candidates.addAll(manager.getActiveSessionIps());
            }
            return WebChatCommand.filterMatches(candidates, args[0]);
        }
        if (args.length == 2) {
            // The second word offers only the two states execute accepts. The default "on" needs
            // no word at all.
            return WebChatCommand.filterMatches(Arrays.asList("on", "off"), args[1]);
        }
        return Collections.emptyList();
    }
}
