// Stand-in for the game, which can't be had here: starts the mod from fabric.mod.json as Fabric does,
// puts one player at SPAWN in one level, with the permission level given as the first argument (4, an
// operator's, when none is given), and runs the lines typed on standard input as that player's
// chat commands. A line ending in a Tab prints the completions of what precedes it. At the end of input
// the level is saved as world.txt in the game folder, one "x y z id" line a block.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class ConsoleHost {
    public static final Vec3 SPAWN = new Vec3(8.5, 64.0, 8.5);

    private final Path gameDir;
    private final PrintStream out;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final ServerLevel level = new ServerLevel();
    private final CommandSourceStack player;

    public ConsoleHost(Path gameDir, PrintStream out, int permissionLevel)
            throws IOException, ReflectiveOperationException {
        this.gameDir = gameDir;
        this.out = out;
        FabricLoader.getInstance().setGameDir(gameDir);
        JsonObject entrypoints;
        try (Reader json = new InputStreamReader(
                ConsoleHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(json).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (JsonElement main : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) instantiate(main)).onInitialize();
        }
        for (JsonElement client : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) instantiate(client)).onInitializeClient();
        }
        CommandRegistrationCallback.EVENT.invoker()
                .register(dispatcher, new CommandBuildContext(), Commands.CommandSelection.DEDICATED);
        player = new CommandSourceStack(new ServerPlayer(SPAWN, message -> out.println(message.getString())), level,
                permissionLevel);
    }

    private static Object instantiate(JsonElement className) throws ReflectiveOperationException {
        return Class.forName(className.getAsString()).getDeclaredConstructor().newInstance();
    }

    public ServerLevel level() {
        return level;
    }

    /** Runs one typed line, with or without its leading /, and prints what comes of it. */
    public void run(String line) {
        boolean complete = line.endsWith("\t");
        String input = line.stripLeading();
        if (input.startsWith("/")) input = input.substring(1);
        try {
            if (complete) {
                dispatcher.getCompletionSuggestions(input.substring(0, input.length() - 1), player)
                        .join().list().forEach(out::println);
            } else if (!input.isBlank()) {
                dispatcher.execute(input.stripTrailing(), player);
            }
        } catch (CommandSyntaxException e) {
            out.println(e.getMessage());
        } catch (RuntimeException e) {
            out.println("Error running that command: " + (e.getMessage() != null ? e.getMessage() : e));
        }
    }

    public void save() throws IOException {
        List<String> lines = level.getBlocks().entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparingInt(BlockPos::x)
                        .thenComparingInt(BlockPos::y).thenComparingInt(BlockPos::z)))
                .map(ConsoleHost::line)
                .toList();
        Files.write(gameDir.resolve("world.txt"), lines);
    }

    private static String line(Map.Entry<BlockPos, BlockState> block) {
        BlockPos pos = block.getKey();
        return pos.x() + " " + pos.y() + " " + pos.z() + " " + block.getValue().block().id();
    }

    public static void main(String[] args) throws Exception {
        ConsoleHost host = new ConsoleHost(Path.of("").toAbsolutePath(), System.out,
                args.length > 0 ? Integer.parseInt(args[0]) : 4);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            host.run(line);
        }
        host.save();
    }
}
