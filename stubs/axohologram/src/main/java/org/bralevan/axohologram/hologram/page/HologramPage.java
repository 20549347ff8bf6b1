// Stand-in for the AxoHologram plug-in (written for AxoDTC from its calls, not its maker's code): one page of hologram lines.
package org.bralevan.axohologram.hologram.page;

import java.util.List;

import org.bralevan.axohologram.hologram.line.HologramLine;

public final class HologramPage {
    private final List<HologramLine> lines;

    public HologramPage(List<HologramLine> lines) {
        this.lines = List.copyOf(lines);
    }

    public List<HologramLine> getLines() {
        return lines;
    }
}
