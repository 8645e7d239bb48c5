/*
 * Handles the admin reload: it announces the reload, calls reloadPluginConfig, then reports what
 * the returned ReloadResult says. Extra lines appear only when expired player-IP links were pruned
 * or the configured port differs from the running one. This command does nothing with the port
 * beyond reporting it.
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

public class ReloadCommand implements SubCommand {
    private final SimpleWebChat plugin;

    public ReloadCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "reload";
    }

    @Override
    public String getPermission() {
        return WebChatCommand.ADMIN_PERMISSION;
    }

    @Override
    public String getDescription() {
        return "Hot-reload configuration without disconnecting clients";
    }

    @Override
    public String getUsage() {
        return "/webchat reload";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Sent before the reload call, so the sender sees it first. If reloadPluginConfig throws,
        // the success line below is never sent.
        sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Reloading configuration...", NamedTextColor.YELLOW)));
        
        SimpleWebChat.ReloadResult result = plugin.reloadPluginConfig();
        
        sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Configuration reloaded successfully.", NamedTextColor.GREEN)));
        // A count of zero adds nothing, so a plain reload shows only the two lines above.
        if (result.prunedIps() > 0) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Pruned " + result.prunedIps() + " expired player-IP link(s).", NamedTextColor.GRAY)));
        }
        if (result.portChanged()) {
            // Both ports come from the result record, so the wording depends only on what
            // reloadPluginConfig reported.
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Note: 'web-server-port' was changed in config.yml (from " + result.currentPort() + " to " + result.newPort() + "). Changing the port requires a full server restart.", NamedTextColor.GOLD)));
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        return Collections.emptyList();
    }
}
