/*
 * Handles the "msg" subcommand of /webchat, which lets an in-game player send a private message.
 * The first argument names the recipient and the remaining words form the message. Delivery and
 * all recipient checks are left to the whisper manager, which returns a result record, and this
 * command only reports failures. Tab completion for the recipient slot also comes from that
 * manager.
 */
package com.github.dordario.simplewebchat.commands.subcommands;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.SubCommand;
import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.github.dordario.simplewebchat.managers.WhisperManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class WhisperCommand implements SubCommand {
    private final SimpleWebChat plugin;

    public WhisperCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "msg";
    }

    @Override
    public String getPermission() {
        return WebChatCommand.WHISPER_PERMISSION;
    }

    @Override
    public String getDescription() {
        return "Send a private whisper to an in-game player or web chatter";
    }

    @Override
    public String getUsage() {
        return "/webchat msg <recipient> <message>";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Non-player senders are refused because sendFromPlayer takes a Player as the sender, and
        // every branch returns true, even on refusal.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Only in-game players can send private whispers.", NamedTextColor.RED)));
            return true;
        }

        // A recipient plus at least one message word is required, so args ["Steve"] (length 1)
        // prints the usage line instead.
        if (args.length < 2) {
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text("Usage: " + getUsage(), NamedTextColor.RED)));
            return true;
        }

        // The manager getter can return null, so it is checked here and again in tabComplete
        // before any call on it.
        if (plugin.getWhisperManager() == null) {
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text("Whisper manager is not available.", NamedTextColor.RED)));
            return true;
        }

        String target = args[0];
        // The words after the recipient are rejoined with single spaces, so ["Steve","hi","there"]
        // gives target "Steve" and message "hi there".
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        WhisperManager.WhisperResult result = plugin.getWhisperManager().sendFromPlayer(player, target, message);
        // Only a failure is shown to the sender here, with the manager's own error text, and
        // success output is left to the manager.
        if (!result.success()) {
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text(result.errorMessage(), NamedTextColor.RED)));
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Only the first argument, the recipient, is completed, and message words get no
        // suggestions.
        if (args.length == 1 && plugin.getWhisperManager() != null) {
            return plugin.getWhisperManager().getRecipientTabCompletions(sender, args[0]);
        }
        return Collections.emptyList();
    }
}
