/*
 * Runs the server side of the bridge. It registers the plugin channel, waits for each client's
 * hello, then creates a BridgePlayer and applies config defaults. Known clients live in a
 * concurrent map keyed by UUID. The provider methods answer API lookups from this map. Two
 * repeating tasks also use it: one refreshes team positions every 10 ticks, the other resyncs
 * staff permissions and config nametags every 20 ticks. Nametags set through the API are stored
 * per target, so later joiners receive them and the config template never overrides them. Quit and
 * world-change events prune state and resend waypoints. An admin command lists clients, reloads
 * config, sets nametags, resyncs staff mods and runs a demo.
 */
package gg.rallavel.bridge;

import gg.rallavel.bridge.api.EmberBridge;
import gg.rallavel.bridge.api.EmberPlayer;
import gg.rallavel.bridge.api.EmberPlayerJoinEvent;
import gg.rallavel.bridge.api.Waypoint;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class EmberBridgePlugin extends JavaPlugin
        implements Listener, PluginMessageListener, EmberBridge.Provider {

    /**
     * The same name is used for both incoming and outgoing registration and by BridgePlayer.send.
     */
    public static final String CHANNEL = "ember:bridge";

    /**
     * Only players whose client sent a hello appear here; get returns null for everyone else.
     */
    private final Map<UUID, BridgePlayer> players = new ConcurrentHashMap<>();
    /** owner uuid -> nametag lines set through the API or the nametag command */
    private final Map<UUID, List<String>> nametags = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL);
        getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL, this);
        getServer().getPluginManager().registerEvents(this, this);
        EmberBridge.setProvider(this);

        // refresh team positions every 10 ticks
        getServer().getScheduler().runTaskTimer(this, new Runnable() {
            @Override public void run() {
                // Every BridgePlayer is ticked, including those with no team; with no team, each
                // sends at most one clearing message.
                for (BridgePlayer bp : players.values()) bp.tickTeam();
            }
        }, 10L, 10L);

        // staff-mod access resolves from permission nodes; re-check every second
        // so granting/revoking emberbridge.staff.* takes effect without a re-join.
        // The same timer re-pushes configured nametags so players coming into range get them.
        getServer().getScheduler().runTaskTimer(this, new Runnable() {
            @Override public void run() {
                // A missing key keeps staff mods on; false empties every staff set, which is sent
                // once and then skipped as unchanged.
                boolean staffOn = getConfig().getBoolean("staff-mods.enabled", true);
                for (BridgePlayer bp : players.values()) {
                    if (staffOn) bp.syncStaffPermissions();
                    else bp.setStaffMods(java.util.Collections.emptyList());
                }
                // With no default given, a missing key reads as false, so config nametags stay
                // off.
                if (getConfig().getBoolean("nametags.enabled")) configNametags();
            }
        }, 20L, 20L);

        getLogger().info("Ember Bridge ready on channel " + CHANNEL);
    }

    @Override
    public void onDisable() {
        EmberBridge.setProvider(null);
        players.clear();
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Other channels and payloads over 4096 bytes are rejected before decoding, and any type
        // other than hello is ignored.
        if (!CHANNEL.equals(channel) || message.length > 4096) return;
        String json = new String(message, StandardCharsets.UTF_8);
        if (!"hello".equals(Json.readString(json, "type"))) return;

        // A repeated hello replaces the previous BridgePlayer, discarding its waypoints, team and
        // nametag cache; a missing protocol counts as 1.
        BridgePlayer bp = new BridgePlayer(this, player,
                Json.readString(json, "version"),
                Json.readString(json, "mc"),
                Json.readInt(json, "protocol", 1));
        players.put(player.getUniqueId(), bp);

        if (getConfig().getBoolean("debug")) {
            getLogger().info(player.getName() + " joined with Ember " + bp.getEmberVersion()
                    + " (" + bp.getMinecraftVersion() + ")");
        }

        bp.send(Json.of("welcome")
                .put("server", getConfig().getString("server-name", "This server"))
                .put("protocol", 1.0));

        // config defaults applied after the hello
        List<String> disabled = getConfig().getStringList("disabled-mods");
        // Rules are sent only when the list is non-empty, so a join with no configured mods sends
        // no rules message.
        if (!disabled.isEmpty()) bp.setDisabledMods(disabled);
        if (getConfig().getBoolean("welcome.enabled")) {
            bp.notify(getConfig().getString("welcome.title", "Welcome!"),
                    getConfig().getString("welcome.body", ""));
        }

        // staff mods from emberbridge.staff.* nodes (re-checked each second)
        if (getConfig().getBoolean("staff-mods.enabled", true)) bp.syncStaffPermissions();

        // any nametag already set (e.g. by another plugin) must reach the joiner too
        for (Map.Entry<UUID, List<String>> e : nametags.entrySet()) {
            // Targets that have gone offline are skipped.
            Player t = getServer().getPlayer(e.getKey());
            if (t != null) bp.setNametag(t, e.getValue());
        }

        // Fired last, so listeners get a player that already has the config defaults applied.
        getServer().getPluginManager().callEvent(new EmberPlayerJoinEvent(bp));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        players.remove(id);
        // Drops the quitter's stored nametag and, through forget, each viewer's record of it, so a
        // rejoin starts clean.
        nametags.remove(id);
        for (BridgePlayer bp : players.values()) bp.forget(id);
    }

    @EventHandler
    public void onWorld(PlayerChangedWorldEvent e) {
        BridgePlayer bp = players.get(e.getPlayer().getUniqueId());
        // Players without the client are ignored; for the rest, waypoints are cleared and
        // replayed, filtered by the new world.
        if (bp != null) bp.resendWaypoints();
    }

    // ---- EmberBridge.Provider ----

    @Override
    public EmberPlayer get(Player player) {
        return player == null ? null : players.get(player.getUniqueId());
    }

    @Override
    public Collection<EmberPlayer> all() {
        // A snapshot list, so callers can iterate while players join or quit.
        return new java.util.ArrayList<EmberPlayer>(players.values());
    }

    @Override
    public void setNametag(Player target, List<String> lines) {
        if (target == null) return;
        // Null or empty lines mean reset: the entry is dropped and each viewer gets a reset only
        // if its cache shows a tag was sent. Otherwise a copy is stored and pushed to every
        // viewer, and each viewer trims it to four lines of 64 characters.
        if (lines == null || lines.isEmpty()) {
            nametags.remove(target.getUniqueId());
        } else {
            nametags.put(target.getUniqueId(), new java.util.ArrayList<>(lines));
        }
        for (BridgePlayer bp : players.values()) {
            if (lines == null || lines.isEmpty()) bp.resetNametag(target);
            else bp.setNametag(target, lines);
        }
    }

    /** Push config nametags to each Ember viewer for players within range in their world. */
    private void configNametags() {
        List<String> template = getConfig().getStringList("nametags.lines");
        // An empty or missing template skips the whole pass for this tick.
        if (template.isEmpty()) return;
        // Compared squared, so the default of 64 blocks becomes 4096; out-of-range targets are
        // skipped but not reset.
        double range = getConfig().getDouble("nametags.range", 64);
        for (BridgePlayer bp : players.values()) {
            Player viewer = bp.getPlayer();
            // Includes the viewer itself, since it is one of the world's players.
            for (Player t : viewer.getWorld().getPlayers()) {
                if (nametags.containsKey(t.getUniqueId())) continue; // API-owned wins
                if (t.getLocation().distanceSquared(viewer.getLocation()) > range * range) continue;
                List<String> lines = new java.util.ArrayList<>();
                // Placeholders are filled each tick, so changed health or ping yields a new key
                // and a resend, while unchanged values hit the cache.
                for (String l : template) lines.add(placeholders(l, t));
                bp.setNametag(t, lines);
            }
        }
    }

    private static String placeholders(String line, Player t) {
        // Every occurrence of each placeholder is replaced, and health is rounded up, so 7.2 shows
        // as 8.
        return line
                .replace("{name}", t.getName())
                .replace("{displayname}", t.getDisplayName())
                .replace("{health}", String.valueOf((int) Math.ceil(t.getHealth())))
                .replace("{world}", t.getWorld().getName())
                .replace("{ping}", String.valueOf(ping(t)));
    }

    /** Reads the ping field of the server handle, falling back to getPing(), else 0. */
    private static int ping(Player p) {
        try {
            Object handle = p.getClass().getMethod("getHandle").invoke(p);
            // Any missing method or field, or any access failure, lands in a catch block instead
            // of escaping the timer task.
            return handle.getClass().getField("ping").getInt(handle);
        } catch (Exception e) {
            try {
                // A null or non-Integer result also throws here and is reported as 0.
                return (Integer) p.getClass().getMethod("getPing").invoke(p);
            } catch (Exception e2) {
                return 0;
            }
        }
    }

    // ---- console / admin commands ----

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, and for any unknown subcommand, the command falls through to the
        // player list.
        String sub = args.length == 0 ? "list" : args[0].toLowerCase();

        if (sub.equals("reload")) {
            reloadConfig();
            for (BridgePlayer bp : players.values()) {
                // Reload re-applies only disabled mods, and an empty list here sends an empty
                // rules set; staff and nametag settings are picked up by the one-second timer.
                bp.setDisabledMods(getConfig().getStringList("disabled-mods"));
            }
            sender.sendMessage(org.bukkit.ChatColor.GOLD + "[Ember] "
                    + org.bukkit.ChatColor.GRAY + "Config reloaded.");
            return true;
        }

        if (sub.equals("nametag")) {
            Player target = args.length > 1 ? getServer().getPlayerExact(args[1]) : null;
            if (target == null || args.length < 3) {
                sender.sendMessage(org.bukkit.ChatColor.RED
                        + "Usage: /" + label + " nametag <player> <line 1> | <line 2> ...  (or reset)");
                return true;
            }
            StringBuilder sb = new StringBuilder();
            // The arguments after the name are rejoined with single spaces, so "a | b" then splits
            // into the lines "a" and "b".
            for (int i = 2; i < args.length; i++) sb.append(i > 2 ? " " : "").append(args[i]);
            // "reset" is matched case-insensitively and must be the only text after the name.
            if (sb.toString().equalsIgnoreCase("reset")) {
                setNametag(target, null);
                sender.sendMessage(org.bukkit.ChatColor.GOLD + "[Ember] "
                        + org.bukkit.ChatColor.GRAY + target.getName() + "'s nametag is back to normal.");
                return true;
            }
            List<String> lines = new java.util.ArrayList<>();
            for (String l : sb.toString().split("\\|")) {
                // Blank segments are dropped and at most four lines kept; if only blanks remain,
                // lines is empty and setNametag treats it as a reset.
                if (!l.trim().isEmpty() && lines.size() < 4) lines.add(l.trim());
            }
            setNametag(target, lines);
            sender.sendMessage(org.bukkit.ChatColor.GOLD + "[Ember] "
                    + org.bukkit.ChatColor.GRAY + "Set a " + lines.size()
                    + "-line nametag on " + target.getName() + " for Ember players.");
            return true;
        }

        if (sub.equals("staff")) {
            // Without a name, the sender is the target if they are a player; the console must name
            // someone.
            Player target = args.length > 1 ? getServer().getPlayerExact(args[1])
                    : (sender instanceof Player ? (Player) sender : null);
            BridgePlayer bp = target == null ? null : players.get(target.getUniqueId());
            if (bp == null) {
                sender.sendMessage(org.bukkit.ChatColor.RED + "Usage: /" + label + " staff <player on Ember>");
                return true;
            }
            // Resyncs now, even when staff-mods.enabled is false; in that case the next timer run
            // empties the set again.
            bp.syncStaffPermissions();
            sender.sendMessage(org.bukkit.ChatColor.GOLD + "[Ember] "
                    + org.bukkit.ChatColor.GRAY + target.getName() + "'s staff mods: "
                    + (bp.getStaffMods().isEmpty() ? "none (give emberbridge.staff.<xray|nametags|bunnyhop>)"
                    : String.join(", ", bp.getStaffMods())));
            return true;
        }

        if (sub.equals("demo")) {
            Player target = args.length > 1 ? getServer().getPlayerExact(args[1])
                    : (sender instanceof Player ? (Player) sender : null);
            if (target == null) {
                sender.sendMessage(org.bukkit.ChatColor.RED + "Usage: /" + label + " demo <player>");
                return true;
            }
            BridgePlayer bp = players.get(target.getUniqueId());
            if (bp == null) {
                sender.sendMessage(org.bukkit.ChatColor.RED + target.getName()
                        + " isn't using Ember.");
                return true;
            }
            demo(bp);
            sender.sendMessage(org.bukkit.ChatColor.GOLD + "[Ember] "
                    + org.bukkit.ChatColor.GRAY + "Sent a title, a notification, a waypoint, two"
                    + " cooldowns, a vignette and team markers to " + target.getName() + ".");
            return true;
        }

        // values() is a live view, so the count and the listing reflect the map while it is being
        // read.
        Collection<BridgePlayer> list = players.values();
        sender.sendMessage(org.bukkit.ChatColor.GOLD + "[Ember] " + org.bukkit.ChatColor.GRAY
                + list.size() + " of " + getServer().getOnlinePlayers().size()
                + " players are on Ember.");
        for (BridgePlayer bp : list) {
            sender.sendMessage(org.bukkit.ChatColor.GRAY + " - "
                    + org.bukkit.ChatColor.WHITE + bp.getPlayer().getName()
                    + org.bukkit.ChatColor.GRAY + " \u00b7 Ember " + bp.getEmberVersion()
                    + " \u00b7 " + bp.getMinecraftVersion());
        }
        return true;
    }

    private void demo(final BridgePlayer bp) {
        final Player p = bp.getPlayer();
        bp.notify("Ember Bridge", "This server can talk to your client.");
        // Places the waypoint 8 blocks ahead with the pitch flattened: facing yaw 0 puts it at z
        // plus 8.
        final Location l = p.getLocation().clone()
                .add(p.getLocation().getDirection().setY(0).normalize().multiply(8));
        bp.addWaypoint(Waypoint.builder("demo").name("Bridge demo")
                .location(l).color("#60A5FA").build());
        bp.cooldown("demo-pearl", "Ender pearl", 15000, "#C084FC");
        bp.cooldown("demo-gapple", "Gapple", 8000, "#FBBF24");
        bp.vignette("#E11D2E", 0.45f);
        bp.sendTitle("Ember Bridge", "Titles work on 1.7 and 1.8", 300, 5000, 600);

        /* team markers follow real players; with nobody else online, animate a ghost
           so the demo shows movement on its own */
        List<Player> others = new java.util.ArrayList<>();
        for (Player o : getServer().getOnlinePlayers()) {
            if (!o.equals(p)) others.add(o);
        }
        // Other online players become real teammates refreshed by tickTeam; otherwise a fake
        // member circles the waypoint.
        if (!others.isEmpty()) {
            bp.setTeam(others, "#4ADE80");
        } else {
            final Location center = l.clone();
            new org.bukkit.scheduler.BukkitRunnable() {
                // The task starts immediately and repeats every 10 ticks, so the ghost moves for
                // 20 steps, about 10 seconds, before a clearing team message and cancel.
                int t;
                @Override public void run() {
                    if (!bp.getPlayer().isOnline() || ++t > 20) {
                        bp.send(Json.of("team").putArray("members",
                                java.util.Collections.emptyList()));
                        cancel();
                        return;
                    }
                    // The angle grows 0.35 radians per step on a radius-3 circle; step 1 puts the
                    // buddy about 2.82 blocks along x from the center.
                    double a = t * 0.35;
                    // Sent directly rather than through setTeam, so the team list and teamSent are
                    // not touched.
                    Json buddy = new Json().put("uuid", "demo-buddy")
                            .put("name", "Bridge buddy")
                            .put("x", center.getX() + Math.cos(a) * 3)
                            .put("y", center.getY())
                            .put("z", center.getZ() + Math.sin(a) * 3);
                    bp.send(Json.of("team").put("color", "#4ADE80")
                            .putArray("members", java.util.Collections.singletonList(buddy)));
                }
            }.runTaskTimer(this, 0L, 10L);
        }
        // Removes the demo vignette after 60 ticks, about three seconds.
        getServer().getScheduler().runTaskLater(this, new Runnable() {
            @Override public void run() { bp.clearVignette(); }
        }, 60L);
    }
}
