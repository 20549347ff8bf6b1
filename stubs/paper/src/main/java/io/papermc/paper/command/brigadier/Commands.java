// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): the command map, by lower-case label and alias.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Commands {
    private final Map<String, BasicCommand> commands = new ConcurrentHashMap<>();

    public void register(String label, String description, Collection<String> aliases, BasicCommand command) {
        commands.put(label.toLowerCase(Locale.ROOT), command);
        aliases.forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
    }

    public BasicCommand get(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }
}
