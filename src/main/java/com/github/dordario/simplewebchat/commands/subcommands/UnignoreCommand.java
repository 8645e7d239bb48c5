/*
 * Lets an in-game player take one name off their own whisper ignore list, which
 * PlayerPreferenceManager keeps per player UUID. execute checks the sender type, the argument and
 * the manager, then reports whether removeIgnored removed anything. Tab completion reads the same
 * player's ignored set from the same manager, so suggestions are exactly the names that can
 * currently be removed.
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

/**
 * Subcommand to remove a target from the personal whisper ignore list.
 */
public class UnignoreCommand implements SubCommand {
    private final SimpleWebChat plugin;

    public UnignoreCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "unignore";
    }

    @Override
    public String getPermission() {
        return null; // Players can always manage their personal preferences
    }

    @Override
    public String getDescription() {
        return "Stop ignoring whispers from a player or web chatter";
    }

    @Override
    public String getUsage() {
        return "/webchat unignore <name>";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Ignore lists are looked up by player UUID, so the console and other non-player senders
        // have none to edit.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Only in-game players have ignore lists.", NamedTextColor.RED)));
            return true;
        }
        if (args.length < 1) {
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text("Usage: " + getUsage(), NamedTextColor.RED)));
            return true;
        }

        // Fetched on each call and null-checked, so the command answers with a message rather than
        // failing while preferences are unavailable.
        PlayerPreferenceManager prefManager = plugin.getPlayerPreferenceManager();
        if (prefManager == null) {
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text("Player preferences are currently unavailable.", NamedTextColor.RED)));
            return true;
        }

        // Only the first word is used, trimmed, and any further words are ignored. How the name is
        // matched against stored entries is up to removeIgnored.
        String target = args[0].trim();
        boolean removed = prefManager.removeIgnored(player.getUniqueId(), target);
        // A false result covers every case where nothing was removed, reported as "not currently
        // ignoring".
        if (removed) {
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text("Unignored ", NamedTextColor.GREEN))
                .append(Component.text(target, NamedTextColor.YELLOW))
                .append(Component.text(". You can now receive private whispers from them.", NamedTextColor.GREEN)));
        } else {
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text("You are not currently ignoring ", NamedTextColor.RED))
                .append(Component.text(target, NamedTextColor.YELLOW))
                .append(Component.text(".", NamedTextColor.RED)));
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // The pattern-matching instanceof binds player within the same condition. Completion runs
        // only for the first argument and only while the manager exists.
        if (args.length == 1 && sender instanceof Player player && plugin.getPlayerPreferenceManager() != null) {
            Set<String> ignored = plugin.getPlayerPreferenceManager().getIgnoredUsers(player.getUniqueId());
            // The player's own ignored names are the candidates, narrowed against the partial
            // text.
            return WebChatCommand.filterMatches(ignored, args[0]);
        }
        return Collections.emptyList();
    }
}
