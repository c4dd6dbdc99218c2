/* Stand-in for the Bukkit server API (see README): only what Ember Bridge calls. */
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {
    Server getServer();
}
