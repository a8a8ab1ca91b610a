// Stand-in for Minecraft's ServerCommonPacketListener: only what rove uses.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

public interface ServerCommonPacketListener extends PacketListener {
}
