// Stand-in for the AxoHologram plug-in (written for AxoDTC from its calls, not its maker's code): how a hologram turns towards its viewers.
package org.bralevan.axohologram.hologram.billboard;

import java.util.Locale;

public enum Billboard {
    FIXED,
    VERTICAL,
    HORIZONTAL,
    CENTER;

    /** Ignores case; CENTER for a missing or unknown name. */
    public static Billboard fromString(String name) {
        for (Billboard billboard : values()) {
            if (name != null && billboard.name().equals(name.trim().toUpperCase(Locale.ROOT))) {
                return billboard;
            }
        }
        return CENTER;
    }
}
