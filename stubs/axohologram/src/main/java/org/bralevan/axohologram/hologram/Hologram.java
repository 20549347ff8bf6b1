// Stand-in for the AxoHologram plug-in (written for AxoDTC from its calls, not its maker's code): one hologram: a location, one page of text lines and its display style.
package org.bralevan.axohologram.hologram;

import java.util.List;
import java.util.logging.Logger;

import org.bralevan.axohologram.hologram.billboard.Billboard;
import org.bralevan.axohologram.hologram.line.HologramLine;
import org.bralevan.axohologram.hologram.line.LineType;
import org.bralevan.axohologram.hologram.page.HologramPage;
import org.bukkit.Location;

public final class Hologram {
    private final String id;
    private final Logger logger;
    private volatile Location location;
    private volatile List<HologramPage> pages;
    private volatile int viewDistance = 64;
    private volatile float scale = 1.0F;
    private volatile Billboard billboard = Billboard.CENTER;
    private volatile boolean textShadow;
    private volatile boolean seeThrough;

    public Hologram(String id, Location location, List<String> lines, Logger logger) {
        this.id = id;
        this.logger = logger;
        this.location = location.clone();
        setLines(lines);
    }

    public void setLines(List<String> lines) {
        pages = List.of(new HologramPage(lines.stream().map(line -> new HologramLine(LineType.TEXT, line)).toList()));
    }

    public Location getLocation() {
        return location.clone();
    }

    public void setLocation(Location value) {
        location = value.clone();
    }

    public List<HologramPage> getPages() {
        return pages;
    }

    public HologramPage getPage(int index) {
        return pages.get(index);
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public void setViewDistance(int value) {
        viewDistance = value;
        logger.info("Hologram " + id + " view distance " + value);
    }

    public float getScaleX() {
        return scale;
    }

    public float getScaleY() {
        return scale;
    }

    public float getScaleZ() {
        return scale;
    }

    public void setScale(float value) {
        scale = value;
        logger.info("Hologram " + id + " scale " + value);
    }

    public Billboard getBillboard() {
        return billboard;
    }

    public void setBillboard(Billboard value) {
        billboard = value;
        logger.info("Hologram " + id + " billboard " + value);
    }

    public boolean hasTextShadow() {
        return textShadow;
    }

    public void setTextShadow(boolean value) {
        textShadow = value;
        logger.info("Hologram " + id + " text shadow " + value);
    }

    public boolean isSeeThrough() {
        return seeThrough;
    }

    public void setSeeThrough(boolean value) {
        seeThrough = value;
        logger.info("Hologram " + id + " see-through " + value);
    }
}
