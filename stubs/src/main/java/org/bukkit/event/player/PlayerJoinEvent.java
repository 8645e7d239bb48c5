/*
 * Stand-in for the Paper API: a player joined; the join message is shown to everyone after.
 */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerJoinEvent extends Event {
    private final Player player;
    private Component joinMessage;

    public PlayerJoinEvent(Player player, Component joinMessage) {
        this.player = player;
        this.joinMessage = joinMessage;
    }

    public Player getPlayer() { return player; }

    public Component joinMessage() { return joinMessage; }

    public void joinMessage(Component joinMessage) { this.joinMessage = joinMessage; }
}
