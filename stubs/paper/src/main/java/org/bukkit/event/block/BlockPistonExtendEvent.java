// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): a piston extends.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;

public final class BlockPistonExtendEvent extends BlockPistonEvent {
    public BlockPistonExtendEvent(List<Block> blocks) {
        super(blocks);
    }
}
