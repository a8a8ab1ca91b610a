// Stand-in for Minecraft's ServerboundContainerButtonClickPacket: a menu button pressed on the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerButtonClickPacket(int containerId, int buttonId) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleContainerButtonClick(this);
    }
}
