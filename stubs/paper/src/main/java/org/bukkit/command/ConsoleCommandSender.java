// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): the console, which has every permission and prints what it receives as it is.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

public final class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.print(message);
    }

    @Override
    public void sendMessage(Component message) {
        server.print(Server.plain(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
