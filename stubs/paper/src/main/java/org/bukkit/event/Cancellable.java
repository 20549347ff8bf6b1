// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): an event that a handler can cancel.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
