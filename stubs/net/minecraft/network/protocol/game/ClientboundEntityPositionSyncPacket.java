// Stand-in for Minecraft's ClientboundEntityPositionSyncPacket: absolute position, rotation and motion of an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.world.phys.Vec3;
import net.minecraft.network.protocol.Packet;

public record ClientboundEntityPositionSyncPacket(int id, Vec3 position, float yRot, float xRot, Vec3 deltaMovement) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleEntityPositionSync(this);
    }
}
