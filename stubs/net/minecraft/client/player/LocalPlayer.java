// Stand-in for Minecraft's LocalPlayer: the client copy of the server player (same id and UUID), moved by the server.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, UUID uuid, String name, ClientPacketListener connection) {
        super(level, uuid, name);
        this.connection = connection;
    }

    public void closeContainer() {
        if (containerMenu != null) {
            connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
            containerMenu = null;
        }
    }
}
