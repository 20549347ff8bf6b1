// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): a command given as a label, its aliases and this handler.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;

public interface BasicCommand {
    void execute(CommandSourceStack source, String[] args);

    /** Suggestions for the last argument, which is empty after a trailing space. */
    default Collection<String> suggest(CommandSourceStack source, String[] args) {
        return List.of();
    }

    default boolean canUse(CommandSender sender) {
        return true;
    }
}
