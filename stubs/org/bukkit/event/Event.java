/* Stand-in for the Bukkit server API (see README): only what Ember Bridge calls. */
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
}
