// Stand-in for Minecraft's ServerCommonPacketListener: only what rove and the loopback use.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

public interface ServerCommonPacketListener extends PacketListener {
    void handleCustomPayload(ServerboundCustomPayloadPacket packet);
}
