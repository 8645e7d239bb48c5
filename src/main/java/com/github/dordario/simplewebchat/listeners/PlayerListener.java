/*
 * Forwards player join, quit and death to the web server manager. Join and quit always refresh the
 * online-player list. When the matching broadcast setting is on, the event's message component is
 * flattened to plain text and sent as a server event typed "join", "quit" or "death". A message
 * that is null or blank is skipped, so when the event's message has been removed or emptied, no
 * web copy is sent.
 */
package com.github.dordario.simplewebchat.listeners;

import com.github.dordario.simplewebchat.SimpleWebChat;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {
    private final SimpleWebChat plugin;

    public PlayerListener(SimpleWebChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // trackPlayer runs before the web server check, so players are tracked even when the
        // manager is null.
        plugin.trackPlayer(player);
        if (plugin.getWebServerManager() != null) {
            // The online list is refreshed whether or not join broadcasting is enabled.
            plugin.getWebServerManager().broadcastOnlinePlayers();
            if (plugin.isBroadcastJoin()) {
                Component joinComp = event.joinMessage();
                if (joinComp != null) {
                    // Plain-text serialization drops colours and formatting. The trim and isBlank
                    // check then stop an empty or whitespace-only message from being broadcast.
                    String message = PlainTextComponentSerializer.plainText().serialize(joinComp).trim();
                    if (!message.isBlank()) {
                        plugin.getWebServerManager().broadcastServerEvent("join", message);
                    }
                }
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (plugin.getWebServerManager() != null) {
            // As on join, the player list refresh is independent of the quit broadcast setting.
            plugin.getWebServerManager().broadcastOnlinePlayers();
            if (plugin.isBroadcastQuit()) {
                Component quitComp = event.quitMessage();
                if (quitComp != null) {
                    String message = PlainTextComponentSerializer.plainText().serialize(quitComp).trim();
                    if (!message.isBlank()) {
                        plugin.getWebServerManager().broadcastServerEvent("quit", message);
                    }
                }
            }
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Deaths do not change who is online, so only the message broadcast is done here, and only
        // when both the manager exists and death broadcasting is on.
        if (plugin.getWebServerManager() != null && plugin.isBroadcastDeath()) {
            Component deathComp = event.deathMessage();
            if (deathComp != null) {
                String message = PlainTextComponentSerializer.plainText().serialize(deathComp).trim();
                if (!message.isBlank()) {
                    plugin.getWebServerManager().broadcastServerEvent("death", message);
                }
            }
        }
    }
}
