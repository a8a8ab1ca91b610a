// Stand-in for Minecraft's ServerboundContainerClickPacket: a slot click on the client.
package net.minecraft.network.protocol.game;

import net.minecraft.world.inventory.ClickType;
import net.minecraft.network.protocol.Packet;

public record ServerboundContainerClickPacket(int containerId, int slotNum, int buttonNum, ClickType clickType) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleContainerClick(this);
    }
}
