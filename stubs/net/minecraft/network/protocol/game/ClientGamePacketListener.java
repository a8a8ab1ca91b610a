// Stand-in for Minecraft's ClientGamePacketListener: only what rove uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    default void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
    }
}
