/*
 * Mirrors in-game chat and /say commands to the web server manager, and gates chat for muted or
 * rate-controlled players. AsyncChatEvent is handled twice in order. The LOW-priority gate cancels
 * messages from muted players or ones refused by the chat control manager. The MONITOR handler,
 * which ignores cancelled events, sees only messages that got through, and it records and
 * broadcasts them. Console and player /say commands are parsed by extractSayMessage and broadcast
 * under a bracketed sender label. Every manager can be null and is checked before use.
 */
package com.github.dordario.simplewebchat.listeners;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.managers.ChatControlManager;
import com.github.dordario.simplewebchat.managers.WebServerManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class ChatListener implements Listener {
    private final SimpleWebChat plugin;

    public ChatListener(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    /**
     * LOW runs before NORMAL and later handlers, and a cancel here keeps the message out of
     * onAsyncChat because that handler skips cancelled events.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlayerChatCheckMute(AsyncChatEvent event) {
        String playerName = event.getPlayer().getName();
        // Mutes are looked up by player name, not UUID. The mute check returns early, so a muted
        // player gets only the mute notice and chat control is never consulted.
        if (plugin.getMuteStorageManager() != null && plugin.getMuteStorageManager().isPlayerMuted(playerName)) {
            event.setCancelled(true);
            long remainingMs = plugin.getMuteStorageManager().getPlayerMuteRemainingMs(playerName);
            String durationStr = WebServerManager.formatDuration(remainingMs);
            event.getPlayer().sendMessage(Component.text("[SimpleWebChat] You are currently muted for another " + durationStr + ".", NamedTextColor.RED));
            return;
        }

        if (plugin.getChatControlManager() != null) {
            // checkInGameChat only judges the message, and recording happens later in onAsyncChat,
            // once the message is known to have gone through.
            ChatControlManager.ChatCheckResult check = plugin.getChatControlManager().checkInGameChat(event.getPlayer());
            if (!check.allowed()) {
                event.setCancelled(true);
                event.getPlayer().sendMessage(Component.text("[SimpleWebChat] " + check.message(), NamedTextColor.RED));
            }
        }
    }

    /**
     * MONITOR sees the event after every other plugin has acted, so together with ignoreCancelled
     * only chat that was actually delivered is recorded and sent to the web.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        String playerName = event.getPlayer().getName();
        // Serialize with ampersand colour codes instead of section signs
        String messageText = LegacyComponentSerializer.legacyAmpersand().serialize(event.message());

        if (plugin.getChatControlManager() != null) {
            // Recording here rather than in the gate means refused or cancelled messages are never
            // recorded.
            plugin.getChatControlManager().recordInGameChat(event.getPlayer());
        }

        if (plugin.getWebServerManager() != null) {
            plugin.getWebServerManager().broadcastChat(playerName, messageText);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onServerCommand(ServerCommandEvent event) {
        String message = extractSayMessage(event.getCommand());
        if (message == null || message.isEmpty() || plugin.getWebServerManager() == null) {
            return;
        }

        plugin.getWebServerManager().broadcastChat("[Server]", message);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Only senders who could plausibly run /say, by either say permission or op status, have
        // their command mirrored to the web.
        if (!player.hasPermission("minecraft.command.say") && !player.hasPermission("bukkit.command.say") && !player.isOp()) {
            return;
        }

        String message = extractSayMessage(event.getMessage());
        if (message == null || message.isEmpty() || plugin.getWebServerManager() == null) {
            return;
        }

        // The label is the bracketed player name, for example "[Alex]", in the same slot where
        // chat uses the bare name.
        plugin.getWebServerManager().broadcastChat("[" + player.getName() + "]", message);
    }

    /**
     * Returns the text after "say " or "minecraft:say ", or null for any other command. For
     * example, "/Say  hello " is trimmed to "Say  hello", matches "say " case-insensitively, and
     * substring(4).trim() gives "hello". A bare "say" has no trailing space after trimming and
     * yields null.
     */
    private String extractSayMessage(String rawCommand) {
        if (rawCommand == null) {
            return null;
        }

        String cmd = rawCommand.trim();
        // Player commands arrive with a leading slash and console commands usually without, so
        // both forms reduce to the same text.
        if (cmd.startsWith("/")) {
            cmd = cmd.substring(1).trim();
        }

        String lower = cmd.toLowerCase(Locale.ROOT);
        if (lower.startsWith("say ") && cmd.length() > 4) {
            return cmd.substring(4).trim();
        }
        if (lower.startsWith("minecraft:say ") && cmd.length() > "minecraft:say ".length()) {
            return cmd.substring("minecraft:say ".length()).trim();
        }

        return null;
    }
}
