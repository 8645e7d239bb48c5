/*
 * Lets an in-game player cut every web link tied to their UUID. It first revokes the stored links
 * through PlayerLinkManager, then, if a web server manager exists, closes the live sessions bound
 * to that UUID. Only the stored-link count decides which message the player sees.
 */
package com.github.dordario.simplewebchat.commands.subcommands;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.SubCommand;
import com.github.dordario.simplewebchat.commands.WebChatCommand;

import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UnlinkCommand implements SubCommand {
    private final SimpleWebChat plugin;

    public UnlinkCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "unlink";
    }

    @Override
    public String getPermission() {
        return null; // anyone linked can unlink
    }

    @Override
    public String getDescription() {
        return "Revoke all linked web browser sessions for your account";
    }

    @Override
    public String getUsage() {
        return "/webchat unlink";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Links are keyed by player UUID, so only a Player sender has anything to revoke.
        if (sender instanceof Player player) {
            
            // Revoke all stored links that belong to this player
            int revoked = plugin.getPlayerLinkManager().revokeAllForPlayer(player.getUniqueId());
            
            // Revoke any active web sessions bound to this player
            if (plugin.getWebServerManager() != null) {
                // Runs even when revoked is zero, so live sessions are closed even if no stored
                // link remained.
                plugin.getWebServerManager().revokeActiveSessionsForPlayer(player.getUniqueId());
            }
            
            // A player whose live sessions were closed but who had no stored links still gets the
            // "no active linked web sessions" message.
            if (revoked > 0) {
                player.sendMessage(WebChatCommand.PREFIX.append(Component.text("Revoked " + revoked + " linked web session(s) for your account.", NamedTextColor.GREEN)));
            } else {
                player.sendMessage(WebChatCommand.PREFIX.append(Component.text("You have no active linked web sessions.", NamedTextColor.YELLOW)));
            }
            return true;
        } else {
            // The console and command blocks are refused here, with no call made to either
            // manager.
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Only in-game players can unlink accounts.", NamedTextColor.RED)));
            return true;
        }
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        return Collections.emptyList();
    }
}
