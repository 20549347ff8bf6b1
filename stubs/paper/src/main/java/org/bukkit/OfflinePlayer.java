// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): a player known to the server, online or not.
package org.bukkit;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    /** Null when the server never saw this player. */
    String getName();

    /** The online player, or null. */
    Player getPlayer();
}
