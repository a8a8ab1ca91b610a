// Stand-in for Minecraft's ClientGamePacketListener: the clientbound packets of the loopback.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;

public interface ClientGamePacketListener extends ClientCommonPacketListener {
    void handleAddEntity(ClientboundAddEntityPacket packet);

    void handleSetEntityData(ClientboundSetEntityDataPacket packet);

    void handleEntityPositionSync(ClientboundEntityPositionSyncPacket packet);

    void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet);

    void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet);

    void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet);

    void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet);

    void handleBlockUpdate(ClientboundBlockUpdatePacket packet);

    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleContainerContent(ClientboundContainerSetContentPacket packet);

    void handleContainerClose(ClientboundContainerClosePacket packet);
}
