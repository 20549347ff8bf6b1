// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): a projectile, such as an arrow, and the entity that shot it.
package org.bukkit.entity;

import org.bukkit.Server;

public class Projectile extends Entity {
    private final Entity shooter;

    public Projectile(Server server, Entity shooter) {
        super(server, shooter.getLocation());
        this.shooter = shooter;
    }

    public Entity getShooter() {
        return shooter;
    }
}
