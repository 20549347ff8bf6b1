// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): the order in which handlers run, first to last.
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
