/*
 * Shows the calling player the names on their ignore list, taken from the player preference
 * manager. Console senders and an unavailable manager get an error instead. An empty list gets its
 * own message.
 */
package com.github.dordario.simplewebchat.commands.subcommands;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.SubCommand;
import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.github.dordario.simplewebchat.managers.PlayerPreferenceManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class IgnoreListCommand implements SubCommand {

    private final SimpleWebChat plugin;

    public IgnoreListCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "ignorelist";
    }

    @Override
    public String getPermission() {
        // With no permission, any sender reaches execute; the Player check there turns away the
        // console.
        return null;
    }

    @Override
    public String getDescription() {
        return "List all players and web users you are currently ignoring";
    }

    @Override
    public String getUsage() {
        return "/webchat ignorelist";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Only in-game players have ignore lists.", NamedTextColor.RED)));
            return true;
        }

        PlayerPreferenceManager prefManager = plugin.getPlayerPreferenceManager();
        // The manager can be null, so it is checked before reading the set.
        if (prefManager == null) {
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text("Player preferences are currently unavailable.", NamedTextColor.RED)));
            return true;
        }

        // The set is read by the player's UUID, the same key that IgnoreCommand writes under.
        Set<String> ignored = prefManager.getIgnoredUsers(player.getUniqueId());
        // Returning early here means the list below is never built with a count of zero.
        if (ignored.isEmpty()) {
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text("You are not currently ignoring any users.", NamedTextColor.GRAY)));
            return true;
        }

        // For {"Alex", "Steve"}, the message reads "Ignored users (2): Alex, Steve".
        Component listComp = WebChatCommand.PREFIX.append(Component.text("Ignored users (" + ignored.size() + "): ", NamedTextColor.GRAY));
        boolean first = true;
        // Names appear in whatever order the returned set iterates; a separator goes before every
        // name except the first.
        for (String user : ignored) {
            if (!first) {
                listComp = listComp.append(Component.text(", ", NamedTextColor.DARK_GRAY));
            }
            listComp = listComp.append(Component.text(user, NamedTextColor.YELLOW));
            first = false;
        }
        player.sendMessage(listComp);
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // The command takes no arguments, so there is nothing to complete.
        return Collections.emptyList();
    }
}
