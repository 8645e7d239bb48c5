/*
 * Shows or changes the room-wide slowmode held by a ChatControlManager. With no arguments it
 * reports the current interval and the time until it lifts. The words "off", "0", "0s", "disable"
 * or any non-positive number call setSlowmode(0, 0). Otherwise the first argument is parsed as
 * whole seconds and an optional second argument as a duration, and both are passed to setSlowmode.
 */
package com.github.dordario.simplewebchat.commands.subcommands;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.SubCommand;
import com.github.dordario.simplewebchat.commands.WebChatCommand;
import com.github.dordario.simplewebchat.managers.ChatControlManager;
import com.github.dordario.simplewebchat.managers.WebServerManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

/**
 * Controls the room-wide chat slowmode interval and optional expiration duration.
 * Usage: /webchat slowmode [off|interval] [duration]
 */
public class SlowmodeCommand implements SubCommand {
    private final SimpleWebChat plugin;
    /**
     * Optional manager passed in by the two-argument constructor; null means it is fetched from
     * the plugin on each run.
     */
    private final ChatControlManager chatControlManager;

    public SlowmodeCommand(SimpleWebChat plugin) {
        this(plugin, null);
    }

    public SlowmodeCommand(SimpleWebChat plugin, ChatControlManager chatControlManager) {
        this.plugin = plugin;
        this.chatControlManager = chatControlManager;
    }

    @Override
    public String getName() {
        return "slowmode";
    }

    @Override
    public String getPermission() {
        return WebChatCommand.ADMIN_PERMISSION;
    }

    @Override
    public String getDescription() {
        return "Configure room-wide chat slowmode interval and duration";
    }

    @Override
    public String getUsage() {
        return "/webchat slowmode <off|interval> [duration]";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Resolved on every call, so whatever getChatControlManager returns at that moment is used
        // when no manager was passed in.
        ChatControlManager ccm = (chatControlManager != null) ? chatControlManager : (plugin != null ? plugin.getChatControlManager() : null);
        if (ccm == null) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Chat control manager is unavailable.", NamedTextColor.RED)));
            return true;
        }

        if (args.length == 0) {
            int seconds = ccm.getSlowmodeSeconds();
            // An interval of zero is what this command treats as off.
            if (seconds == 0) {
                sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Slowmode is currently ", NamedTextColor.GRAY))
                    .append(Component.text("OFF", NamedTextColor.GREEN)));
            } else {
                long remainingMs = ccm.getSlowmodeRemainingMs();
                // A remaining time of zero or less is shown as "Indefinite". That happens, for
                // example, after setSlowmode was given durationMs 0.
                String durStr = remainingMs > 0
                    ? " (Auto-lifts in: " + WebServerManager.formatDuration(remainingMs) + ")"
                    : " (Indefinite)";
                sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Slowmode is currently ", NamedTextColor.GRAY))
                    .append(Component.text(seconds + "s per message", NamedTextColor.YELLOW))
                    .append(Component.text(durStr, NamedTextColor.GRAY)));
            }
            return true;
        }

        // Lowercased with Locale.ROOT, so "OFF" and "5S" match the literals below and parse the
        // same in every locale.
        String target = args[0].toLowerCase(Locale.ROOT);
        if ("off".equals(target) || "0".equals(target) || "0s".equals(target) || "disable".equals(target)) {
            ccm.setSlowmode(0, 0L);
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Slowmode has been disabled.", NamedTextColor.GREEN)));
            return true;
        }

        int seconds;
        try {
            // Every "s" is removed, not just a trailing one, so both "5s" and "s5" give 5. "5m"
            // throws and gets the invalid-interval message, so the interval accepts seconds only.
            seconds = Integer.parseInt(target.replace("s", "").trim());
            // Zero or negative values such as "-3s" (which parses to -3) disable slowmode rather
            // than being rejected.
            if (seconds <= 0) {
                ccm.setSlowmode(0, 0L);
                sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Slowmode has been disabled.", NamedTextColor.GREEN)));
                return true;
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Invalid slowmode interval. Example: /webchat slowmode 5s", NamedTextColor.RED)));
            return true;
        }

        long durationMs = 0;
        if (args.length >= 2) {
            // The fallback is -1. Any result that is not positive, including text parseDurationMs
            // cannot read, leaves durationMs at 0, meaning indefinite, and no error is shown.
            long parsed = SimpleWebChat.parseDurationMs(args[1], -1L);
            if (parsed > 0) {
                durationMs = parsed;
            }
        }

        ccm.setSlowmode(seconds, durationMs);
        // For example, "slowmode 5s 30m" reports the 5-second interval and the 30-minute duration
        // as formatted by formatDuration.
        String durStr = durationMs > 0 ? " for " + WebServerManager.formatDuration(durationMs) : " indefinitely";
        sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Set slowmode interval to " + seconds + "s" + durStr + ".", NamedTextColor.GREEN)));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            // Fixed interval suggestions, filtered against the partial first argument.
            return WebChatCommand.filterMatches(Arrays.asList("off", "3s", "5s", "10s", "15s", "30s", "60s"), args[0]);
        }
        // Duration suggestions are skipped only after the literal "off". Other off aliases, such
        // as "0", still get them.
        if (args.length == 2 && !"off".equalsIgnoreCase(args[0])) {
            return WebChatCommand.filterMatches(Arrays.asList("15m", "30m", "1h", "2h"), args[1]);
        }
        return Collections.emptyList();
    }
}
