// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): who runs a command and receives messages.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(String message);

    void sendMessage(Component message);

    boolean hasPermission(String permission);
}
