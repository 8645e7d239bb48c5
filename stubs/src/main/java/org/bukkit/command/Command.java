/*
 * Stand-in for the Paper API: a named command with its usage text.
 */
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private final String usage;

    protected Command(String name, String usage) {
        this.name = name;
        this.usage = usage;
    }

    public String getName() { return name; }

    public String getUsage() { return usage; }
}
