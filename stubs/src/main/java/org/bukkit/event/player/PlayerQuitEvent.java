/*
 * Stand-in for the Paper API: a player left; the quit message is shown to everyone after.
 */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

public class PlayerQuitEvent extends Event {
    private Component quitMessage;

    public PlayerQuitEvent(Component quitMessage) {
        this.quitMessage = quitMessage;
    }

    public Component quitMessage() { return quitMessage; }

    public void quitMessage(Component quitMessage) { this.quitMessage = quitMessage; }
}
