// Stand-in for Minecraft's ClientboundAddEntityPacket: spawns the client copy of a tracked entity.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.network.protocol.Packet;

public record ClientboundAddEntityPacket(int id, UUID uuid, EntityType<?> type, Vec3 pos, float yRot, float xRot, Vec3 deltaMovement) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleAddEntity(this);
    }
}
