/*
 * Lets an in-game player answer the last whisper they received. execute checks three things in
 * order: that the sender is a Player, that at least one word was given, and that a WhisperManager
 * exists. It then joins every argument into one message and hands it to sendReplyFromPlayer. This
 * command only sends feedback when the result reports a failure.
 */
package com.github.dordario.simplewebchat.commands.subcommands;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.SubCommand;
import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.github.dordario.simplewebchat.managers.WhisperManager;

import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Quick reply to the last whisper received.
 * Usage: /webchat reply <message>
 * Only Minecraft players may use this command.
 */
public class ReplyCommand implements SubCommand {

    private final SimpleWebChat plugin;

    public ReplyCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @Override public String getName()        { return "reply"; }
    @Override public String getPermission()  { return WebChatCommand.WHISPER_PERMISSION; }
    @Override public String getDescription() { return "Quick reply to the last whisper received"; }
    @Override public String getUsage()       { return "/webchat reply <message>"; }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // The console and other non-player senders are refused, because sendReplyFromPlayer needs
        // a Player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Only in-game players can reply to whispers.", NamedTextColor.RED)));
            return true;
        }
        if (args.length < 1) {
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text("Usage: " + getUsage(), NamedTextColor.RED)));
            return true;
        }
        // Checked at call time, so the command still answers sensibly while the whisper manager is
        // missing.
        if (plugin.getWhisperManager() == null) {
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text("Whisper manager is not available.", NamedTextColor.RED)));
            return true;
        }
        // Every argument becomes part of the message, joined with single spaces. For example,
        // ["hi", "there"] becomes "hi there".
        String message = String.join(" ", args);
        WhisperManager.WhisperResult result = plugin.getWhisperManager().sendReplyFromPlayer(player, message);

        // On success nothing is sent from here. The failure text is the manager's errorMessage,
        // shown in red.
        if (!result.success()) {
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text(result.errorMessage(), NamedTextColor.RED)));
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Replies have free-form text, so no completions are offered.
        return Collections.emptyList();
    }
}
