/* Stand-in for the Bukkit server API (see README): only what Ember Bridge calls. */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
