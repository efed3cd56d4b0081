// Stand-in for Minecraft, which can't be had here: the blocks that the mod names.
package net.minecraft.world.level.block;

public final class Blocks {
    /** One block of each colour. */
    public record Colored(Block blue, Block lightBlue, Block green, Block yellow, Block orange, Block red, Block black) { }

    public static final Colored CONCRETE = new Colored(concrete("blue"), concrete("light_blue"), concrete("green"),
            concrete("yellow"), concrete("orange"), concrete("red"), concrete("black"));

    private static Block concrete(String colour) {
        return new Block("minecraft:" + colour + "_concrete");
    }
}
