// Stand-in for Minecraft's ClientboundSetPassengersPacket: the passenger ids of a vehicle.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetPassengersPacket(int vehicle, int[] passengers) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetEntityPassengersPacket(this);
    }
}
