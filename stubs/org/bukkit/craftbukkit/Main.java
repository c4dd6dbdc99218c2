/* Stand-in for the Minecraft server that loads the plug-in (see README): a console start, not a game server. */
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads the plug-in named by plugin.yml, enables it, then runs console lines:
 * {@code join <player> [world]}, {@code quit <player>}, {@code client <player> <channel> <text>},
 * {@code tp <player> <world> <x> <y> <z>}, {@code perm <player> <node> true|false}, {@code tick <n>},
 * {@code as <player> <command line>}, or a console command. End of input disables the plug-in.
 */
public final class Main implements Server, Messenger, PluginManager, BukkitScheduler {
    /** Every chat line the console was sent, colour codes stripped. */
    public final List<String> console = new ArrayList<>();
    public final JavaPlugin plugin;
    private final Map<?, ?> commands;
    private final CommandSender consoleSender = this::say;
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Set<String> outgoing = new HashSet<>();
    private final Map<String, PluginMessageListener> incoming = new HashMap<>();
    private final List<Object[]> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long ticks;

    public Main(File dataFolder) throws ReflectiveOperationException {
        Map<?, ?> yml = new Yaml().load(Main.class.getClassLoader().getResourceAsStream("plugin.yml"));
        commands = (Map<?, ?>) yml.get("commands");
        plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, (String) yml.get("name"), dataFolder);
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        Main server = new Main(new File("target/server/plugins/EmberBridge"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) server.run(line);
        server.plugin.onDisable();
    }

    /** Runs one console line. */
    public void run(String line) {
        String[] a = line.trim().split(" +");
        StandInPlayer p = a.length > 1 ? getPlayerExact(a[1]) : null;
        if (p == null && Arrays.asList("quit", "client", "tp", "perm", "as").contains(a[0])) {
            say("No player " + (a.length > 1 ? a[1] : "") + " is online.");
            return;
        }
        switch (a[0]) {
            case "":
                return;
            case "join":
                p = new StandInPlayer(a[1], new Location(world(a.length > 2 ? a[2] : "world"), 0, 64, 0));
                online.put(a[1].toLowerCase(Locale.ROOT), p);
                say(a[1] + " joined the game.");
                return;
            case "quit":
                callEvent(new PlayerQuitEvent(p));
                p.online = false;
                online.remove(a[1].toLowerCase(Locale.ROOT));
                say(p.name + " left the game.");
                return;
            case "client":
                PluginMessageListener listener = incoming.get(a[2]);
                if (listener != null) {
                    listener.onPluginMessageReceived(a[2], p, line.trim().split(" +", 4)[3].getBytes(StandardCharsets.UTF_8));
                }
                return;
            case "tp":
                World from = p.location.getWorld();
                p.location = new Location(world(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5]));
                if (from != p.location.getWorld()) callEvent(new PlayerChangedWorldEvent(p));
                return;
            case "perm":
                p.permissions.put(a[2], Boolean.parseBoolean(a[3]));
                return;
            case "tick":
                for (int i = Integer.parseInt(a[1]); i > 0; i--) tick();
                return;
            case "as":
                dispatch(p, line.trim().split(" +", 3)[2]);
                return;
            default:
                dispatch(consoleSender, line);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] w = commandLine.trim().replaceFirst("^/", "").split(" +");
        if (commands == null || !commands.containsKey(w[0])) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        plugin.onCommand(sender, new Command(), w[0], Arrays.copyOfRange(w, 1, w.length));
    }

    private static String plain(String message) {
        return message.replaceAll("\u00a7.", "");
    }

    private void say(String message) {
        String plain = plain(message);
        console.add(plain);
        System.out.println(plain);
    }

    private World world(String name) {
        World w = worlds.get(name);
        if (w == null) worlds.put(name, w = new StandInWorld(name));
        return w;
    }

    private void tick() {
        ticks++;
        for (Task t : new ArrayList<>(tasks)) {
            if (t.cancelled || t.due > ticks) continue;
            if (t.period > 0) t.due += t.period;
            else t.cancelled = true;
            t.task.run();
        }
        tasks.removeIf(t -> t.cancelled);
    }

    // ---- Server ----

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer p : online.values()) if (p.id.equals(id)) return p;
        return null;
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    @Override public Messenger getMessenger() { return this; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }

    // ---- Messenger ----

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(channel);
    }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel,
            PluginMessageListener listener) {
        incoming.put(channel, listener);
        return new PluginMessageListenerRegistration();
    }

    // ---- PluginManager ----

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterTypes().length == 1) {
                m.setAccessible(true);
                handlers.add(new Object[] {listener, m});
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        for (Object[] h : new ArrayList<>(handlers)) {
            Method m = (Method) h[1];
            if (!m.getParameterTypes()[0].isInstance(event)) continue;
            try {
                m.invoke(h[0], event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e);
            }
        }
    }

    // ---- BukkitScheduler: tasks run by server ticks, 20 a second ----

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task t = new Task(task, ticks + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    private static final class Task implements BukkitTask {
        final Runnable task;
        long due;
        final long period;
        boolean cancelled;

        Task(Runnable task, long due, long period) {
            this.task = task;
            this.due = due;
            this.period = period;
        }

        @Override public void cancel() { cancelled = true; }
    }

    private final class StandInWorld implements World {
        private final String name;

        StandInWorld(String name) { this.name = name; }

        @Override public String getName() { return name; }

        @Override
        public List<Player> getPlayers() {
            List<Player> list = new ArrayList<>();
            for (StandInPlayer p : online.values()) if (p.location.getWorld() == this) list.add(p);
            return list;
        }
    }

    /** A connected player; what its client and chat were sent is printed and kept. */
    public final class StandInPlayer implements Player {
        /** Each plugin message text this player's client was sent. */
        public final List<String> received = new ArrayList<>();
        /** Each chat line this player was sent, colour codes stripped. */
        public final List<String> chat = new ArrayList<>();
        private final String name;
        private final UUID id;
        private final Map<String, Boolean> permissions = new HashMap<>();
        private Location location;
        private boolean online = true;

        StandInPlayer(String name, Location location) {
            this.name = name;
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.location = location;
        }

        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return name; }
        @Override public String getDisplayName() { return name; }
        @Override public double getHealth() { return 20; }
        @Override public World getWorld() { return location.getWorld(); }
        @Override public Location getLocation() { return location.clone(); }
        @Override public boolean isOnline() { return online; }
        @Override public Server getServer() { return Main.this; }

        @Override
        public boolean hasPermission(String node) {
            return Boolean.TRUE.equals(permissions.get(node));
        }

        @Override
        public void sendPluginMessage(Plugin source, String channel, byte[] message) {
            if (!outgoing.contains(channel)) throw new IllegalArgumentException("Channel not registered: " + channel);
            String text = new String(message, StandardCharsets.UTF_8);
            received.add(text);
            System.out.println("[" + name + " <- " + channel + "] " + text);
        }

        @Override
        public void sendMessage(String message) {
            String plain = plain(message);
            chat.add(plain);
            System.out.println("[to " + name + "] " + plain);
        }
    }
}
