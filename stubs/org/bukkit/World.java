/* Stand-in for the Bukkit server API (see README): only what Ember Bridge calls. */
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

public interface World {
    String getName();

    List<Player> getPlayers();
}
