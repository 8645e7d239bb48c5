/*
 * Shows or sets the room-wide chat lockdown held by ChatControlManager. GUESTS stops web guests
 * from chatting and ALL stops everyone but admins and operators, in game and on the web; OFF
 * lifts it. An optional duration lifts it automatically, and the remaining words form the reason.
 * With no argument it reports the current level, who set it, the time left and the reason.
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

public class LockdownCommand implements SubCommand {
    /**
     * Lowercase words accepted as levels. The first argument is lowercased before the membership
     * test, so "GUESTS" or "Guests" also pass, and fromString only ever sees one of these three.
     */
    private static final List<String> LEVELS = Arrays.asList("off", "guests", "all");

    private final SimpleWebChat plugin;

    public LockdownCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "lockdown";
    }

    @Override
    public String getPermission() {
        // Setting or lifting a lockdown needs the admin permission. Only reading the current state
        // goes through the same gate.
        return WebChatCommand.ADMIN_PERMISSION;
    }

    @Override
    public String getDescription() {
        return "Lock chat for guests or everyone, with an optional duration";
    }

    @Override
    public String getUsage() {
        return "/webchat lockdown <off|guests|all> [duration] [reason]";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        ChatControlManager ccm = plugin.getChatControlManager();
        // Without the manager there is nothing to read or set, so even the status query stops
        // here.
        if (ccm == null) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Chat control manager is unavailable.", NamedTextColor.RED)));
            return true;
        }

        // With no arguments the command only reports the current state and never calls
        // setLockdown.
        if (args.length == 0) {
            ChatControlManager.LockdownLevel level = ccm.getLockdownLevel();
            if (level == ChatControlManager.LockdownLevel.OFF) {
                sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Chat lockdown is currently ", NamedTextColor.GRAY))
                    .append(Component.text("OFF", NamedTextColor.GREEN)));
            } else {
                long remainingMs = ccm.getLockdownRemainingMs();
                // A positive remainder means a timed lockdown, which is shown with the time left.
                // Zero or less is labelled indefinite, which matches the 0 duration that the set
                // path stores for "until lifted".
                String durStr = remainingMs > 0
                    ? " (Auto-lifts in: " + WebServerManager.formatDuration(remainingMs) + ")"
                    : " (Indefinite)";
                // A blank reason adds nothing to the line. Otherwise it is appended after the
                // sentence's full stop.
                String reasonStr = !ccm.getLockdownReason().isBlank() ? " Reason: " + ccm.getLockdownReason() : "";
                sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Chat lockdown is currently ", NamedTextColor.GRAY))
                    .append(Component.text(level.name(), NamedTextColor.RED))
                    .append(Component.text(" by " + ccm.getLockedBy() + durStr + "." + reasonStr, NamedTextColor.GRAY)));
            }
            return true;
        }

        // Locale.ROOT keeps the lowercasing independent of the server's default locale, so the
        // match against LEVELS behaves the same everywhere.
        String levelWord = args[0].toLowerCase(Locale.ROOT);
        if (!LEVELS.contains(levelWord)) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Usage: " + getUsage(), NamedTextColor.RED)));
            return true;
        }
        ChatControlManager.LockdownLevel level = ChatControlManager.LockdownLevel.fromString(levelWord);
        // An absent or unreadable duration gives 0, which keeps the lockdown until it is lifted.
        long durationMs = args.length >= 2 ? Math.max(0L, SimpleWebChat.parseDurationMs(args[1], 0L)) : 0L;
        // The second word is always read as the duration, so the reason starts at the third. For
        // example, "all 30m spam bots" gives the reason "spam bots". "all spam" instead reads
        // "spam" as a duration, which gives 0 and no reason. Fewer than three words pass null.
        String reason = args.length >= 3 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;

        // OFF goes through the same call, carrying whatever duration, sender name and reason were
        // given. The sender's name is what the status report later shows after "by".
        ccm.setLockdown(level, durationMs, sender.getName(), reason);
        if (level == ChatControlManager.LockdownLevel.OFF) {
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Chat lockdown lifted.", NamedTextColor.GREEN)));
        } else {
            // durationMs is already clamped at zero, so only a positive value is described as a
            // length of time.
            String durStr = durationMs > 0 ? " for " + WebServerManager.formatDuration(durationMs) : " until lifted";
            sender.sendMessage(WebChatCommand.PREFIX.append(Component.text("Chat lockdown set to " + level.name() + durStr + ".", NamedTextColor.GREEN)));
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return WebChatCommand.filterMatches(LEVELS, args[0]);
        }
        // Duration suggestions appear only for the second word, and not after "off" in any letter
        // case.
        if (args.length == 2 && !"off".equalsIgnoreCase(args[0])) {
            return WebChatCommand.filterMatches(Arrays.asList("15m", "30m", "1h", "2h"), args[1]);
        }
        return Collections.emptyList();
    }
}
