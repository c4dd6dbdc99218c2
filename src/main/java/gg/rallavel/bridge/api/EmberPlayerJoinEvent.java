package gg.rallavel.bridge.api;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player with the Ember client joins.
 */
public final class EmberPlayerJoinEvent extends Event {

    /**
     * One list shared by all instances. getHandlers and getHandlerList must return this same
     * object, or registered listeners will not receive the event.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final EmberPlayer player;

    /**
     * @param player the joining player's Ember handle
     */
    public EmberPlayerJoinEvent(EmberPlayer player) {
        this.player = player;
    }

    /** @return the joining player's Ember handle */
    public EmberPlayer getEmberPlayer() {
        return player;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** @return the handler list (Bukkit requires this static accessor) */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
