/* Stand-in for the Bukkit server API (see README): only what Ember Bridge calls. */
package org.bukkit.event;

/** Handlers are kept and called by the stand-in server's PluginManager. */
public class HandlerList {
}
