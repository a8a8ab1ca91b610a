// Stand-in for Minecraft's ClientboundForgetLevelChunkPacket: a chunk leaving the player's view.
package net.minecraft.network.protocol.game;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.network.protocol.Packet;

public record ClientboundForgetLevelChunkPacket(ChunkPos pos) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleForgetLevelChunk(this);
    }
}
