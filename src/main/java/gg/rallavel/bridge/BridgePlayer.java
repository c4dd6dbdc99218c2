/*
 * Holds the server-side state for one player whose client finished the bridge handshake, and turns
 * each API call into a JSON plugin message. Every outgoing message goes through send. Send drops
 * the message when the player is offline or when the UTF-8 payload is over 32000 bytes. Waypoints,
 * disabled mods, teammates, staff mods and the nametags already sent are kept here. That lets
 * world changes, timer ticks and repeated calls resend, filter or skip messages. Nametag and staff
 * calls do nothing unless the client reported protocol 3 or higher.
 */
package gg.rallavel.bridge;

import gg.rallavel.bridge.api.EmberMod;
import gg.rallavel.bridge.api.EmberPlayer;
import gg.rallavel.bridge.api.Waypoint;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;

final class BridgePlayer implements EmberPlayer {

    private final EmberBridgePlugin plugin;
    private final Player player;
    private final String emberVersion;
    private final String mcVersion;
    private final int protocol;

    /**
     * Keyed by waypoint id in insertion order, so re-adding an id replaces it in place and
     * resendWaypoints replays entries in the order they were first added.
     */
    private final Map<String, Waypoint> waypoints = new LinkedHashMap<>();
    private final Set<String> disabled = new LinkedHashSet<>();
    /**
     * Teammate UUIDs, never including this player and at most 32; they are resolved to live
     * players on each tickTeam.
     */
    private final List<java.util.UUID> team = new ArrayList<>();
    private String teamColor = "#60A5FA";
    /**
     * Set after a team message goes out, so an emptied team sends exactly one clearing message and
     * then stays quiet on later ticks.
     */
    private boolean teamSent;
    /**
     * Staff ids last sent; setStaffMods compares against this to skip identical sets.
     */
    private final Set<String> staff = new LinkedHashSet<>();
    /** uuid -> lines key last sent, so unchanged sets are not resent */
    private final Map<java.util.UUID, String> sentNametags = new HashMap<>();

    BridgePlayer(EmberBridgePlugin plugin, Player player, String emberVersion,
                 String mcVersion, int protocol) {
        this.plugin = plugin;
        this.player = player;
        // A null version from the hello becomes "unknown", so the getters and the list command
        // never show null.
        this.emberVersion = emberVersion == null ? "unknown" : emberVersion;
        this.mcVersion = mcVersion == null ? "unknown" : mcVersion;
        this.protocol = protocol;
    }

    void send(Json msg) {
        if (!player.isOnline()) return;
        byte[] data = msg.toString().getBytes(StandardCharsets.UTF_8);
        // The limit applies to encoded bytes, not characters; for example, 20000 two-byte
        // characters give 40000 bytes and are dropped with a warning.
        if (data.length > 32000) {
            plugin.getLogger().warning("Ember Bridge message too big ("
                    + data.length + " bytes), not sent");
            return;
        }
        player.sendPluginMessage(plugin, EmberBridgePlugin.CHANNEL, data);
    }

    @Override public Player getPlayer() { return player; }
    @Override public String getEmberVersion() { return emberVersion; }
    @Override public String getMinecraftVersion() { return mcVersion; }
    @Override public int getProtocol() { return protocol; }

    @Override
    public void notify(String title, String body) {
        send(Json.of("notification")
                .put("title", title == null ? "" : title)
                .put("body", body));
    }

    @Override
    public void addWaypoint(Waypoint w) {
        // The cap blocks only new ids: with 64 stored, replacing an existing id still succeeds,
        // while a 65th id throws.
        if (!waypoints.containsKey(w.getId()) && waypoints.size() >= 64) {
            throw new IllegalStateException("A player can have at most 64 server waypoints");
        }
        // Read before put overwrites the entry, so a waypoint moved to another world is removed on
        // the client instead of left showing there.
        boolean wasShown = waypoints.containsKey(w.getId()) && visible(waypoints.get(w.getId()));
        waypoints.put(w.getId(), w);
        if (visible(w)) {
            sendWaypoint(w);
        } else if (wasShown) {
            send(Json.of("waypoint.remove").put("id", w.getId()));
        }
    }

    @Override
    public void removeWaypoint(String id) {
        // A removal is sent only when the id was stored, so unknown ids cause no traffic.
        if (waypoints.remove(id) != null) {
            send(Json.of("waypoint.remove").put("id", id));
        }
    }

    @Override
    public void clearWaypoints() {
        waypoints.clear();
        send(Json.of("waypoint.clear"));
    }

    @Override
    public Collection<Waypoint> getWaypoints() {
        // Returns a snapshot copy, so later adds and removes do not show through to callers.
        return Collections.unmodifiableCollection(new ArrayList<>(waypoints.values()));
    }

    private boolean visible(Waypoint w) {
        // A null world means the waypoint is visible in every world; otherwise the world names
        // must match exactly.
        return w.getWorld() == null || player.getWorld().getName().equals(w.getWorld());
    }

    private void sendWaypoint(Waypoint w) {
        send(Json.of("waypoint.add")
                .put("id", w.getId())
                .put("name", w.getName())
                .put("x", w.getX())
                .put("y", w.getY())
                .put("z", w.getZ())
                .put("color", w.getColor()));
    }

    /** Re-send this player's waypoints filtered to the world they are now in. */
    void resendWaypoints() {
        // Clears first because the client may still show waypoints from the previous world.
        send(Json.of("waypoint.clear"));
        for (Waypoint w : waypoints.values()) if (visible(w)) sendWaypoint(w);
    }

    @Override
    public void cooldown(String id, String name, long millis, String color) {
        // A null name falls back to the id, durations below 100 ms are raised (0 becomes 100), and
        // color is omitted when null.
        Json j = Json.of("cooldown.add").put("id", id)
                .put("name", name == null ? id : name)
                .put("millis", Math.max(100, millis));
        if (color != null) {
            j.put("color", color);
        }
        send(j);
    }

    @Override
    public void removeCooldown(String id) {
        send(Json.of("cooldown.remove").put("id", id));
    }

    @Override
    public void setDisabledMods(Collection<String> mods) {
        // Replaces rather than merges; each id is lower-cased with Locale.ROOT and trimmed,
        // unknown ids are logged and skipped, and the rules message goes out even when the set
        // ends up empty.
        disabled.clear();
        for (String m : mods) {
            String id = m.toLowerCase(java.util.Locale.ROOT).trim();
            if (EmberMod.ALL.contains(id)) {
                disabled.add(id);
            } else {
                plugin.getLogger().warning("Unknown Ember mod id '" + m + "'. Known: "
                        + EmberMod.ALL);
            }
        }
        send(Json.of("rules").put("disabled", disabled));
    }

    @Override public Set<String> getDisabledMods() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(disabled));
    }

    @Override
    public void sendTitle(String title, String subtitle, long fadeIn, long stay, long fadeOut) {
        send(Json.of("title")
                .put("title", title)
                .put("subtitle", subtitle)
                .put("fadeIn", fadeIn)
                .put("stay", stay)
                .put("fadeOut", fadeOut));
    }

    @Override
    public void setTeam(Collection<Player> teammates, String color) {
        team.clear();
        for (Player p : teammates) {
            // Skips nulls and this player, and stops accepting after 32: with 40 teammates, only
            // the first 32 in iteration order are kept.
            if (p != null && !p.getUniqueId().equals(player.getUniqueId()) && team.size() < 32) {
                team.add(p.getUniqueId());
            }
        }
        if (color != null) teamColor = color;
        // Pushes positions now instead of waiting up to 10 ticks for the timer.
        tickTeam();
    }

    @Override
    public void clearTeam() {
        team.clear();
        tickTeam();
    }

    /** Timer-driven refresh of teammate positions; sends one clear once the team is empty. */
    void tickTeam() {
        if (team.isEmpty()) {
            if (teamSent) {
                // one final clear so the overlay goes away
                send(Json.of("team").putArray("members", Collections.emptyList()));
            }
            teamSent = false;
            return;
        }
        List<Json> members = new ArrayList<>();
        for (java.util.UUID id : team) {
            Player p = player.getServer().getPlayer(id);
            // Offline teammates and those in another world are left out of this tick only; they
            // stay in the team list and reappear once they qualify.
            if (p != null && p.isOnline() && p.getWorld() == player.getWorld()) {
                org.bukkit.Location l = p.getLocation();
                members.add(new Json().put("uuid", id.toString()).put("name", p.getName())
                        .put("x", round(l.getX())).put("y", round(l.getY()))
                        .put("z", round(l.getZ())));
            }
        }
        // Sent every tick even if no teammate qualified, so the overlay keeps the team color with
        // no members.
        send(Json.of("team").put("color", teamColor).putArray("members", members));
        teamSent = true;
    }

    private static double round(double v) {
        // Two decimal places: 12.3456 times 100 is 1234.56, which rounds to 1235, giving 12.35.
        return Math.round(v * 100) / 100.0;
    }

    boolean supportsProtocol3() {
        return protocol >= 3;
    }

    @Override
    public void setNametag(Player target, List<String> lines) {
        if (target == null || !supportsProtocol3()) return;
        if (lines == null || lines.isEmpty()) {
            resetNametag(target);
            return;
        }
        List<String> clean = new ArrayList<>();
        for (String l : lines) {
            // At most four lines; each is color-translated from & codes and cut to 64 characters,
            // and null lines become empty strings so the line count is kept.
            if (clean.size() >= 4) break;
            String t = l == null ? "" : org.bukkit.ChatColor.translateAlternateColorCodes('&', l);
            clean.add(t.length() > 64 ? t.substring(0, 64) : t);
        }
        // The newline-joined lines are the cache key; a match with what this viewer last received
        // means nothing is sent.
        String key = String.join("\n", clean);
        if (key.equals(sentNametags.get(target.getUniqueId()))) return;
        sentNametags.put(target.getUniqueId(), key);
        send(Json.of("nametag").put("uuid", target.getUniqueId().toString())
                .put("lines", clean));
    }

    @Override
    public void resetNametag(Player target) {
        if (target == null || !supportsProtocol3()) return;
        // A reset is sent only for targets that had a tag sent, so resetting an untouched player
        // sends nothing.
        if (sentNametags.remove(target.getUniqueId()) != null) {
            send(Json.of("nametag.reset").put("uuid", target.getUniqueId().toString()));
        }
    }

    @Override
    public void clearNametags() {
        if (!supportsProtocol3()) return;
        // Emptying the cache means the next setNametag for any target is sent again.
        sentNametags.clear();
        send(Json.of("nametag.clear"));
    }

    void forget(java.util.UUID id) {
        // Called on quit, so a player rejoining with the same UUID is not skipped by a stale key.
        sentNametags.remove(id);
    }

    @Override
    public void setStaffMods(Collection<String> mods) {
        if (!supportsProtocol3()) return;
        Set<String> next = new LinkedHashSet<>();
        for (String m : mods) {
            String id = m.toLowerCase(java.util.Locale.ROOT).trim();
            if (EmberMod.STAFF.contains(id)) {
                next.add(id);
            } else {
                plugin.getLogger().warning("Unknown staff mod '" + m
                        + "'. Known: " + EmberMod.STAFF);
            }
        }
        if (next.equals(staff)) return; // no churn while ticking
        staff.clear();
        staff.addAll(next);
        send(Json.of("staff").put("mods", staff));
    }

    @Override
    public Set<String> getStaffMods() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(staff));
    }

    /** Resolve the staff set from emberbridge.staff.* permission nodes. */
    void syncStaffPermissions() {
        // One permission check per known staff id; setStaffMods then sends only if the granted set
        // changed.
        List<String> allowed = new ArrayList<>();
        for (String id : EmberMod.STAFF) {
            if (player.hasPermission("emberbridge.staff." + id)) allowed.add(id);
        }
        setStaffMods(allowed);
    }

    @Override
    public void vignette(String color, float opacity) {
        // A null color falls back to the default red, and opacity is clamped to 0..1, so 1.7
        // becomes 1 and -0.2 becomes 0.
        send(Json.of("vignette")
                .put("color", color == null ? "#E11D2E" : color)
                .put("opacity", Math.max(0, Math.min(1, opacity))));
    }

    @Override
    public void clearVignette() {
        // Clearing is an opacity-0 vignette message with no color, not a separate message type.
        send(Json.of("vignette").put("opacity", 0.0));
    }
}
