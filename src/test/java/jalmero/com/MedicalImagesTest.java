/*
 * Drives the mod's medical-image commands end to end: each test types lines into a ConsoleHost and
 * checks what it prints, the blocks its level holds, or the world.txt it saves. Before each test
 * the volumes are copied into a fresh temporary game folder, so files a test adds there, such as
 * notes.txt or cut.nii, are gone by the next test. run collects the output of one batch of lines,
 * and block reads one placed block back by position. Some tests swap host for one on another
 * folder or at a lower permission level, printing into the same buffer.
 */
package jalmero.com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import host.ConsoleHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the mod's commands as typed lines in the console host, on the volumes in test/resources/medicalimages. */
class MedicalImagesTest {
    @TempDir
    Path game;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ConsoleHost host;

    @BeforeEach
    void start() throws Exception {
        Path source = Path.of(getClass().getResource("/medicalimages").toURI());
        // Files.walk gives each folder before what it holds, starting with source itself, and
        // copying a folder makes an empty one, so medicalimages and its subfolders exist before
        // their files land in them.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : files.toList()) {
                Files.copy(file, game.resolve("medicalimages").resolve(source.relativize(file).toString()));
            }
        }
        // Permission level 4 is an operator's; with 0, as at the end of
        // layerPlacesTheVoxelsWithinTheRange, the mod's commands are not found at all.
        host = new ConsoleHost(game, new PrintStream(out, true, StandardCharsets.UTF_8), 4);
    }

    private List<String> run(String... lines) {
        // Cleared first so each call returns only what its own lines printed; the PrintStream
        // flushes on every println.
        out.reset();
        for (String line : lines) host.run(line);
        return out.toString(StandardCharsets.UTF_8).lines().toList();
    }

    private String block(int x, int y, int z) {
        BlockState state = host.level().getBlocks().get(new BlockPos(x, y, z));
        return state == null ? null : state.block().id();
    }

    @Test
    void loadWithoutNameListsVolumesAndFolders() throws Exception {
        Files.writeString(game.resolve("medicalimages/notes.txt"), "not a volume");
        assertEquals(List.of("Available NIfTI files:", "head.nii", "series", "small_be.nii.gz"), run("/mi_load"));

        Path empty = game.resolve("empty");
        host = new ConsoleHost(empty, new PrintStream(out, true, StandardCharsets.UTF_8), 4);
        assertEquals(List.of("No NIfTI files found."), run("mi_load"));
    }

    /**
     * With that scaling, the 45.0 at 1 4 4 is a stored 110 times 0.5 minus 10.
     */
    @Test
    void loadReadsNiftiFiles() {
        // head.nii stores int16 with scl_slope 0.5 and scl_inter -10; small_be.nii.gz is big-endian float32.
        assertEquals(List.of("Loaded head.nii: 2 x 5 x 5", "1 4 4: 45.0", "Loaded small_be.nii.gz: 3 x 2 x 2",
                        "2 1 1: 112.5"),
                run("mi_load head.nii", "mi_voxel_value 1 4 4", "mi_load small_be.nii.gz", "mi_voxel_value 2 1 1"));
    }

    @Test
    void loadReportsItsErrors() throws Exception {
        Files.writeString(game.resolve("medicalimages/notes.txt"), "not a volume");
        // The first 400 bytes of head.nii make a file that starts as a volume but ends too soon.
        Files.write(game.resolve("medicalimages/cut.nii"),
                Arrays.copyOf(Files.readAllBytes(game.resolve("medicalimages/head.nii")), 400));
        // A folder is read as a DICOM series, so one file in it without the DICM marker that DICOM
        // Part 10 files carry after their 128-byte preamble fails the whole load.
        Files.createDirectories(game.resolve("medicalimages/bad"));
        Files.writeString(game.resolve("medicalimages/bad/slice.dcm"), "not DICOM");
        // The quoted ../x reaches the command as ../x, a path out of the medicalimages folder.
        assertEquals(List.of(
                "Couldn't load nope.nii: File or directory not found: " + game.resolve("medicalimages/nope.nii"),
                "Couldn't load ../x: Invalid path: ../x",
                "Couldn't load notes.txt: Unsupported medical image format: notes.txt",
                "Couldn't load cut.nii: NIfTI file is cut short: " + game.resolve("medicalimages/cut.nii"),
                "Couldn't load bad: Not a DICOM file: no DICM prefix"),
                run("mi_load nope.nii", "mi_load \"../x\"", "mi_load notes.txt", "mi_load cut.nii", "mi_load bad"));
    }

    /**
     * -1029.0 is the raw -5 plus the -1024 intercept, found at index 2, the last of the 3 slices.
     */
    @Test
    void loadReadsDicomSeriesInSpatialOrder() throws Exception {
        // a.dcm is the last slice in space, with a signed pixel of -5 and RescaleIntercept -1024.
        assertEquals(List.of("Loaded series: 3 x 2 x 3", "2 1 2: -1029.0", "1 1 1: 87.0"),
                run("mi_load series", "mi_voxel_value 2 1 2", "mi_voxel_value 1 1 1"));
        Files.createDirectories(game.resolve("medicalimages/empty"));
        assertEquals(List.of("Couldn't load empty: No DICOM slices found"), run("mi_load empty"));
    }

    @Test
    void completionsListFileNamesAxesAndCommands() {
        assertEquals(List.of("head.nii", "series", "small_be.nii.gz"), run("mi_load \t"));
        assertEquals(List.of("series", "small_be.nii.gz"), run("/mi_load s\t"));
        assertEquals(List.of("x", "y", "z"), run("mi_layer_central \t"));
        // With no space after it, the command name is itself the token being completed, so both
        // names beginning with mi_layers come back.
        assertEquals(List.of("mi_layers", "mi_layers_auto_color"), run("mi_layers\t"));
    }

    @Test
    void infoAndUnload() {
        assertEquals(List.of("Nothing is loaded - use /mi_load command.", "Loaded head.nii: 2 x 5 x 5",
                        "Loaded head.nii: 2 x 5 x 5", "Unloaded file.", "Nothing is loaded - use /mi_load command."),
                run("mi_info", "mi_load head.nii", "mi_info", "mi_unload", "mi_info"));
    }

    @Test
    void voxelValue() {
        // The filter drops mi_load's own line; 2 1 1 is out because the first axis only has
        // indices 0 and 1.
        assertEquals(List.of("Nothing is loaded - use /mi_load command", "1 2 2: 23.0",
                        "Voxel out of bounds. Image is 2 x 5 x 5."),
                run("mi_voxel_value 1 1 1", "mi_load head.nii", "mi_voxel_value 1 2 2", "mi_voxel_value 2 1 1").stream()
                        .filter(line -> !line.startsWith("Loaded")).toList());
    }

    @Test
    void layerPlacesTheVoxelsWithinTheRange() throws Exception {
        run("mi_load head.nii");
        assertEquals(List.of("Placing layer 0 along x axis.", "Layer out of bounds. Axis x has 2 layers.",
                        "Invalid axis. Use x, y or z."),
                run("mi_layer x 0 50 150 stone", "mi_layer x 2 50 150 stone", "mi_layer w 0 50 150 stone"));
        // The saved world holds just the three blocks of layer 0 within 50 to 150, all at the
        // spawn height 64, so the two refused lines added none; save sorts them by x, then y, then
        // z.
        host.save();
        assertEquals(List.of("6 64 5 minecraft:stone", "6 64 6 minecraft:stone", "8 64 8 minecraft:stone"),
                Files.readAllLines(game.resolve("world.txt")));

        // A player who is no operator may neither load a volume nor place one.
        host = new ConsoleHost(game, new PrintStream(out, true, StandardCharsets.UTF_8), 0);
        // The commands' requirement hides them from this player, so the dispatcher reports them as
        // unknown rather than as refused.
        assertEquals(List.of("Unknown command: mi_load", "Unknown command: mi_layer"),
                run("mi_load head.nii", "mi_layer x 0 50 150 stone"));
    }

    @Test
    void layersStackUpwardsOrDownwards() {
        run("mi_load head.nii");
        // true stacks the layers upwards from the spawn height: layer 0 at y 64, layer 1 at y 65.
        assertEquals(List.of("Placing 2 layers from 0 along x axis.", "Finished placing blocks"),
                run("mi_layers x 0 0 150 2 stone true"));
        // The two 5 x 5 layers give 28 blocks between them for the range 0 to 150.
        assertEquals(28, host.level().getBlocks().size());
        assertEquals("minecraft:stone", block(6, 64, 6));
        assertEquals("minecraft:stone", block(4, 65, 4));
        // false stacks downwards, so layer 1 now lands at y 63; a namespaced block id is taken as
        // it is.
        run("mi_layers x 0 0 150 2 minecraft:glass false");
        assertEquals("minecraft:glass", block(4, 63, 4));
        // Starting at 1, two layers would need index 2, past the last of x's 2 layers.
        assertEquals(List.of("Requested layers exceed image bounds. Axis x has 2 layers."),
                run("mi_layers x 1 0 150 2 stone true"));
    }

    @Test
    void layerCentralPlacesOnlyTheComponentNearestTheCentre() {
        run("mi_load head.nii");
        // Of the three blocks the plain layer gives for this range, the two side by side form the
        // kept component; the lone one at 8 64 8 is left out.
        assertEquals(List.of("Placed central component: 2 blocks."), run("mi_layer_central x 0 50 150 stone"));
        assertEquals("minecraft:stone", block(6, 64, 6));
        assertEquals("minecraft:stone", block(6, 64, 5));
        assertNull(block(8, 64, 8));
    }

    @Test
    void autoColorMapsValuesToConcreteColours() {
        run("mi_load head.nii", "mi_layer_auto_color x 1 0 50 7");
        assertEquals("minecraft:blue_concrete", block(8, 64, 8));
        assertEquals("minecraft:yellow_concrete", block(6, 64, 6));
        assertEquals("minecraft:black_concrete", block(4, 64, 4));
        // Placing again over the same layer replaces its blocks, so with 2 colours the yellow at 6
        // 64 6 turns blue.
        run("mi_layer_auto_color x 1 0 50 2");
        assertEquals("minecraft:blue_concrete", block(6, 64, 6));
        assertEquals("minecraft:black_concrete", block(4, 64, 4));
    }

    @Test
    void layersAutoColorStacksColouredLayers() {
        run("mi_load head.nii");
        assertEquals(List.of("Placing 2 layers from 0 along x axis.", "Finished placing blocks"),
                run("mi_layers_auto_color x 0 0 150 2 7 false"));
        assertEquals("minecraft:orange_concrete", block(6, 64, 6));
        assertEquals("minecraft:blue_concrete", block(8, 63, 8));
        assertEquals("minecraft:green_concrete", block(4, 63, 4));
    }

    @Test
    void badLinesPrintTheirMessages() {
        run("mi_load head.nii");
        // Each line fails at a different step: no such command name, no command where the input
        // ends, a non-integer, 9 above the 7-colour maximum, a word other than true or false, and
        // text after a command with nothing below it.
        assertEquals(List.of("Unknown command: mi_foo", "Incomplete command: mi_layer x 0",
                        "Expected an integer, found 'a'", "Integer must not be more than 7, found 9",
                        "Expected true or false, found 'up'", "Unexpected input after the command: extra"),
                run("mi_foo", "mi_layer x 0", "mi_layer x a 0 1 stone", "mi_layer_auto_color x 0 0 1 9",
                        "mi_layers x 0 0 1 1 stone up", "mi_info extra"));
    }
}
