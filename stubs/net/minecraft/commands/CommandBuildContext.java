// Stand-in for Minecraft, which can't be had here: what argument types are built with; this host has
// no registries to give them.
package net.minecraft.commands;

public final class CommandBuildContext {
}
