// Stand-in for Minecraft, which can't be had here: a world that holds the blocks set in it.
package net.minecraft.server.level;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    /** True when the block there changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return !state.equals(blocks.put(pos, state));
    }

    public Map<BlockPos, BlockState> getBlocks() {
        return Collections.unmodifiableMap(blocks);
    }
}
