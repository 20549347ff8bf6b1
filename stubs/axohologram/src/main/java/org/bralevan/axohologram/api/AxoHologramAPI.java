// Stand-in for the AxoHologram plug-in (written for AxoDTC from its calls, not its maker's code): holograms kept in memory by id; each change is logged.
package org.bralevan.axohologram.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bralevan.axohologram.hologram.Hologram;
import org.bukkit.Location;

public final class AxoHologramAPI {
    private final Map<String, Hologram> holograms = new ConcurrentHashMap<>();
    private final Logger logger;

    public AxoHologramAPI(Logger logger) {
        this.logger = logger;
    }

    public boolean exists(String id) {
        return holograms.containsKey(id);
    }

    public Optional<Hologram> getHologram(String id) {
        return Optional.ofNullable(holograms.get(id));
    }

    /** Replaces any hologram with the same id. */
    public Hologram createHologram(String id, Location location, List<String> lines, boolean persistent) {
        Hologram hologram = new Hologram(id, location, lines, logger);
        holograms.put(id, hologram);
        logger.info("Hologram " + id + " created at " + location + " with lines " + lines);
        return hologram;
    }

    public boolean updateLines(String id, List<String> lines) {
        Hologram hologram = holograms.get(id);
        if (hologram != null) {
            hologram.setLines(lines);
            logger.info("Hologram " + id + " lines " + lines);
        }
        return hologram != null;
    }

    public boolean teleportHologram(String id, Location location) {
        Hologram hologram = holograms.get(id);
        if (hologram != null) {
            hologram.setLocation(location);
            logger.info("Hologram " + id + " moved to " + location);
        }
        return hologram != null;
    }

    public boolean deleteHologram(String id) {
        boolean removed = holograms.remove(id) != null;
        if (removed) {
            logger.info("Hologram " + id + " deleted");
        }
        return removed;
    }
}
