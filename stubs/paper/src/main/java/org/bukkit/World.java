// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): the one world, whose blocks are AIR until set.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class World {
    private final Server server;
    private final String name;
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();

    World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Derived from the name in this stub, unlike Paper, which keeps a random id saved with the
     * world.
     */
    public UUID getUID() {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, blocks, x, y, z);
    }

    /**
     * Only prints here; Paper shows a flash.
     */
    public void strikeLightningEffect(Location location) {
        server.print("Lightning effect at " + location);
    }

    public Collection<Player> getNearbyPlayers(Location location, double radius) {
        return server.getOnlinePlayers().stream()
            .filter(player -> player.getWorld() == this && player.getLocation().distanceSquared(location) <= radius * radius)
            .toList();
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        getNearbyPlayers(location, 16.0D * volume).forEach(player -> player.playSound(location, sound, volume, pitch));
    }
}
