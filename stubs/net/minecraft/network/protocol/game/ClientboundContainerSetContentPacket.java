// Stand-in for Minecraft's ClientboundContainerSetContentPacket: all slots, carried stack and data values of a menu.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.network.protocol.Packet;

public record ClientboundContainerSetContentPacket(int containerId, List<ItemStack> items, ItemStack carriedItem, int[] data) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleContainerContent(this);
    }
}
