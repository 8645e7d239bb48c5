/*
 * Stand-in for the Paper API: a player left; the quit message is shown to everyone after.
 */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerQuitEvent extends Event {
    private final Player player;
    private Component quitMessage;

    public PlayerQuitEvent(Player player, Component quitMessage) {
        this.player = player;
        this.quitMessage = quitMessage;
    }

    public Player getPlayer() { return player; }

    public Component quitMessage() { return quitMessage; }

    public void quitMessage(Component quitMessage) { this.quitMessage = quitMessage; }
}
