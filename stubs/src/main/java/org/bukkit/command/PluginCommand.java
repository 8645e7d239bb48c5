/*
 * Stand-in for the Paper API: a command declared in plugin.yml, handed to the executor and tab
 * completer its plug-in sets.
 */
package org.bukkit.command;

public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String usage) {
        super(name, usage);
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public CommandExecutor getExecutor() { return executor; }

    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }

    public TabCompleter getTabCompleter() { return tabCompleter; }
}
