/*
 * Sends the sender a list of web chat commands, built from the dispatcher's registered subcommands
 * and filtered by who is asking. Under a header come three sections. The first lists link commands
 * for players allowed to link. The second lists whisper and ignore commands for players allowed to
 * whisper, and for admins. The last lists every subcommand whose permission is exactly the admin
 * permission.
 */
package com.github.dordario.simplewebchat.commands.subcommands;

import com.github.dordario.simplewebchat.commands.SubCommand;
import com.github.dordario.simplewebchat.commands.WebChatCommand;

import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class HelpCommand implements SubCommand {

    /**
     * Used to look subcommands up at run time; any name missing from the map is skipped without a
     * message.
     */
    private final WebChatCommand parent;

    public HelpCommand(WebChatCommand parent) {
        this.parent = parent;
    }

    @Override
    public String getName() {
        return "help";
    }

    @Override
    public String getPermission() {
        // With no permission, every sender can reach this, and the dispatcher also sends empty
        // input and "help" here.
        return null;
    }

    @Override
    public String getDescription() {
        return "Display available SimpleWebChat commands";
    }

    @Override
    public String getUsage() {
        return "/webchat help";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Any arguments are ignored; the output depends only on the sender's permissions and type.
        boolean isAdmin = sender.hasPermission(WebChatCommand.ADMIN_PERMISSION);
        boolean isPlayer = sender instanceof Player;
        // Linking is shown only to in-game players, so a console holding the link permission does
        // not see it.
        boolean canLink = isPlayer && sender.hasPermission(WebChatCommand.LINK_PERMISSION);

        sender.sendMessage(Component.text("=== SimpleWebChat Commands ===", NamedTextColor.GOLD, TextDecoration.BOLD));

        if (canLink) {
            SubCommand link = parent.getSubCommand("link");
            if (link != null) {
                sender.sendMessage(Component.text(link.getUsage(), NamedTextColor.YELLOW)
                        .append(Component.text(" - " + link.getDescription(), NamedTextColor.GRAY)));
            }
            SubCommand unlink = parent.getSubCommand("unlink");
            if (unlink != null) {
                sender.sendMessage(Component.text(unlink.getUsage(), NamedTextColor.YELLOW)
                        .append(Component.text(" - " + unlink.getDescription(), NamedTextColor.GRAY)));
            }
        }

        if (isPlayer && (sender.hasPermission(WebChatCommand.WHISPER_PERMISSION) || isAdmin)) {
            // A fixed list decides which commands appear and in what order in this section.
            for (String sub : List.of("msg", "reply", "whispers", "ignore", "unignore", "ignorelist")) {
                SubCommand cmd = parent.getSubCommand(sub);
                if (cmd != null) {
                    sender.sendMessage(Component.text(cmd.getUsage(), NamedTextColor.YELLOW)
                            .append(Component.text(" - " + cmd.getDescription(), NamedTextColor.GRAY)));
                }
            }
        }

        if (isAdmin) {
            // Goes through commands in registration order. A command with no permission or a
            // different permission never shows here, only in the fixed sections above.
            for (SubCommand cmd : parent.getSubCommands().values()) {
                if (WebChatCommand.ADMIN_PERMISSION.equals(cmd.getPermission())) {
                    sender.sendMessage(Component.text(cmd.getUsage(), NamedTextColor.YELLOW)
                            .append(Component.text(" - " + cmd.getDescription(), NamedTextColor.GRAY)));
                }
            }
        }

        // Always reports success, so Bukkit never adds its own usage text.
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        return Collections.emptyList();
    }
}
