/*
 * Stand-in for a Paper server: it loads the plug-in jars in plugins/ of the server root, reads
 * each plugin.yml, creates the main class with plugins/<name> as its data folder and enables it,
 * then reads console lines until "stop", which disables the plug-ins. Besides console commands
 * (such as "say hi" or "webchat status"), a line can act for a player:
 *   join <name> [ip]            quit <name>            chat <name> <text>
 *   as <name> <command line>    death <name> <message> op <name>
 * Tests drive the same server in-process through load(), line() and stop().
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer {
    private final File root;
    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public StandInServer(File root) {
        this.root = root;
        this.server = new Server(root);
    }

    public Server server() { return server; }

    public static void main(String[] args) throws Exception {
        StandInServer standIn = new StandInServer(new File(args.length > 0 ? args[0] : ".").toPath().toAbsolutePath().normalize().toFile());
        File[] jars = new File(standIn.root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars != null ? jars : new File[0]) {
            standIn.load(new URLClassLoader(new URL[]{jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        System.out.println("Done. Type \"stop\" to stop the server.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equalsIgnoreCase("stop"); ) {
            try {
                standIn.line(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
        standIn.stop();
        System.exit(0);
    }

    /** Reads plugin.yml through the loader, creates the main class and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml");
            description = new PluginDescriptionFile(in);
        }
        server.registerDeclared(description);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(root, "plugins/" + description.getName()), loader);
        plugins.add(plugin);
        server.getScheduler().runAndWait(() -> plugin.setEnabled(true));
        return plugin;
    }

    /** One console line, run on the main thread (chat runs on the calling thread, as on Paper). */
    public void line(String line) {
        String[] words = line.trim().split("\\s+", 3);
        String action = words[0].toLowerCase();
        if (action.isEmpty()) return;
        if (action.equals("chat")) {
            server.chat(player(words), words.length > 2 ? words[2] : "");
            return;
        }
        server.getScheduler().runAndWait(() -> {
            switch (action) {
                case "join" -> server.join(words[1], words.length > 2 ? words[2].trim() : "127.0.0.1");
                case "quit" -> server.quit(player(words));
                case "as" -> server.playerCommand(player(words), words[2]);
                case "death" -> server.death(player(words), words.length > 2 ? words[2] : words[1] + " died");
                case "op" -> {
                    server.setOp(words[1]);
                    server.getConsoleSender().sendMessage(Component.text("Made " + words[1] + " a server operator"));
                }
                default -> server.consoleCommand(line.trim());
            }
        });
    }

    private Player player(String[] words) {
        Player player = words.length > 1 ? server.getPlayerExact(words[1]) : null;
        if (player == null) throw new IllegalArgumentException("No player online named " + (words.length > 1 ? words[1] : "?"));
        return player;
    }

    /** Disables the plug-ins in reverse order and stops the scheduler. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = plugins.get(i);
            server.getScheduler().runAndWait(() -> plugin.setEnabled(false));
            server.getPluginManager().unregisterAll(plugin);
        }
        server.shutdown();
    }
}
