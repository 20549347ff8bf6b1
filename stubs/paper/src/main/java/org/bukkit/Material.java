// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): the materials that the configs and the world use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true),
    STONE(true),
    DIRT(true),
    GRASS_BLOCK(true),
    BEDROCK(true),
    SLIME_BLOCK(true),
    OBSIDIAN(true),
    DIAMOND_BLOCK(true),
    GOLD_BLOCK(true),
    EMERALD_BLOCK(true),
    BEACON(true),
    DIAMOND(false),
    STICK(false);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }

    /** Ignores case, surrounding spaces and a "minecraft:" prefix; null when nothing matches. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT);
        key = key.startsWith("MINECRAFT:") ? key.substring("MINECRAFT:".length()) : key;
        for (Material material : values()) {
            if (material.name().equals(key.replace(' ', '_'))) {
                return material;
            }
        }
        return null;
    }
}
