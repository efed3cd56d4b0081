// Stand-in for Minecraft, which can't be had here: a player, standing still, who reads chat.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer {
    private final Vec3 position;
    private final Consumer<Component> chat;

    public ServerPlayer(Vec3 position, Consumer<Component> chat) {
        this.position = position;
        this.chat = chat;
    }

    public Vec3 position() {
        return position;
    }

    public void sendSystemMessage(Component message) {
        chat.accept(message);
    }
}
