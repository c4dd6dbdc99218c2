/* Stand-in for the Bukkit server API (see README): only what Ember Bridge calls. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends CommandSender {
    UUID getUniqueId();

    String getName();

    String getDisplayName();

    double getHealth();

    World getWorld();

    Location getLocation();

    boolean isOnline();

    boolean hasPermission(String name);

    Server getServer();

    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
