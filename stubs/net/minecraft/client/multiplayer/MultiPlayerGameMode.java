// Stand-in for Minecraft's MultiPlayerGameMode: menu clicks applied on the client and sent to the server menu.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        connection.send(new ServerboundContainerButtonClickPacket(containerId, buttonId));
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != null && menu.containerId == containerId) {
            menu.clicked(slotId, button, clickType, player);
            // Sends only the container, slot, button and click type; the game's packet also
            // carries the menu state id, changed slots and carried item.
            connection.send(new ServerboundContainerClickPacket(containerId, slotId, button, clickType));
        }
    }
}
