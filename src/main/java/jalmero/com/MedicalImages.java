/*
 * Registers the server chat commands that load a volumetric image from the "medicalimages" folder
 * in the game directory, report its size and single voxel values, and paint slices of it as blocks
 * around the player. The fields img and loaded_filename are shared by every command handler:
 * /mi_load sets them, /mi_unload clears them, and every other command reads img and answers with a
 * notice when it is null, so a successful /mi_load must come first. Each painting command picks
 * the voxels of a slice whose value lies strictly between two bounds. It lays them out from the
 * player's position, with slice index i stepping toward decreasing world x and j toward decreasing
 * world z. The multi-layer variants stack successive slices on successive world y levels. The
 * auto-colour variants choose a concrete colour through getScaleColorBlock, and the central
 * variant keeps only one connected region chosen by findCentralComponent.
 */
package jalmero.com;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.arguments.blocks.BlockInput;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

/**
 * Mod entry point whose single instance holds the one loaded volume for the whole server; every
 * command lambda reads and writes that state through this instance.
 */
public class MedicalImages implements ModInitializer {
	public static final String MOD_ID = "medicalimages";
    /**
     * Named after MOD_ID so the mod's log lines carry that name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	/**
	 * Currently loaded volume, null until /mi_load succeeds and again after /mi_unload; each
	 * command that reads it checks for null first.
	 */
	MedicalImage img;
	/**
	 * Name the user typed when loading img, kept only so /mi_info can repeat it; it is set and
	 * cleared together with img.
	 */
	String loaded_filename;

	@Override
	public void onInitialize() {
		// /mi_load needs permission level 2; run bare it lists the candidate files, and with a
		// name argument it loads that volume.
		CommandRegistrationCallback.EVENT.register((dispatcher,
													registryAccess,
													environment) ->
				dispatcher.register(literal("mi_load")
						.requires(source -> source.hasPermission(2))
						.executes(ctx -> {
							Path dir =
									FabricLoader.getInstance().getGameDir().resolve("medicalimages");

							try {
								// Creating the folder first keeps Files.list from throwing on a
								// fresh install; if the folder already exists the call does
								// nothing.
								Files.createDirectories(dir);

								try (Stream<Path> stream = Files.list(dir)) {
									// Keeps subdirectories and names ending in .nii or .nii.gz,
									// compared in lower case so SCAN.NII.GZ also matches, and
									// sorts by name for a stable listing.
									List<String> files = stream
											.filter(p ->
													Files.isDirectory(p)
															|| p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".nii")
															|| p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".nii.gz")
											)
											.map(p -> p.getFileName().toString())
											.sorted()
											.toList();

									if (files.isEmpty()) {
										ctx.getSource().sendSuccess(() -> Component.literal("No NIfTI files found."), false);
									} else {
										ctx.getSource().sendSuccess(() -> Component.literal(
												"Available NIfTI files:\n" + String.join("\n", files)
										), false);
									}
								}

								// An empty folder still counts as success, returning 1 with the
								// "No NIfTI files found." message.
								return 1;

							} catch (IOException e) {
								// Any I/O error from creating or listing the folder is shown with
								// the exception's message, and the command returns 0.
								ctx.getSource().sendFailure(Component.literal(e.getMessage()));
								return 0;
							}
						})

						// /mi_load <filename>
						.then(argument("file_name", StringArgumentType.string())

								.suggests((ctx, builder) -> {
									// Tab completion applies the same filter as the bare listing,
									// so suggestions match what /mi_load prints.
									Path dir =
											FabricLoader.getInstance().getGameDir().resolve("medicalimages");
									try {
										Files.createDirectories(dir);
										try (Stream<Path> stream = Files.list(dir)) {
											stream.filter(p ->
															Files.isDirectory(p)
																	|| p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".nii")
																	|| p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".nii.gz")
													)
													.map(p -> p.getFileName().toString())
													.sorted()
													.forEach(builder::suggest);
										}
									} catch (IOException e) {
										// A listing error only reaches the stack trace; the player
										// still gets whatever suggestions were added before it.
										e.printStackTrace();
									}
									return builder.buildFuture();
								})

								.executes(ctx -> {
									// StringArgumentType.string() accepts a quoted argument, so
									// names containing spaces must be typed in double quotes.
									String filename = StringArgumentType.getString(ctx, "file_name");
									try {
										// The fields are assigned only after CTLoader.load
										// returns, so a failed load leaves the previous volume and
										// its name in place.
										this.img = CTLoader.load(filename);
										this.loaded_filename = filename;
										ctx.getSource().sendSuccess(() -> Component.literal("Loaded %s: %d x %d x %d".formatted(filename, this.img.sizeX, this.img.sizeY, this.img.sizeZ)), false);
									} catch (IOException e) {
										ctx.getSource().sendFailure(Component.literal("Couldn't load " + filename + ": " + e.getMessage()));
										return 0;
									}
									return 1;
								})
						)
				)
		);
		// /mi_info has no permission requirement and returns 1 whether or not a volume is loaded.
		CommandRegistrationCallback.EVENT.register((dispatcher,
													registryAccess,
													environment) ->
				dispatcher.register(literal("mi_info")
						.executes(ctx -> {
							if (this.img != null) {
								ctx.getSource().sendSuccess(() -> Component.literal("Loaded %s: %d x %d x %d".formatted(this.loaded_filename, this.img.sizeX, this.img.sizeY, this.img.sizeZ)), false);
							} else {
								ctx.getSource().sendSuccess(() -> Component.literal("Nothing is loaded - use /mi_load command."), false);
							}
							return 1;
						})
				)
		);
		CommandRegistrationCallback.EVENT.register((dispatcher,
													registryAccess,
													environment) ->
				dispatcher.register(literal("mi_unload")
						.executes(ctx -> {
							// After clearing, every painting command answers that nothing is
							// loaded until the next /mi_load.
							this.img = null;
							this.loaded_filename = null;
							ctx.getSource().sendSuccess(() -> Component.literal("Unloaded file."), false);
							return 1;
						})
				)
		);
		// /mi_layer axis layer value_min value_max block paints one thresholded slice as a flat
		// sheet at the player's height.
		CommandRegistrationCallback.EVENT.register((dispatcher,
													registryAccess,
													environment) ->
				dispatcher.register(
						literal("mi_layer")
								.requires(source -> source.hasPermission(2))
								.then(argument("axis", StringArgumentType.word())
										.suggests((ctx, builder) -> {
											// These are only suggestions; any single word is
											// accepted by the parser and checked in the executor.
											builder.suggest("x");
											builder.suggest("y");
											builder.suggest("z");
											return builder.buildFuture();
										})
										.then(argument("layer", IntegerArgumentType.integer())
												.then(argument("value_min", IntegerArgumentType.integer())
														.then(argument("value_max", IntegerArgumentType.integer())
																.then(argument("block", BlockStateArgument.block(registryAccess))
																.executes(ctx -> {

																	// A missing volume here is answered as a success
																	// message and returns 1 rather than failing.
																	if (this.img == null) {
																		ctx.getSource().sendSuccess(() -> Component.literal("Nothing is loaded - use /mi_load command"), false);
																		return 1;
																	}
																	// Lower-casing lets X, Y and Z work as well as the
																	// suggested lower-case forms.
																	String axisStr = StringArgumentType.getString(ctx, "axis").toLowerCase();
																	int layer = IntegerArgumentType.getInteger(ctx, "layer");
																	int value_min = IntegerArgumentType.getInteger(ctx, "value_min");
																	int value_max = IntegerArgumentType.getInteger(ctx, "value_max");
																	BlockInput blockInput =
																			BlockStateArgument.getBlock(ctx, "block");

																	// --- Determine axis ---
																	int axis;
																	switch (axisStr) {
																		case "x": axis = 0; break;
																		case "y": axis = 1; break;
																		case "z": axis = 2; break;
																		default:
																			ctx.getSource().sendFailure(Component.literal("Invalid axis. Use x, y or z."));
																			return 0;
																	}

																	// --- Check bounds ---
																	int sizeA = 0;
																	int sizeB = 0;
																	int maxLayer = 0;
																	// maxLayer is the extent of the sliced axis, and
																	// sizeA and sizeB are the two remaining axes in
																	// x-y-z order. For a 512 x 512 x 300 volume sliced
																	// on z, maxLayer is 300 and the sheet is 512 by 512.
																	switch (axis) {
																		case 0: 
																			maxLayer = this.img.sizeX;
																			sizeA = this.img.sizeY;
																			sizeB = this.img.sizeZ;
																			break;
																		case 1: 
																			maxLayer = this.img.sizeY;
																			sizeA = this.img.sizeX;
																			sizeB = this.img.sizeZ;
																			break;
																		case 2: 
																			maxLayer = this.img.sizeZ;
																			sizeA = this.img.sizeX;
																			sizeB = this.img.sizeY;
																			break;
																	}
																	// Valid layers are 0 through maxLayer - 1; a
																	// negative index is rejected as well.
																	if (layer < 0 || layer >= maxLayer) {
																		ctx.getSource().sendFailure(Component.literal("Layer out of bounds. Axis " + axisStr + " has " + maxLayer + " layers."));
																		return 0;
																	}

																	ctx.getSource().sendSuccess(() -> Component.literal("Placing layer %d along %s axis.".formatted(layer, axisStr)), false);

																	// --- Paint ---
																	Vec3 pos = Objects.requireNonNull(ctx.getSource().getPlayer()).position();
																	ServerLevel world = ctx.getSource().getLevel();

																	// The origin is the player's position with each
																	// coordinate cast to int, which truncates toward
																	// zero, so x = -3.7 gives -3. The origin comes from
																	// getPlayer() through requireNonNull, so a command
																	// run from a non-player source throws before any
																	// block is placed.
																	for (int i = 0; i < sizeA; i++) {
																		for (int j = 0; j < sizeB; j++) {
																			try {
																				double value;
																				// --- Sample the image at (i, j) within the layer ---
																				switch (axisStr) {
																					case "x":
																						// Dispatching on the string gives the same result as
																						// dispatching on axis, because only x, y or z reach
																						// this point; the default branch cannot be taken.
																						value = this.img.get(layer, i, j);
																						break;
																					case "y":
																						value = this.img.get(i, layer, j);
																						break;
																					case "z":
																						value = this.img.get(i, j, layer);
																						break;
																					default:
																						throw new IllegalStateException();
																				}
																				// Both bounds are exclusive: with value_min 0 and
																				// value_max 100, voxels equal to 0 or 100 leave the
																				// world block unchanged, and only matching voxels
																				// overwrite blocks.
																				if (value > value_min && value < value_max) {
																					BlockPos bp = new BlockPos(
																							(int) pos.x - i,
																							(int) pos.y,
																							(int) pos.z - j
																					);
																					// Flag 2 sends the change to clients without the
																					// neighbour-update bit.
																					blockInput.place(world, bp, 2);
																				}
																			} catch (IOException e) {
																				// An I/O error while sampling aborts the command
																				// midway, and blocks placed before it stay in the
																				// world.
																				throw new RuntimeException(e);
																			}
																		}
																	}
																	return 1;
																}))
														)
												)
										)
								)
				)
		);
		// /mi_layers paints n_layers consecutive slices from start_layer with the same threshold
		// and block, each slice on its own world y level.
		CommandRegistrationCallback.EVENT.register((dispatcher,
													registryAccess,
													environment) ->
				dispatcher.register(
						literal("mi_layers")
								.requires(source -> source.hasPermission(2))
								.then(argument("axis", StringArgumentType.word())
										.suggests((ctx, builder) -> {
											builder.suggest("x");
											builder.suggest("y");
											builder.suggest("z");
											return builder.buildFuture();
										})
										.then(argument("start_layer", IntegerArgumentType.integer())
												.then(argument("value_min", IntegerArgumentType.integer())
														.then(argument("value_max", IntegerArgumentType.integer())
																.then(argument("n_layers", IntegerArgumentType.integer())
																.then(argument("block", BlockStateArgument.block(registryAccess))
																.then(argument("upwards", BoolArgumentType.bool())

																.executes(ctx -> {

																	// As in /mi_layer, a missing volume here returns 1
																	// with a notice rather than failing.
																	if (this.img == null) {
																		ctx.getSource().sendSuccess(() -> Component.literal("Nothing is loaded - use /mi_load command"), false);
																		return 1;
																	}
																	String axisStr = StringArgumentType.getString(ctx, "axis").toLowerCase();
																	int layer = IntegerArgumentType.getInteger(ctx, "start_layer");
																	int value_min = IntegerArgumentType.getInteger(ctx, "value_min");
																	int value_max = IntegerArgumentType.getInteger(ctx, "value_max");
																	int n = IntegerArgumentType.getInteger(ctx, "n_layers");
																	BlockInput blockInput = BlockStateArgument.getBlock(ctx, "block");
																	boolean upwards = BoolArgumentType.getBool(ctx, "upwards");

																	// --- Determine axis ---
																	int axis;
																	switch (axisStr) {
																		case "x": axis = 0; break;
																		case "y": axis = 1; break;
																		case "z": axis = 2; break;
																		default:
																			ctx.getSource().sendFailure(Component.literal("Invalid axis. Use x, y or z."));
																			return 0;
																	}

																	// --- Check bounds ---
																	int sizeA = 0;
																	int sizeB = 0;
																	int maxLayer = 0;
																	switch (axis) {
																		case 0:
																			maxLayer = this.img.sizeX;
																			sizeA = this.img.sizeY;
																			sizeB = this.img.sizeZ;
																			break;
																		case 1:
																			maxLayer = this.img.sizeY;
																			sizeA = this.img.sizeX;
																			sizeB = this.img.sizeZ;
																			break;
																		case 2:
																			maxLayer = this.img.sizeZ;
																			sizeA = this.img.sizeX;
																			sizeB = this.img.sizeY;
																			break;
																	}
																	// Layers start_layer through start_layer + n - 1
																	// must all exist: with 100 layers, start 95 with n 5
																	// passes and n 6 fails. A zero or negative n passes
																	// this check, and the loop below then paints
																	// nothing.
																	if (layer < 0 || layer + n > maxLayer) {
																		ctx.getSource().sendFailure(Component.literal("Requested layers exceed image bounds. Axis " + axisStr + " has " + maxLayer + " layers."));
																		return 0;
																	}

																	// The announcement goes out before any block is
																	// placed, so it appears even if sampling later
																	// aborts.
																	ctx.getSource().sendSuccess(() -> Component.literal("Placing %d layers from %d along %s axis.".formatted(n, layer, axisStr)), false);

																	// --- Paint ---
																	Vec3 pos = Objects.requireNonNull(ctx.getSource().getPlayer()).position();
																	ServerLevel world = ctx.getSource().getLevel();
																	for (int g = layer; g < layer + n; g++) {
																		// Slice g lands g - layer blocks above or below the
																		// player's level: start 10, three layers and a
																		// player at y 64 with upwards true give y 64, 65 and
																		// 66, while upwards false gives 64, 63 and 62.
																		int yCoord = upwards ? (int)pos.y + (g - layer) : (int)pos.y - (g - layer);
																		for (int i = 0; i < sizeA; i++) {
																			for (int j = 0; j < sizeB; j++) {
																				try {
																					double value;

																					// --- Sample the image at (i, j) within layer g ---
																					switch (axisStr) {
																						case "x":
																							value = this.img.get(g, i, j);
																							break;
																						case "y":
																							value = this.img.get(i, g, j);
																							break;
																						case "z":
																							value = this.img.get(i, j, g);
																							break;
																						default:
																							throw new IllegalStateException();
																					}

																					if (value > value_min && value < value_max) {
																						BlockPos bp = new BlockPos(
																								(int) pos.x - i,
																								yCoord,
																								(int) pos.z - j
																						);
																						blockInput.place(world, bp, 2);
																					}
																				} catch (IOException e) {
																					throw new RuntimeException(e);
																				}
																			}
																		}
																	}

																	// This message goes straight to the player rather
																	// than through the command source, and only after
																	// every layer has been placed.
																	Objects.requireNonNull(ctx.getSource().getPlayer()).sendSystemMessage(Component.literal("Finished placing blocks"));
																	return 1;
																}))))
														)
												)
										)
								)
				)
		);
		// /mi_voxel_value x y z has no permission requirement and prints the raw value of one
		// voxel.
		CommandRegistrationCallback.EVENT.register((dispatcher,
													registryAccess,
													environment) ->
				dispatcher.register(
						literal("mi_voxel_value")
								.then(argument("x", IntegerArgumentType.integer(0, 511))
										.then(argument("y", IntegerArgumentType.integer(0, 511))
												.then(argument("z", IntegerArgumentType.integer(0, 511))
												.executes(ctx -> {

													// A missing volume returns 1 with a notice, as in
													// the other read commands.
													if (this.img == null) {
														ctx.getSource().sendSuccess(() -> Component.literal("Nothing is loaded - use /mi_load command"), false);
														return 1;
													}

													// --- Get coordinates ---
													int x = IntegerArgumentType.getInteger(ctx, "x");
													int y = IntegerArgumentType.getInteger(ctx, "y");
													int z = IntegerArgumentType.getInteger(ctx, "z");
													// The argument parser already limits each coordinate
													// to 0..511, so only the volume's real extents are
													// checked here; for a volume 256 wide, x = 300 is
													// rejected.
													if (x >= this.img.sizeX || y >= this.img.sizeY || z >= this.img.sizeZ) {
														ctx.getSource().sendFailure(Component.literal("Voxel out of bounds. Image is %d x %d x %d.".formatted(this.img.sizeX, this.img.sizeY, this.img.sizeZ)));
														return 0;
													}

													try {
														// The value is formatted with %s, so it prints in
														// Java's default double form, for example 1024.0.
														Objects.requireNonNull(ctx.getSource().getPlayer()).sendSystemMessage(Component.literal("%s %s %s: %s".formatted(x, y, z, this.img.get(x, y, z))));
													} catch (IOException e) {
														throw new RuntimeException(e);
													}
													return 1;
												})
										)
								)
						)
				)
		);
		// /mi_layer_central thresholds one slice into a mask, keeps only the connected region
		// nearest the slice centre, and paints that region with the given block.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			dispatcher.register(literal("mi_layer_central")
					.requires(source -> source.hasPermission(2))
					.then(argument("axis", StringArgumentType.word())
							.suggests((ctx, builder) -> {
								builder.suggest("x"); builder.suggest("y"); builder.suggest("z");
								return builder.buildFuture();
							})
							.then(argument("layer", IntegerArgumentType.integer())
									.then(argument("value_min", IntegerArgumentType.integer())
											.then(argument("value_max", IntegerArgumentType.integer())
													.then(argument("block", BlockStateArgument.block(registryAccess))
															.executes(ctx -> {
																// Unlike the other painting commands, a missing
																// volume here is a failure that returns 0.
																if (this.img == null) {
																	ctx.getSource().sendFailure(Component.literal("Nothing is loaded - use /mi_load."));
																	return 0;
																}

																String axisStr = StringArgumentType.getString(ctx, "axis").toLowerCase();
																int layer = IntegerArgumentType.getInteger(ctx, "layer");
																int value_min = IntegerArgumentType.getInteger(ctx, "value_min");
																int value_max = IntegerArgumentType.getInteger(ctx, "value_max");
																BlockInput blockInput = BlockStateArgument.getBlock(ctx, "block");

																// An unknown axis word maps to -1 and is rejected
																// just below.
																int axis = switch (axisStr) { case "x" -> 0; case "y" -> 1; case "z" -> 2; default -> -1; };
																if (axis == -1) {
																	ctx.getSource().sendFailure(Component.literal("Invalid axis. Use x, y or z."));
																	return 0;
																}

																// find plane bounds
																int sizeX = this.img.sizeX;
																int sizeY = this.img.sizeY;
																int sizeZ = this.img.sizeZ;
																int maxLayer = switch (axis) { case 0 -> sizeX; case 1 -> sizeY; default -> sizeZ; };
																if (layer < 0 || layer >= maxLayer) {
																	ctx.getSource().sendFailure(Component.literal("Layer out of bounds."));
																	return 0;
																}

																// Build 2D mask for that layer
																// mask dimensions depend on axis:
																int h, w;
																// Rows and columns are the two remaining axes in
																// x-y-z order, matching the argument order of
																// img.get in the loop below, so mask2D[i][j] lines
																// up with the sampled voxel.
																switch (axis) {
																	case 0: h = sizeY; w = sizeZ; break; // x: rows = y (j), cols = z (k)
																	case 1: h = sizeX; w = sizeZ; break; // y: rows = x (i), cols = z (k)
																	default: h = sizeX; w = sizeY; break; // z: rows = x (i), cols = y (j)
																}

																// The whole mask is filled before any block is
																// placed, because findCentralComponent needs the
																// complete slice to decide which region is central.
																boolean[][] mask2D = new boolean[h][w];

																try {
																	for (int i = 0; i < h; i++) {
																		for (int j = 0; j < w; j++) {
																			double value = switch (axis) {
																				case 0 -> this.img.get(layer, i, j);
																				case 1 -> this.img.get(i, layer, j);
																				case 2 -> this.img.get(i, j, layer);
																				default -> throw new IllegalStateException();
																			};
																			// The same exclusive bounds as the other painting
																			// commands decide which cells enter the mask.
																			mask2D[i][j] = value > value_min && value < value_max;
																		}
																	}
																} catch (IOException e) {
																	throw new RuntimeException(e);
																}

																// find central component (2D)
																boolean[][] central2D = findCentralComponent(mask2D);

																// place blocks where central2D true
																Vec3 pos = Objects.requireNonNull(ctx.getSource().getPlayer()).position();
																ServerLevel world = ctx.getSource().getLevel();

																// Counts only cells of the chosen region, so the
																// report shows how many blocks were placed after
																// filtering.
																int placed = 0;
																for (int i = 0; i < h; i++) {
																	for (int j = 0; j < w; j++) {
																		if (!central2D[i][j]) continue;
																		BlockPos bp;
																		// All three branches map mask cell (i, j) to the
																		// same world position, with i toward decreasing x
																		// and j toward decreasing z at the player's height.
																		switch (axis) {
																			case 0: bp = new BlockPos((int)pos.x - i, (int)pos.y, (int)pos.z - j); break;
																			case 1: bp = new BlockPos((int)pos.x - i, (int)pos.y, (int)pos.z - j); break;
																			default: bp = new BlockPos((int)pos.x - i, (int)pos.y, (int)pos.z - j); break;
																		}
																		blockInput.place(world, bp, 2);
																		placed++;
																	}
																}
																// The counter is copied into an effectively final
																// variable so the message lambda below can capture
																// it.
																int finalPlaced = placed;
																ctx.getSource().sendSuccess(() -> Component.literal("Placed central component: " + finalPlaced + " blocks."), false);
																return 1;
															})))))));
		});
		// /mi_layer_auto_color works like /mi_layer without a block argument; each matching voxel
		// gets a concrete colour chosen by its value's position between value_min and value_max.
		CommandRegistrationCallback.EVENT.register((dispatcher,
													registryAccess,
													environment) ->
				dispatcher.register(
						literal("mi_layer_auto_color")
								.requires(source -> source.hasPermission(2))
								.then(argument("axis", StringArgumentType.word())
										.suggests((ctx, builder) -> {
											builder.suggest("x");
											builder.suggest("y");
											builder.suggest("z");
											return builder.buildFuture();
										})
										.then(argument("layer", IntegerArgumentType.integer())
												.then(argument("value_min", IntegerArgumentType.integer())
														.then(argument("value_max", IntegerArgumentType.integer())
																.then(argument("n_colors", IntegerArgumentType.integer(2, 7))
																.executes(ctx -> {

																	// A missing volume returns 1 with a notice, matching
																	// /mi_layer.
																	if (this.img == null) {
																		ctx.getSource().sendSuccess(() -> Component.literal("Nothing is loaded - use /mi_load command"), false);
																		return 1;
																	}
																	String axisStr = StringArgumentType.getString(ctx, "axis").toLowerCase();
																	int layer = IntegerArgumentType.getInteger(ctx, "layer");
																	int value_min = IntegerArgumentType.getInteger(ctx, "value_min");
																	int value_max = IntegerArgumentType.getInteger(ctx, "value_max");
																	// The parser restricts n_colors to 2..7, the range
																	// getScaleColorBlock can spread over its
																	// seven-colour palette.
																	int n_colors = IntegerArgumentType.getInteger(ctx, "n_colors");

																	// --- Determine axis ---
																	int axis;
																	switch (axisStr) {
																		case "x": axis = 0; break;
																		case "y": axis = 1; break;
																		case "z": axis = 2; break;
																		default:
																			ctx.getSource().sendFailure(Component.literal("Invalid axis. Use x, y or z."));
																			return 0;
																	}

																	// --- Check bounds ---
																	int sizeA = 0;
																	int sizeB = 0;
																	int maxLayer = 0;
																	// The arrow form of switch has no fall-through, so
																	// no break is needed between cases.
																	switch (axis) {
																		case 0 -> {
																			maxLayer = this.img.sizeX;
																			sizeA = this.img.sizeY;
																			sizeB = this.img.sizeZ;
																		}
																		case 1 -> {
																			maxLayer = this.img.sizeY;
																			sizeA = this.img.sizeX;
																			sizeB = this.img.sizeZ;
																		}
																		case 2 -> {
																			maxLayer = this.img.sizeZ;
																			sizeA = this.img.sizeX;
																			sizeB = this.img.sizeY;
																		}
																	}

																	if (layer < 0 || layer >= maxLayer) {
																		ctx.getSource().sendFailure(Component.literal("Layer out of bounds. Axis " + axisStr + " has " + maxLayer + " layers."));
																		return 0;
																	}

																	ctx.getSource().sendSuccess(() -> Component.literal("Placing layer %d along %s axis.".formatted(layer, axisStr)), false);

																	// --- Paint ---
																	Vec3 pos = Objects.requireNonNull(ctx.getSource().getPlayer()).position();
																	ServerLevel world = ctx.getSource().getLevel();

																	for (int i = 0; i < sizeA; i++) {
																		for (int j = 0; j < sizeB; j++) {
																			try {
																				double value;
																				switch (axisStr) {
																					case "x":
																						value = this.img.get(layer, i, j);
																						break;
																					case "y":
																						value = this.img.get(i, layer, j);
																						break;
																					case "z":
																						value = this.img.get(i, j, layer);
																						break;
																					default:
																						throw new IllegalStateException();
																				}
																				// The colour is only computed for voxels inside the
																				// exclusive bounds, so normalized values reaching
																				// getScaleColorBlock lie strictly between 0 and 1.
																				if (value > value_min && value < value_max) {
																					BlockPos bp = new BlockPos(
																							(int) pos.x - i,
																							(int) pos.y,
																							(int) pos.z - j
																					);
																					// The colour depends on the value relative to this
																					// command's bounds, so the same voxel can get a
																					// different colour under different thresholds.
																					Block toPlace = getScaleColorBlock(value_min, value_max, value, n_colors);
																					// Places the colour block's default state with flag
																					// 2, the same flag used by the block-argument
																					// commands.
																					world.setBlock(bp, toPlace.defaultBlockState(), 2);
																				}
																			} catch (IOException e) {
																				throw new RuntimeException(e);
																			}
																		}
																	}
																	return 1;
																}))
														)
												)
										)
								)
				)
		);
		// /mi_layers_auto_color combines the stacking of /mi_layers with the per-voxel colouring
		// of /mi_layer_auto_color.
		CommandRegistrationCallback.EVENT.register((dispatcher,
													registryAccess,
													environment) ->
				dispatcher.register(
						literal("mi_layers_auto_color")
								.requires(source -> source.hasPermission(2))
								.then(argument("axis", StringArgumentType.word())
										.suggests((ctx, builder) -> {
											builder.suggest("x");
											builder.suggest("y");
											builder.suggest("z");
											return builder.buildFuture();
										})
										.then(argument("start_layer", IntegerArgumentType.integer())
												.then(argument("value_min", IntegerArgumentType.integer())
														.then(argument("value_max", IntegerArgumentType.integer())
																.then(argument("n_layers", IntegerArgumentType.integer())
																.then(argument("n_colors", IntegerArgumentType.integer(2, 7))
																.then(argument("upwards", BoolArgumentType.bool())

																.executes(ctx -> {

																	if (this.img == null) {
																		ctx.getSource().sendSuccess(
																				() -> Component.literal("Nothing is loaded - use /mi_load command"),
																				false);
																		return 1;
																	}
																	String axisStr = StringArgumentType.getString(ctx, "axis").toLowerCase();
																	int layer = IntegerArgumentType.getInteger(ctx, "start_layer");
																	int value_min = IntegerArgumentType.getInteger(ctx, "value_min");
																	int value_max = IntegerArgumentType.getInteger(ctx, "value_max");
																	int n = IntegerArgumentType.getInteger(ctx, "n_layers");
																	int n_colors = IntegerArgumentType.getInteger(ctx, "n_colors");
																	boolean upwards = BoolArgumentType.getBool(ctx, "upwards");

																	// --- Determine axis ---
																	int axis;
																	switch (axisStr) {
																		case "x": axis = 0; break;
																		case "y": axis = 1; break;
																		case "z": axis = 2; break;
																		default: ctx.getSource().sendFailure(
																				Component.literal("Invalid axis. Use x, y or z."));
																				 return 0;
																	}

																	// --- Check bounds ---
																	int sizeA = 0;
																	int sizeB = 0;
																	int maxLayer = 0;
																	switch (axis) {
																		case 0 -> {
																			maxLayer = this.img.sizeX;
																			sizeA = this.img.sizeY;
																			sizeB = this.img.sizeZ;
																		}
																		case 1 -> {
																			maxLayer = this.img.sizeY;
																			sizeA = this.img.sizeX;
																			sizeB = this.img.sizeZ;
																		}
																		case 2 -> {
																			maxLayer = this.img.sizeZ;
																			sizeA = this.img.sizeX;
																			sizeB = this.img.sizeY;
																		}
																	}

																	// The same range check as /mi_layers: every
																	// requested layer must be below maxLayer.
																	if (layer < 0 || layer + n > maxLayer) {
																		ctx.getSource().sendFailure(Component.literal("Requested layers exceed image bounds. Axis " + axisStr + " has " + maxLayer + " layers."));
																		return 0;
																	}

																	ctx.getSource().sendSuccess(() -> Component.literal("Placing %d layers from %d along %s axis.".formatted(n, layer, axisStr)), false);

																	// --- Paint ---
																	Vec3 pos = Objects.requireNonNull(ctx.getSource().getPlayer()).position();
																	ServerLevel world = ctx.getSource().getLevel();
																	for (int g = layer; g < layer + n; g++) {
																		// Each slice sits g - layer blocks above or below
																		// the player's level, as in /mi_layers.
																		int yCoord = upwards ? (int)pos.y + (g - layer) : (int)pos.y - (g- layer);
																		for (int i = 0; i < sizeA; i++) {
																			for (int j = 0; j < sizeB; j++) {
																				try {
																					double value;

																					// --- Sample the image at (i, j) within layer g ---
																					switch (axisStr) {
																						case "x":
																							value = this.img.get(g, i, j);
																							break;
																						case "y":
																							value = this.img.get(i, g, j);
																							break;
																						case "z":
																							value = this.img.get(i, j, g);
																							break;
																						default:
																							throw new IllegalStateException();
																					}

																					if (value > value_min && value < value_max) {
																						BlockPos bp = new BlockPos(
																								(int) pos.x - i,
																								yCoord,
																								(int) pos.z - j
																						);
																						// Colour steps are computed against the same
																						// value_min and value_max for every layer, so equal
																						// values get equal colours across the whole stack.
																						Block toPlace = getScaleColorBlock(value_min, value_max, value, n_colors);
																						world.setBlock(bp, toPlace.defaultBlockState(), 2);
																					}
																				} catch (IOException e) {
																					throw new RuntimeException(e);
																				}
																			}
																		}
																	}

																	// Confirms completion directly to the player once
																	// the last layer is done.
																	Objects.requireNonNull(ctx.getSource().getPlayer()).sendSystemMessage(Component.literal("Finished placing blocks"));
																	return 1;
																}))))
														)
												)
										)
								)
				)
		);
		// Runs after all the command callbacks are registered.
		LOGGER.info("MedicalImages loaded!");
	}
	/**
	 * Seven-entry palette running from blue through light blue, green, yellow, orange and red to
	 * black; getScaleColorBlock spreads the chosen number of colours over all seven indices, so
	 * the first and last steps are always blue and black.
	 */
	private static final Block[] HEAT_SCALE = new Block[] {
			Blocks.CONCRETE.blue(),
			Blocks.CONCRETE.lightBlue(),
			Blocks.CONCRETE.green(),
			Blocks.CONCRETE.yellow(),
			Blocks.CONCRETE.orange(),
			Blocks.CONCRETE.red(),
			Blocks.CONCRETE.black()
	};

	/**
	 * Maps a value to a palette block by splitting [min, max] into n_colors equal steps and
	 * spreading those steps over the palette. For example, with min 0, max 100, value 55 and three
	 * colours: normalized is 0.55, the step is floor(1.65) = 1, and the palette index is round(1 *
	 * 6 / 2) = 3, which is yellow.
	 */
	private static Block getScaleColorBlock(
			int min,
			int max,
			double value,
			int n_colors
	) {
		// Repeats the 2..7 range the command arguments enforce, so the palette index below stays
		// within 0..6 for any caller.
		n_colors = Math.clamp(n_colors, 2, 7);
		// Gives the value's fraction of the way from min to max, for example 0.25 for value 30
		// between 20 and 60.
		double normalized = (value - min) / (max - min);
		normalized = Math.clamp(normalized, 0.0, 1.0);
		// Cuts the unit range into n_colors equal steps: with four colours, fractions below 0.25
		// give step 0 and 0.75 or more give step 3.
		int colorStep = (int) Math.floor(normalized * n_colors);
		// A fraction of exactly 1.0 would floor to n_colors; folding it into the last step keeps
		// the step within 0..n_colors - 1.
		if (colorStep == n_colors) colorStep = n_colors - 1;
		// Spreads the steps evenly over indices 0..6: with two colours steps 0 and 1 give indices
		// 0 and 6, with three they give 0, 3 and 6, and with seven each step is its own index.
		int paletteIndex = (int) Math.round((double) colorStep * 6 / (n_colors - 1));
		return HEAT_SCALE[paletteIndex];
	}

	/**
	 * Labels the 8-connected regions of true cells by breadth-first search and returns a new mask
	 * holding only the region whose nearest cell is closest to the grid centre. An all-false mask
	 * yields an all-false result of the same size.
	 */
	private static boolean[][] findCentralComponent(boolean[][] mask2D) {
		int h = mask2D.length;
		int w = mask2D[0].length;
		boolean[][] visited = new boolean[h][w];
		// The centre may fall between cells: a 4 x 5 grid has its centre at (1.5, 2.0).
		double centerX = (h - 1) / 2.0;
		double centerY = (w - 1) / 2.0;

		// Distances are squared Euclidean, which ranks regions in the same order as true distances
		// and avoids a square root.
		List<int[]> bestComp = null;
		double bestDist = Double.POSITIVE_INFINITY;

		// 8-connected neighbors
		final int[][] dirs = new int[][] {
				{-1,-1},{-1,0},{-1,1},
				{0,-1},        {0,1},
				{1,-1}, {1,0}, {1,1}
		};

		// The scan runs in row-major order over the 8 neighbours listed above, so diagonally
		// touching cells belong to the same region.
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				// Each unvisited true cell starts a new region, and the search below absorbs every
				// cell connected to it, so no region is labelled twice.
				if (mask2D[i][j] && !visited[i][j]) {
					// BFS
					List<int[]> comp = new ArrayList<>();
					ArrayDeque<int[]> dq = new ArrayDeque<>();
					dq.add(new int[]{i, j});
					// Cells are marked when they are queued rather than when they are removed, so
					// no cell enters the queue twice.
					visited[i][j] = true;
					double compBestDist = Double.POSITIVE_INFINITY;

					while (!dq.isEmpty()) {
						int[] p = dq.removeFirst();
						int x = p[0], y = p[1];
						comp.add(p);
						// consider representative center-most pixel distance
						double d = (x - centerX) * (x - centerX) + (y - centerY) * (y - centerY);
						if (d < compBestDist) compBestDist = d;

						// Neighbour offsets that fall off the grid are skipped by the bounds test
						// before the arrays are indexed.
						for (int[] dd : dirs) {
							int nx = x + dd[0], ny = y + dd[1];
							if (nx >= 0 && nx < h && ny >= 0 && ny < w && !visited[nx][ny] && mask2D[nx][ny]) {
								visited[nx][ny] = true;
								dq.addLast(new int[]{nx, ny});
							}
						}
					}

					// The strict comparison keeps the earlier region on a tie, so of two regions
					// equally close to the centre, the one met first in the row-major scan wins.
					if (compBestDist < bestDist) {
						bestDist = compBestDist;
						bestComp = comp;
					}
				}
			}
		}

		// build boolean mask of the best component
		boolean[][] central2D = new boolean[h][w];
		// bestComp stays null only when no cell was true, leaving every cell of central2D false.
		if (bestComp != null) {
			for (int[] p : bestComp) central2D[p[0]][p[1]] = true;
		}
		return central2D;
	}
}
