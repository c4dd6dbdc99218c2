/* Stand-in for the Bukkit server API (see README): only what Ember Bridge calls. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return task = plugin.getServer().getScheduler().runTaskTimer(plugin, this, delay, period);
    }

    public synchronized void cancel() {
        // Before scheduling, this throws NullPointerException; Bukkit throws
        // IllegalStateException.
        task.cancel();
    }
}
