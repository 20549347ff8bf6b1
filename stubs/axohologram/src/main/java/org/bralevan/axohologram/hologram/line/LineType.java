// Stand-in for the AxoHologram plug-in (written for AxoDTC from its calls, not its maker's code): what a hologram line shows.
package org.bralevan.axohologram.hologram.line;

public enum LineType {
    TEXT,
    ITEM
}
