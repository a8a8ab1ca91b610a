// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: a chunk sent to the player (block states are read from the shared level; block entities travel as update tags).
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.network.protocol.Packet;

public record ClientboundLevelChunkWithLightPacket(ChunkPos pos, List<BlockEntityInfo> blockEntities) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleLevelChunkWithLight(this);
    }

    public record BlockEntityInfo(BlockPos pos, CompoundTag tag) {
    }
}
