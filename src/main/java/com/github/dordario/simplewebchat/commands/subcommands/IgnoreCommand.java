/*
 * Adds a name to the calling player's ignore list in the player preference manager. It refuses
 * console senders, a missing argument, an unavailable manager and the player's own name. For the
 * first argument, tab completion offers recipient names from the whisper manager.
 */
package com.github.dordario.simplewebchat.commands.subcommands;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.SubCommand;
import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.github.dordario.simplewebchat.managers.PlayerPreferenceManager;

import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class IgnoreCommand implements SubCommand {

    private final SimpleWebChat plugin;

    public IgnoreCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "ignore";
    }

    @Override
    public String getPermission() {
        // With no permission, the dispatcher lets any sender through, so the Player check in
        // execute is the only gate.
        return null;
    }

    @Override
    public String getDescription() {
        return "Ignore private whispers from a player or web chatter";
    }

    @Override
    public String getUsage() {
        return "/webchat ignore <name>";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Ignore lists are stored per player UUID, which a console sender does not have.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Only in-game players have ignore lists.", NamedTextColor.RED)));
            return true;
        }

        // Only the first argument is used; anything after it is ignored.
        if (args.length < 1) {
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text("Usage: " + getUsage(), NamedTextColor.RED)));
            return true;
        }

        PlayerPreferenceManager prefManager = plugin.getPlayerPreferenceManager();
        // The manager can be null, so it is checked before any lookup and the player is told
        // rather than the command failing.
        if (prefManager == null) {
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text("Player preferences are currently unavailable.", NamedTextColor.RED)));
            return true;
        }

        String target = args[0].trim();
        // The self check ignores case, so a player named Steve cannot ignore "steve". It compares
        // only against the exact player name, so "Steve_web" is not caught here.
        if (target.equalsIgnoreCase(player.getName())) {
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text("You cannot ignore yourself.", NamedTextColor.RED)));
            return true;
        }

        // The trimmed text goes to addIgnored as typed, without the "_web" stripping used
        // elsewhere. A false result is reported as the name already being ignored.
        boolean added = prefManager.addIgnored(player.getUniqueId(), target);
        if (added) {
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text("Ignored ", NamedTextColor.GREEN))
                    .append(Component.text(target, NamedTextColor.YELLOW))
                    .append(Component.text(". You will no longer receive private whispers from them.", NamedTextColor.GREEN)));
        } else {
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text("You are already ignoring ", NamedTextColor.RED))
                    .append(Component.text(target, NamedTextColor.YELLOW))
                    .append(Component.text(".", NamedTextColor.RED)));
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Completion is offered only for the first argument and only while a whisper manager
        // exists; otherwise the list is empty.
        if (args.length == 1 && plugin.getWhisperManager() != null) {
            return plugin.getWhisperManager().getRecipientTabCompletions(sender, args[0]);
        }
        return Collections.emptyList();
    }
}
