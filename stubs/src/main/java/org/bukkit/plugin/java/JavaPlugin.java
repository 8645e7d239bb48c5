/*
 * Stand-in for the Paper API: the base of a plug-in's main class. The server hands it its
 * description, data folder (plugins/<name>) and class loader, then enables it; config.yml and the
 * bundled resources are read through that class loader as from the plug-in jar.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Keeps what init is given and serves the data folder, resources and config from it; setEnabled
 * drives onEnable and onDisable.
 */
public abstract class JavaPlugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Called by the server once, before the plug-in is enabled. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = Logger.getLogger(description.getName() + "@" + System.identityHashCode(this));
        this.logger.setUseParentHandlers(false);
        ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                return "[" + record.getLevel() + "] [" + description.getName() + "] " + record.getMessage() + System.lineSeparator();
            }
        });
        this.logger.addHandler(handler);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** isEnabled turns true before onEnable runs and false before onDisable runs, as on Paper. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable(); else onDisable();
    }

    public final boolean isEnabled() { return enabled; }

    public final Server getServer() { return server; }

    public final PluginDescriptionFile getDescription() { return description; }

    public final File getDataFolder() { return dataFolder; }

    public final Logger getLogger() { return logger; }

    /**
     * There is no ownership check here: Paper returns null for another plug-in's command, while
     * this stub returns it.
     */
    public PluginCommand getCommand(String name) { return server.getPluginCommand(name); }

    public InputStream getResource(String name) {
        return classLoader.getResourceAsStream(name);
    }

    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(dataFolder, resourcePath);
        // This stub skips the file silently, where Paper logs an already-exists warning.
        if (out.exists() && !replace) return;
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out + ": " + e.getMessage());
        }
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Unlike Paper, this sets no defaults from the bundled config.yml, so keys missing from
        // the file stay absent.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }
}
