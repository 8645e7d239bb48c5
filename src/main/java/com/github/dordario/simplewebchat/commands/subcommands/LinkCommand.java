/*
 * Gives an in-game player a one-time pairing code from PlayerLinkManager. Entering that code in the
 * web chat links the browser to the player's account until it is unlinked. The console is refused,
 * since links are keyed by player UUID.
 */
package com.github.dordario.simplewebchat.commands.subcommands;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.SubCommand;
import com.github.dordario.simplewebchat.commands.WebChatCommand;

import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LinkCommand implements SubCommand {
    private final SimpleWebChat plugin;

    public LinkCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "link";
    }

    @Override
    public String getPermission() {
        return WebChatCommand.LINK_PERMISSION;
    }

    @Override
    public String getDescription() {
        return "Get a code to link your web browser to your account";
    }

    @Override
    public String getUsage() {
        return "/webchat link";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Only in-game players can link accounts.", NamedTextColor.RED)));
            return true;
        }
        if (plugin.getPlayerLinkManager() == null) {
            player.sendMessage(WebChatCommand.PREFIX.append(Component.text("Account linking is unavailable.", NamedTextColor.RED)));
            return true;
        }

        // Asking again within ten minutes gives the same code, since the manager reuses a live one.
        String code = plugin.getPlayerLinkManager().generatePairingCode(player.getUniqueId(), player.getName());
        player.sendMessage(WebChatCommand.PREFIX.append(Component.text("Your pairing code is ", NamedTextColor.GREEN))
                .append(Component.text(code, NamedTextColor.YELLOW, TextDecoration.BOLD))
                .append(Component.text(". Enter it in the web chat within 10 minutes.", NamedTextColor.GREEN)));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        return Collections.emptyList();
    }
}
