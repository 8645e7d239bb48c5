/*
 * Routes the main web chat command and its whisper and reply aliases to registered subcommands,
 * supplies matching tab completions, and holds static helpers the subcommands share. The
 * constructor fills a name-keyed map once. Both onCommand and onTabComplete first send the whisper
 * and reply aliases straight to those subcommands. Otherwise they treat the first argument as the
 * subcommand name, check its permission and pass the remaining arguments on. HelpCommand reads the
 * same map back through getSubCommands and getSubCommand, so whatever is registered here is what
 * help can list.
 */
package com.github.dordario.simplewebchat.commands;

import com.github.dordario.simplewebchat.SimpleWebChat;
import com.github.dordario.simplewebchat.commands.subcommands.HelpCommand;
import com.github.dordario.simplewebchat.commands.subcommands.IgnoreCommand;
import com.github.dordario.simplewebchat.commands.subcommands.IgnoreListCommand;
import com.github.dordario.simplewebchat.commands.subcommands.KickCommand;
import com.github.dordario.simplewebchat.commands.subcommands.LinkCommand;
import com.github.dordario.simplewebchat.commands.subcommands.LockdownCommand;
import com.github.dordario.simplewebchat.commands.subcommands.LocknameCommand;
import com.github.dordario.simplewebchat.commands.subcommands.MuteCommand;
import com.github.dordario.simplewebchat.commands.subcommands.MutesCommand;
import com.github.dordario.simplewebchat.commands.subcommands.RedactCommand;
import com.github.dordario.simplewebchat.commands.subcommands.ReloadCommand;
import com.github.dordario.simplewebchat.commands.subcommands.RenameCommand;
import com.github.dordario.simplewebchat.commands.subcommands.ReplyCommand;
import com.github.dordario.simplewebchat.commands.subcommands.SlowmodeCommand;
import com.github.dordario.simplewebchat.commands.subcommands.StatusCommand;
import com.github.dordario.simplewebchat.commands.subcommands.UnignoreCommand;
import com.github.dordario.simplewebchat.commands.subcommands.UnlinkCommand;
import com.github.dordario.simplewebchat.commands.subcommands.UnmuteCommand;
import com.github.dordario.simplewebchat.commands.subcommands.UpdateCommand;
import com.github.dordario.simplewebchat.commands.subcommands.WarnCommand;
import com.github.dordario.simplewebchat.commands.subcommands.WhisperCommand;
import com.github.dordario.simplewebchat.commands.subcommands.WhispersToggleCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class WebChatCommand implements CommandExecutor, TabCompleter {

    /**
     * Senders with this permission see every subcommand in tab completion and the admin section of
     * help, and only they are told a subcommand name is unknown.
     */
    public static final String ADMIN_PERMISSION = "simplewebchat.admin";
    public static final String LINK_PERMISSION = "simplewebchat.link";
    public static final String WHISPER_PERMISSION = "simplewebchat.whisper";

    /**
     * Prepended to chat replies from the dispatcher and the subcommands, so their output carries
     * the same bracketed tag.
     */
    public static final Component PREFIX = Component.text("[", NamedTextColor.DARK_GRAY)
            .append(Component.text("SimpleWebChat", NamedTextColor.AQUA, TextDecoration.BOLD))
            .append(Component.text("] ", NamedTextColor.DARK_GRAY));
    /**
     * Matches by shape only: four dot-separated groups of one to three digits each, anchored at
     * both ends.
     */
    private static final Pattern IPV4_PATTERN = Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$");

    private final SimpleWebChat plugin;
    /**
     * Keyed by lowercased name; insertion order decides the order in which help lists the admin
     * commands.
     */
    private final Map<String, SubCommand> subCommands = new LinkedHashMap<>();

    public WebChatCommand(SimpleWebChat plugin) {
        this.plugin = plugin;
        // Registration runs in the constructor, so the map is complete before any command or tab
        // completion can reach this instance.
        registerSubCommands();
    }

    private void registerSubCommands() {
        // Core / Account-linking
        register(new LinkCommand(plugin));
        register(new UnlinkCommand(plugin));

        // Moderation (Staff / Admins)
        register(new MuteCommand(plugin));
        register(new UnmuteCommand(plugin));
        register(new KickCommand(plugin));
        register(new WarnCommand(plugin));
        register(new RedactCommand(plugin));
        register(new RenameCommand(plugin));
        register(new LocknameCommand(plugin));
        register(new LockdownCommand(plugin));
        register(new SlowmodeCommand(plugin));
        register(new MutesCommand(plugin));

        // Server Diagnostics
        register(new StatusCommand(plugin));
        register(new ReloadCommand(plugin));

        // Private Whispering
        register(new WhisperCommand(plugin));
        register(new ReplyCommand(plugin));
        register(new WhispersToggleCommand(plugin));

        // Ignore Management
        register(new IgnoreCommand(plugin));
        register(new UnignoreCommand(plugin));
        register(new IgnoreListCommand(plugin));

        // Plugin Utilities
        register(new UpdateCommand(plugin));
        // HelpCommand receives this dispatcher rather than the plugin so it can read the
        // registered map each time it runs.
        register(new HelpCommand(this));
    }

    public void register(SubCommand subCommand) {
        // A second subcommand with the same name, in any case, replaces the first, and the entry
        // keeps its original position in the map.
        subCommands.put(subCommand.getName().toLowerCase(), subCommand);
    }

    public Map<String, SubCommand> getSubCommands() {
        // Callers get a read-only view, so they cannot add or remove entries, but they still see
        // later register calls.
        return Collections.unmodifiableMap(subCommands);
    }

    public SubCommand getSubCommand(String name) {
        if (name == null) return null;
        // Lookup is case-insensitive because keys are stored lowercased: "MUTE" finds the "mute"
        // entry.
        return subCommands.get(name.toLowerCase());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender == null) return false;

        // Alias redirects
        if (label != null) {
            String lowerLabel = label.toLowerCase();
            // The alias itself names the subcommand, so the whole argument array goes through
            // unshifted, with null replaced by an empty array. The permission check further down
            // is not run on this path.
            if ("webmsg".equals(lowerLabel) || "wmsg".equals(lowerLabel)) {
                SubCommand msgCmd = getSubCommand("msg");
                return msgCmd != null && msgCmd.execute(sender, args != null ? args : new String[0]);
            }
            if ("webr".equals(lowerLabel) || "webreply".equals(lowerLabel)) {
                SubCommand replyCmd = getSubCommand("reply");
                return replyCmd != null && replyCmd.execute(sender, args != null ? args : new String[0]);
            }
        }

        // No arguments or "help" shows help with empty arguments and always returns true.
        // Returning true keeps Bukkit from printing the usage text.
        if (args == null || args.length == 0 || args[0].equalsIgnoreCase("help")) {
            SubCommand help = getSubCommand("help");
            if (help != null) {
                help.execute(sender, new String[0]);
            }
            return true;
        }

        String subName = args[0].toLowerCase();
        SubCommand subCommand = getSubCommand(subName);
        if (subCommand == null) {
            // Non-admins get the permission message even for names that do not exist, so for them
            // an unknown name looks the same as a forbidden one.
            if (!sender.hasPermission(ADMIN_PERMISSION)) {
                sender.sendMessage(PREFIX.append(Component.text("You do not have permission to execute this command.", NamedTextColor.RED)));
                return true;
            }
            sender.sendMessage(PREFIX.append(Component.text("Unknown subcommand. Type ", NamedTextColor.RED))
                    .append(Component.text("/" + label + " help", NamedTextColor.YELLOW))
                    .append(Component.text(" for available commands.", NamedTextColor.RED)));
            return true;
        }

        // A null permission means any sender may run the subcommand; the refusal wording is picked
        // by subcommand name.
        if (subCommand.getPermission() != null && !sender.hasPermission(subCommand.getPermission())) {
            if ("link".equals(subName)) {
                sender.sendMessage(PREFIX.append(Component.text("You do not have permission to link accounts.", NamedTextColor.RED)));
            } else if ("msg".equals(subName) || "reply".equals(subName)) {
                sender.sendMessage(PREFIX.append(Component.text("You do not have permission to send whispers.", NamedTextColor.RED)));
            } else {
                sender.sendMessage(PREFIX.append(Component.text("You do not have permission to execute this command.", NamedTextColor.RED)));
            }
            return true;
        }

        // The subcommand name is dropped before passing on: "/webchat mute Steve 10m" becomes
        // execute(sender, ["Steve", "10m"]).
        String[] subArgs = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0];
        // The subcommand's result is returned unchanged, so a false from it makes Bukkit show the
        // command's usage.
        return subCommand.execute(sender, subArgs);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // With no arguments there is nothing to complete.
        if (sender == null || args == null || args.length == 0) {
            return Collections.emptyList();
        }

        if (alias != null) {
            String lowerAlias = alias.toLowerCase();
            // Alias completion mirrors onCommand: the whole argument array goes to the subcommand,
            // since no subcommand name is typed.
            if ("webmsg".equals(lowerAlias) || "wmsg".equals(lowerAlias)) {
                SubCommand msgCmd = getSubCommand("msg");
                return msgCmd != null ? msgCmd.tabComplete(sender, args) : Collections.emptyList();
            }
            if ("webr".equals(lowerAlias) || "webreply".equals(lowerAlias)) {
                SubCommand replyCmd = getSubCommand("reply");
                return replyCmd != null ? replyCmd.tabComplete(sender, args) : Collections.emptyList();
            }
        }

        boolean isAdmin = sender.hasPermission(ADMIN_PERMISSION);

        // Completing the first word offers subcommand names.
        if (args.length == 1) {
            List<String> candidates = new ArrayList<>();
            if (isAdmin) {
                // Admins get every name except link and unlink, which are offered only to in-game
                // players who also hold the link permission.
                for (SubCommand subCmd : subCommands.values()) {
                    // Only list player link commands if an in-game player is running this
                    if ("link".equals(subCmd.getName()) || "unlink".equals(subCmd.getName())) {
                        if (sender instanceof Player && sender.hasPermission(LINK_PERMISSION)) {
                            candidates.add(subCmd.getName());
                        }
                    } else {
                        candidates.add(subCmd.getName());
                    }
                }
            } else {
                // Non-admin console senders get no candidates; players get subcommands that have
                // no permission or whose permission they hold.
                if (sender instanceof Player) {
                    for (SubCommand subCmd : subCommands.values()) {
                        if (subCmd.getPermission() == null || sender.hasPermission(subCmd.getPermission())) {
                            candidates.add(subCmd.getName());
                        }
                    }
                }
            }
            // Narrows by what was typed so far, dropping duplicates and sorting.
            return filterMatches(candidates, args[0]);
        } else if (args.length > 1) {
            String subName = args[0].toLowerCase();
            SubCommand subCommand = getSubCommand(subName);
            // Admins may complete arguments of any subcommand; others need its permission unless
            // it has none. The subcommand sees arguments without its own name.
            if (subCommand != null && (isAdmin || subCommand.getPermission() == null || sender.hasPermission(subCommand.getPermission()))) {
                String[] subArgs = Arrays.copyOfRange(args, 1, args.length);
                return subCommand.tabComplete(sender, subArgs);
            }
        }

        return Collections.emptyList();
    }

    // Static utility methods used by SubCommands

    public static String sanitizeTarget(String input) {
        // Null becomes an empty string, and surrounding spaces are trimmed.
        if (input == null) return "";
        String trimmed = input.trim();
        // The suffix test is case-insensitive, so "Steve_WEB" gives "Steve". The length check
        // leaves a bare "_web" as it is instead of reducing it to an empty string.
        if (trimmed.toLowerCase().endsWith("_web") && trimmed.length() > 4) {
            return trimmed.substring(0, trimmed.length() - 4);
        }
        return trimmed;
    }

    public static boolean isIpAddress(String input) {
        // Null, empty and whitespace-only input are never treated as an address.
        if (input == null || input.isBlank()) {
            return false;
        }
        if (IPV4_PATTERN.matcher(input).matches()) {
            return true;
        }
        // Any text with a colon and no space is also accepted as an address, so "a:b" returns
        // true.
        return input.contains(":") && !input.contains(" ");
    }

    public static List<String> filterMatches(Iterable<String> source, String prefix) {
        // A null prefix becomes empty, which every item starts with, so everything matches.
        String lowerPrefix = prefix == null ? "" : prefix.toLowerCase();
        List<String> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String item : source) {
            // Matching ignores case but duplicates are exact: for "msg", "Mute", "mute", "msg" and
            // prefix "M", the second "msg" is dropped by seen.add.
            if (item != null && item.toLowerCase().startsWith(lowerPrefix) && seen.add(item)) {
                result.add(item);
            }
        }
        // The natural String order puts uppercase first, so the example above ends as "Mute",
        // "msg", "mute".
        Collections.sort(result);
        return result;
    }
}
