// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: removes client copies.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(List<Integer> entityIds) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleRemoveEntities(this);
    }
}
