/* Stand-in for the Bukkit server API (see README): only what Ember Bridge calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private Logger logger;
    private File dataFolder;
    private FileConfiguration config;

    /** Called by the server that loads the plug-in, before {@link #onEnable()}. */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        // This is a plain java.util.logging logger, whereas Bukkit's plugin logger prefixes each
        // message with the plugin name.
        this.logger = Logger.getLogger(name);
        this.dataFolder = dataFolder;
    }

    public void onEnable() {}

    public void onDisable() {}

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public Server getServer() { return server; }

    public Logger getLogger() { return logger; }

    /** Copies the jar's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        file.getParentFile().mkdirs();
        try (InputStream in = resource()) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder again, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        try {
            config = new FileConfiguration(yaml(file.exists() ? new FileInputStream(file) : null), yaml(resource()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private InputStream resource() {
        return getClass().getClassLoader().getResourceAsStream("config.yml");
    }

    private static Map<?, ?> yaml(InputStream in) throws IOException {
        if (in == null) return Collections.emptyMap();
        try (InputStream i = in) {
            Object o = new Yaml().load(i);
            return o instanceof Map ? (Map<?, ?>) o : Collections.emptyMap();
        }
    }
}
