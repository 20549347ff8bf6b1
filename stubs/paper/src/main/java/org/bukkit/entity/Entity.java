// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): an entity with a location, a velocity and its own scheduler.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class Entity {
    protected final Server server;
    private final EntityScheduler scheduler;
    private volatile Location location;
    private volatile Vector velocity = new Vector(0, 0, 0);

    public Entity(Server server, Location location) {
        this.server = server;
        this.location = location.clone();
        this.scheduler = new EntityScheduler(server.getGlobalRegionScheduler(), this);
    }

    public Location getLocation() {
        return location.clone();
    }

    public void teleport(Location target) {
        location = target.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector value) {
        velocity = value.clone();
    }

    public EntityScheduler getScheduler() {
        return scheduler;
    }

    /** False once the entity has left the server; its scheduled tasks then retire. */
    public boolean isValid() {
        return true;
    }
}
