// Stand-in for Minecraft's CommandSourceStack: only what rove uses.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final ServerLevel level;
    private final Vec3 position;
    private final PermissionSet permissions;
    private final Entity entity;
    public final List<Component> successMessages = new ArrayList<>();
    public final List<Component> failureMessages = new ArrayList<>();

    public CommandSourceStack(ServerLevel level, Vec3 position, PermissionSet permissions, Entity entity) {
        this.level = level;
        this.position = position;
        this.permissions = permissions;
        this.entity = entity;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    /**
     * broadcastToAdmins is ignored, unlike the game, which also relays the message to operators;
     * both lists keep each message for inspection.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        successMessages.add(text);
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(text);
        }
    }

    public void sendFailure(Component message) {
        failureMessages.add(message);
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(message);
        }
    }
}
