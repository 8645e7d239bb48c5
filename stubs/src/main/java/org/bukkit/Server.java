/*
 * Stand-in for the Paper API: the running server. It keeps the players (online and seen before),
 * operators (ops.txt), ban lists, plug-in commands with their permissions' defaults, the
 * scheduler and the listeners, and carries out what players and the console do: joining, leaving,
 * chatting, dying and running commands. Chat lines reach everyone as "<name> text".
 */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    private final File root;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, Player> online = new ConcurrentHashMap<>();
    private final Map<UUID, Player> known = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final BanList nameBans;
    private final BanList ipBans;

    public Server(File root) {
        this.root = root;
        root.mkdirs();
        this.nameBans = new BanList(new File(root, "banned-players.txt"));
        this.ipBans = new BanList(new File(root, "banned-ips.txt"));
        try {
            File opsFile = new File(root, "ops.txt");
            if (opsFile.exists()) ops.addAll(Files.readAllLines(opsFile.toPath()));
        } catch (IOException ignored) {
        }
        Bukkit.setServer(this);
    }

    public BukkitScheduler getScheduler() { return scheduler; }

    public PluginManager getPluginManager() { return pluginManager; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public File getUpdateFolderFile() { return new File(root, "plugins/update"); }

    /**
     * This stub always gives the fixed default text, unlike Paper, which returns the motd set in
     * server.properties.
     */
    public String getMotd() { return "A Minecraft Server"; }

    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }

    public Player getPlayer(UUID uuid) {
        Player player = known.get(uuid);
        return player != null && player.isOnline() ? player : null;
    }

    /** The name is matched ignoring case, as on Paper. */
    public Player getPlayerExact(String name) {
        return name == null ? null : online.get(name.toLowerCase(Locale.ROOT));
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = known.get(uuid);
        if (player != null) return player;
        return new OfflinePlayer() {
            public String getName() { return null; }
            public UUID getUniqueId() { return uuid; }
            public boolean isOp() { return false; }
        };
    }

    public BanList getBanList(BanList.Type type) { return type == BanList.Type.IP ? ipBans : nameBans; }

    /** Sends the message to every online player and the console; returns how many players got it. */
    public int broadcast(Component message) {
        Collection<Player> players = getOnlinePlayers();
        players.forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return players.size();
    }

    public boolean isOp(String name) { return ops.contains(name.toLowerCase(Locale.ROOT)); }

    public void setOp(String name) {
        ops.add(name.toLowerCase(Locale.ROOT));
        try {
            Files.write(new File(root, "ops.txt").toPath(), ops);
        } catch (IOException ignored) {
        }
    }

    /** A declared default of true, false, op or not op; anything undeclared needs op. */
    public boolean permissionDefault(String permission, boolean op) {
        // Only these spellings are read here, unlike Bukkit, which also takes others such as
        // "isop", "operator" and "admin".
        String def = permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT);
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    /** Takes the commands and permissions a plug-in declares in plugin.yml. */
    @SuppressWarnings("unchecked")
    public void registerDeclared(PluginDescriptionFile description) {
        description.getCommands().forEach((name, settings) -> {
            Map<String, Object> s = settings != null ? settings : Map.of();
            Object aliases = s.get("aliases");
            List<String> aliasList = aliases instanceof List<?> l ? (List<String>) l
                    : aliases != null ? List.of(aliases.toString()) : List.of();
            String usage = String.valueOf(s.getOrDefault("usage", "/" + name));
            PluginCommand command = new PluginCommand(name, usage);
            commands.put(name.toLowerCase(Locale.ROOT), command);
            aliasList.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        });
        description.getPermissions().forEach((name, settings) ->
                permissionDefaults.put(name, String.valueOf(settings != null ? settings.getOrDefault("default", "op") : "op")));
    }

    public PluginCommand getPluginCommand(String name) {
        PluginCommand command = commands.get(name.toLowerCase(Locale.ROOT));
        // In this stub an alias gives null, because only the command's own name passes the check,
        // unlike Bukkit, whose lookup also resolves aliases.
        return command != null && command.getName().equalsIgnoreCase(name) ? command : null;
    }

    /** Returns null, with a line at the console, when the name or address is banned. */
    public Player join(String name, String ip) {
        if (nameBans.isBanned(name) || ipBans.isBanned(ip)) {
            console.sendMessage(Component.text(name + " (" + ip + ") may not join: banned."));
            return null;
        }
        Player player = new Player(name);
        try {
            player.setAddress(new InetSocketAddress(InetAddress.getByName(ip), 25565));
        } catch (IOException e) {
            throw new IllegalArgumentException("Not an IP address: " + ip);
        }
        player.setOnline(true);
        known.put(player.getUniqueId(), player);
        online.put(name.toLowerCase(Locale.ROOT), player);
        PlayerJoinEvent event = pluginManager.callEvent(new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW)));
        if (event.joinMessage() != null) broadcast(event.joinMessage());
        return player;
    }

    public void quit(Player player) {
        if (!player.isOnline()) return;
        PlayerQuitEvent event = pluginManager.callEvent(new PlayerQuitEvent(Component.text(player.getName() + " left the game", NamedTextColor.YELLOW)));
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        player.setOnline(false);
        if (event.quitMessage() != null) broadcast(event.quitMessage());
    }

    public void death(Player player, String message) {
        PlayerDeathEvent event = pluginManager.callEvent(new PlayerDeathEvent(Component.text(message)));
        if (event.deathMessage() != null) broadcast(event.deathMessage());
    }

    /** Fired on the calling thread, as Paper fires chat off the main thread. */
    public void chat(Player player, String text) {
        AsyncChatEvent event = pluginManager.callEvent(new AsyncChatEvent(player, Component.text(text)));
        if (!event.isCancelled()) {
            broadcast(Component.text("<" + player.getName() + "> ").append(event.message()));
        }
    }

    public void consoleCommand(String line) {
        ServerCommandEvent event = pluginManager.callEvent(new ServerCommandEvent(line));
        if (!event.isCancelled()) dispatch(console, event.getCommand());
    }

    public void playerCommand(Player player, String line) {
        String withSlash = line.startsWith("/") ? line : "/" + line;
        PlayerCommandPreprocessEvent event = pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, withSlash));
        if (!event.isCancelled()) dispatch(player, event.getMessage().substring(1));
    }

    /** Runs a command line for the sender: say, or a plug-in command found by name or alias. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (label.equalsIgnoreCase("say") || label.equalsIgnoreCase("minecraft:say")) {
            if (!sender.hasPermission("minecraft.command.say")) {
                sender.sendMessage(Component.text("You do not have permission to use this command."));
                return true;
            }
            if (args.length > 0) broadcast(Component.text("[" + (sender instanceof Player ? sender.getName() : "Server") + "] " + String.join(" ", args)));
            return true;
        }
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        // The command's own permission from plugin.yml is not checked here, unlike Bukkit, which
        // tests it before the executor runs.
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        if (!command.getExecutor().onCommand(sender, command, label, args)) {
            // The usage text is sent as declared, unlike Bukkit, which replaces "<command>" with
            // the label used and sends each line separately.
            sender.sendMessage(Component.text(command.getUsage()));
        }
        return true;
    }

    public void shutdown() {
        scheduler.shutdown();
    }
}
