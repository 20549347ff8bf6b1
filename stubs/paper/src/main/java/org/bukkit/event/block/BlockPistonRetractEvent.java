// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): a piston retracts.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;

public final class BlockPistonRetractEvent extends BlockPistonEvent {
    public BlockPistonRetractEvent(List<Block> blocks) {
        super(blocks);
    }
}
