/* Stand-in for the Bukkit server API (see README): only what Ember Bridge calls. */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
