// Stand-in for Minecraft's ClientboundOpenScreenPacket: opens the screen of a server-side menu.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.network.protocol.Packet;

public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleOpenScreen(this);
    }
}
