// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): marks a class whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}
