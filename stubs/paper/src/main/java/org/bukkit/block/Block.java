// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): one block of a world; its material lives in the world.
package org.bukkit.block;

import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public final class Block {
    private final World world;
    private final Map<List<Integer>, Material> blocks;
    private final List<Integer> position;

    public Block(World world, Map<List<Integer>, Material> blocks, int x, int y, int z) {
        this.world = world;
        this.blocks = blocks;
        this.position = List.of(x, y, z);
    }

    public Material getType() {
        return blocks.getOrDefault(position, Material.AIR);
    }

    public void setType(Material type, boolean applyPhysics) {
        if (type == Material.AIR) {
            blocks.remove(position);
        } else {
            blocks.put(position, type);
        }
    }

    public Location getLocation() {
        return new Location(world, position.get(0), position.get(1), position.get(2));
    }

    @Override
    public String toString() {
        return position.get(0) + " " + position.get(1) + " " + position.get(2) + " " + getType();
    }
}
