// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): the sounds that the configs use, each with its registry key.
package org.bukkit;

public enum Sound {
    BLOCK_STONE_HIT("block.stone.hit"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    BLOCK_ANVIL_LAND("block.anvil.land"),
    ENTITY_WITHER_HURT("entity.wither.hurt"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup");

    private final NamespacedKey key;

    Sound(String key) {
        this.key = NamespacedKey.fromString(key);
    }

    public NamespacedKey getKey() {
        return key;
    }
}
