// Stand-in for Minecraft, which can't be had here: a block typed in a command, ready to be placed.
package net.minecraft.commands.arguments.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public record BlockInput(BlockState state) {
    public boolean place(ServerLevel level, BlockPos pos, int flags) {
        return level.setBlock(pos, state, flags);
    }
}
