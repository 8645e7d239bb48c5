/*
 * Stand-in for the Paper API: the console typed a command line; a cancelled one is not run.
 */
package org.bukkit.event.server;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class ServerCommandEvent extends Event implements Cancellable {
    private final String command;
    private boolean cancelled;

    public ServerCommandEvent(String command) {
        this.command = command;
    }

    public String getCommand() { return command; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
