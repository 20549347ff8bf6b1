// Stand-in for the AxoHologram plug-in (written for AxoDTC from its calls, not its maker's code): one line of a hologram page.
package org.bralevan.axohologram.hologram.line;

import org.bukkit.configuration.ConfigurationSection;

public final class HologramLine {
    private final LineType type;
    private final String content;

    public HologramLine(LineType type, String content) {
        this.type = type;
        this.content = content;
    }

    public LineType getType() {
        return type;
    }

    /** Writes the type and, under "content", the line's text. */
    public void serialize(ConfigurationSection section) {
        section.set("type", type.name());
        section.set("content", content);
    }
}
