// Stand-in for Minecraft, which can't be had here: a kind of block, by its id.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public record Block(String id) {
    public BlockState defaultBlockState() {
        return new BlockState(this);
    }
}
