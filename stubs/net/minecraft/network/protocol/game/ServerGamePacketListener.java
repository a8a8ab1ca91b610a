// Stand-in for Minecraft's ServerGamePacketListener: the serverbound packets of the loopback.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ServerCommonPacketListener;

public interface ServerGamePacketListener extends ServerCommonPacketListener {
    void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet);

    void handleContainerClick(ServerboundContainerClickPacket packet);

    void handleContainerClose(ServerboundContainerClosePacket packet);
}
