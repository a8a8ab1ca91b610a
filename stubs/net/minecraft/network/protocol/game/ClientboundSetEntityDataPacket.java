// Stand-in for Minecraft's ClientboundSetEntityDataPacket: synched entity data values.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetEntityData(this);
    }
}
