// Stand-in for Minecraft, which can't be had here: the position of a block.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) { }
