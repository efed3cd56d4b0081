// Stand-in for Minecraft, which can't be had here: reads a block id such as stone or minecraft:red_wool.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.level.block.Block;

public class BlockStateArgument implements ArgumentType<BlockInput> {
    public static BlockStateArgument block(CommandBuildContext context) {
        return new BlockStateArgument();
    }

    public static BlockInput getBlock(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, BlockInput.class);
    }

    /** An id without a namespace is in minecraft's. */
    @Override
    public BlockInput parse(StringReader reader) throws CommandSyntaxException {
        String id = reader.readWord();
        if (!id.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) {
            throw new CommandSyntaxException("Invalid block id: '" + id + "'");
        }
        return new BlockInput(new Block(id.contains(":") ? id : "minecraft:" + id).defaultBlockState());
    }
}
