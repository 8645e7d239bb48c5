/*
 * Prints a report on the web server and settings, and changes nothing. It reads live figures from
 * WebServerManager when one exists; otherwise the port comes from plugin config and the session
 * counts are zero. The remaining lines come straight from plugin getters and the JVM Runtime. Each
 * line is one Component, with a gray label and a colored value.
 */
package com.github.dordario.simplewebchat.commands.subcommands;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.SubCommand;
import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.github.dordario.simplewebchat.managers.WebServerManager;

import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;

public class StatusCommand implements SubCommand {
    private final SimpleWebChat plugin;

    public StatusCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "status";
    }

    @Override
    public String getPermission() {
        return WebChatCommand.ADMIN_PERMISSION;
    }

    @Override
    public String getDescription() {
        return "View web server health, ports, and active sessions";
    }

    @Override
    public String getUsage() {
        return "/webchat status";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        WebServerManager manager = plugin.getWebServerManager();
        // A null manager counts as not running, so the report shows "Offline".
        boolean running = manager != null && manager.isRunning();
        // Without a manager, the configured port from the plugin is shown in place of the
        // manager's.
        int port = (manager != null) ? manager.getPort() : plugin.getWebServerPort();
        // Zero stands in for both session counts while no manager exists, so the line reads "0 /
        // max".
        int activeSessions = (manager != null) ? manager.getActiveSessionsCount() : 0;
        int maxSessions = plugin.getMaxSessions();
        int uniqueIps = (manager != null) ? manager.getUniqueIpCount() : 0;
        int maxPerIp = plugin.getMaxSessionsPerIp();

        Runtime runtime = Runtime.getRuntime();
        // Divided into whole MiB with integer division, so fractions are dropped. For example,
        // 1,572,863 bytes becomes 1.
        long totalMem = runtime.totalMemory() / (1024 * 1024);
        long freeMem = runtime.freeMemory() / (1024 * 1024);
        // Computed from the already truncated figures. With total 2047.9 MiB and free 0.5 MiB,
        // that gives 2047 - 0 = 2047, so used memory can be off by up to one MiB.
        long usedMem = totalMem - freeMem;
        // maxMemory is the heap ceiling, and used memory is shown against it rather than against
        // the current total.
        long maxMem = runtime.maxMemory() / (1024 * 1024);

        // Unlike the other subcommands, the status lines are sent without WebChatCommand.PREFIX.
        sender.sendMessage(Component.text("=== SimpleWebChat Status ===", NamedTextColor.GOLD, TextDecoration.BOLD));
        sender.sendMessage(Component.text("Web Server: ", NamedTextColor.GRAY)
                .append(running ? Component.text("Online", NamedTextColor.GREEN) : Component.text("Offline", NamedTextColor.RED))
                .append(Component.text(" (Port " + port + ")", NamedTextColor.DARK_GRAY)));
        sender.sendMessage(Component.text("Active Sessions: ", NamedTextColor.GRAY)
                .append(Component.text(activeSessions + " / " + maxSessions, NamedTextColor.WHITE))
                .append(Component.text(" (Unique IPs: " + uniqueIps + ", Max/IP: " + maxPerIp + ")", NamedTextColor.DARK_GRAY)));
        // The access mode is printed by its enum constant name.
        sender.sendMessage(Component.text("Access Mode: ", NamedTextColor.GRAY)
                .append(Component.text(plugin.getAccessMode().name(), NamedTextColor.AQUA))
                .append(Component.text(" (Linked Accounts: " + plugin.getPlayerLinkManager().getLinkedCount() + ")", NamedTextColor.DARK_GRAY)));
        sender.sendMessage(Component.text("Password Auth: ", NamedTextColor.GRAY)
                .append(plugin.isRequirePassword() ? Component.text("Enabled", NamedTextColor.GREEN) : Component.text("Disabled", NamedTextColor.YELLOW)));
        sender.sendMessage(Component.text("Formatting Codes: ", NamedTextColor.GRAY)
                .append(plugin.isAllowFormatting() ? Component.text("Allowed", NamedTextColor.GREEN) : Component.text("Disabled", NamedTextColor.YELLOW)));
        long decayMs = plugin.getOffenseDecayMs();
        // A decay of zero or less is shown as "Disabled".
        String decayStr = decayMs > 0 ? WebServerManager.formatDuration(decayMs) : "Disabled";
        sender.sendMessage(Component.text("Anti-Spam: ", NamedTextColor.GRAY)
                .append(Component.text("Cooldown " + plugin.getCooldownSeconds() + "s | Rate Limit " + plugin.getMaxMessagesPerMinute() + "/min | Decay " + decayStr, NamedTextColor.WHITE)));
        long retentionMs = plugin.getPlayerIpRetentionMs();
        // A retention of zero or less is shown as "Indefinite".
        String retentionStr = retentionMs > 0 ? WebServerManager.formatDuration(retentionMs) : "Indefinite";
        sender.sendMessage(Component.text("IP Retention: ", NamedTextColor.GRAY)
                .append(Component.text(retentionStr, NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("JVM Memory: ", NamedTextColor.GRAY)
                .append(Component.text(usedMem + " MB / " + maxMem + " MB", NamedTextColor.WHITE)));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        return Collections.emptyList();
    }
}
