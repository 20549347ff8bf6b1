// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): the base of every event.
package org.bukkit.event;

public abstract class Event {
}
