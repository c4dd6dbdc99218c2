package gg.rallavel.bridge.api;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;

/**
 * A player currently running the Ember client.
 */
public interface EmberPlayer {

    /** @return the underlying Bukkit player */
    Player getPlayer();

    /** The Ember client's version as reported by the client. */
    String getEmberVersion();

    /** The player's Minecraft version as reported by the client. */
    String getMinecraftVersion();

    /** The player's numeric Minecraft protocol number. */
    int getProtocol();

    /** Pushes a notification (title + description) to the player. */
    void notify(String title, String message);

    /** Adds a waypoint. */
    void addWaypoint(Waypoint waypoint);

    /** Removes a waypoint by id. */
    void removeWaypoint(String id);

    /** Clears all waypoints. */
    void clearWaypoints();

    /** @return the currently active waypoints */
    Collection<Waypoint> getWaypoints();

    /**
     * Starts (or restarts) a cooldown bar.
     *
     * @param id     id identifying the bar, used by {@link #removeCooldown(String)}
     * @param name   text shown on the bar ({@code null} shows the id)
     * @param millis how long the bar runs, in milliseconds
     * @param color  bar color, or {@code null}
     */
    void cooldown(String id, String name, long millis, String color);

    /** Removes the cooldown bar with the given {@code id}. */
    void removeCooldown(String id);

    /**
     * Sets the Ember modules forced off for this player (see {@link EmberMod#ALL}).
     */
    void setDisabledMods(Collection<String> mods);

    /** @return the modules currently disabled for this player */
    Set<String> getDisabledMods();

    /**
     * Sends a fullscreen title + subtitle.
     *
     * @param title    the main line
     * @param subtitle the secondary line
     * @param fadeIn   fade-in time
     * @param stay     on-screen time
     * @param fadeOut  fade-out time
     */
    void sendTitle(String title, String subtitle, long fadeIn, long stay, long fadeOut);

    /**
     * Sets this player's team.
     *
     * @param targets the teammates
     * @param color   the team color
     */
    void setTeam(Collection<Player> targets, String color);

    /** Clears the team previously set. */
    void clearTeam();

    /**
     * Sends a screen vignette tint.
     *
     * @param color     the tint color
     * @param intensity the tint strength
     */
    void vignette(String color, float intensity);

    /** Clears the screen vignette. */
    void clearVignette();

    /**
     * Sets a nametag override for {@code target} as seen by this player.
     *
     * @param target the player whose nametag to override
     * @param lines  the lines of the nametag
     */
    void setNametag(Player target, List<String> lines);

    /** Restores {@code target}'s original nametag for this player. */
    void resetNametag(Player target);

    /** Clears every nametag override shown to this player. */
    void clearNametags();

    /** Sets the staff modules for this player (see {@link EmberMod#STAFF}). */
    void setStaffMods(Collection<String> mods);

    /** @return the staff modules currently set for this player */
    Set<String> getStaffMods();
}
