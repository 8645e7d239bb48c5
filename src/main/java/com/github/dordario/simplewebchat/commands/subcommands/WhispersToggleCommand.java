/*
 * Lets an in-game player view or change their own whisper privacy mode, which is kept in the
 * player preference manager and keyed by the player's UUID. With no argument it prints the current
 * mode. With an argument it maps the word, via a set of aliases, to a WhisperMode, stores it and
 * confirms. Tab completion offers only the three short names, and every path returns true.
 */
package com.github.dordario.simplewebchat.commands.subcommands;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.SubCommand;
import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.github.dordario.simplewebchat.managers.PlayerPreferenceManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class WhispersToggleCommand implements SubCommand {
    private final SimpleWebChat plugin;

    public WhispersToggleCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "whispers";
    }

    @Override
    public String getPermission() {
        return null;
    }

    @Override
    public String getDescription() {
        return "Configure whisper privacy mode (all, linked, off)";
    }

    @Override
    public String getUsage() {
        return "/webchat whispers [all|linked|off]";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Preferences are stored per player UUID, so console and other non-player senders have
        // nothing to read or set.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Only in-game players have whisper preferences.", NamedTextColor.RED)));
            return true;
        }

        PlayerPreferenceManager prefManager = plugin.getPlayerPreferenceManager();
        if (prefManager == null) {
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text("Player preferences are currently unavailable.", NamedTextColor.RED)));
            return true;
        }

        if (args.length == 0) {
            // Just print their current status if no argument is entered
            PlayerPreferenceManager.WhisperMode currentMode = prefManager.getWhisperMode(player.getUniqueId());
            // The enum name is lowercased for display, so LINKED_ONLY shows as "linked_only" even
            // though the suggested input is "linked".
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text("Your whisper mode is currently set to: ", NamedTextColor.GRAY))
                    .append(Component.text(currentMode.name().toLowerCase(Locale.ROOT), NamedTextColor.YELLOW))
                    .append(Component.text(". Type ", NamedTextColor.GRAY))
                    .append(Component.text("/webchat whispers <all|linked|off>", NamedTextColor.YELLOW))
                    .append(Component.text(" to change it.", NamedTextColor.GRAY)));
            return true;
        }

        // Locale.ROOT makes the match case-insensitive in the same way on every server, so "ALL"
        // or "Off" work and a default locale with special casing rules cannot break the match.
        String input = args[0].toLowerCase(Locale.ROOT);
        PlayerPreferenceManager.WhisperMode targetMode;
        // Each mode accepts several spellings, for example "disable" maps to OFF. Only the first
        // argument is read and any extra words are ignored.
        switch (input) {
            case "all" -> targetMode = PlayerPreferenceManager.WhisperMode.ALL;
            case "linked", "linked_only", "linkedonly" -> targetMode = PlayerPreferenceManager.WhisperMode.LINKED_ONLY;
            case "off", "none", "disable", "disabled" -> targetMode = PlayerPreferenceManager.WhisperMode.OFF;
            // Unknown input returns before setWhisperMode, so the stored preference stays as it
            // was.
            default -> {
                player.sendMessage(WebChatCommand.PREFIX.append(Component.text("Invalid mode. Available: all, linked, off", NamedTextColor.RED)));
                return true;
            }
        }

        // The confirmation echoes the enum name, not what was typed, so "none" is confirmed as
        // "off".
        prefManager.setWhisperMode(player.getUniqueId(), targetMode);
        player.sendMessage(WebChatCommand.PREFIX.append(Component.text("Whisper privacy mode set to: ", NamedTextColor.GREEN))
                .append(Component.text(targetMode.name().toLowerCase(Locale.ROOT), NamedTextColor.AQUA)));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            // Only the three short names are suggested, narrowed by WebChatCommand.filterMatches
            // against the partial first argument, and the longer aliases are accepted but never
            // offered.
            return WebChatCommand.filterMatches(Arrays.asList("all", "linked", "off"), args[0]);
        }
        return Collections.emptyList();
    }
}
