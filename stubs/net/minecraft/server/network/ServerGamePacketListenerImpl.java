// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server end of the loopback connection for one player.
package net.minecraft.server.network;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The server end of one player's connection, linking container menus to open, content and close
 * packets and handing custom payloads to NeoForge's network registry. Unlike the real listener,
 * its tick only checks the open menu, with no keep-alive or movement handling.
 */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener, IPayloadContext {
    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Connection connection;
    private AbstractContainerMenu openMenu;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this(server, player, new Connection());
    }

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, Connection connection) {
        this.server = server;
        this.player = player;
        this.connection = connection;
        connection.setListener(this);
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    // Called once per game tick before packets are delivered: keeps the open menu in step with the client.
    public void tick() {
        if (openMenu != null && player.containerMenu != openMenu) {
            send(new ClientboundContainerClosePacket(openMenu.containerId));
            openMenu = null;
        }
        if (openMenu != null) {
            openMenu.broadcastChanges();
        }
    }

    public void openScreen(AbstractContainerMenu menu, Component title) {
        openMenu = menu;
        send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), title));
        menu.setSynchronizer((m, items, carried, data) -> send(
                new ClientboundContainerSetContentPacket(m.containerId, List.copyOf(items), carried, data)));
        menu.broadcastFullState();
    }

    private AbstractContainerMenu menu(int containerId) {
        AbstractContainerMenu menu = player.containerMenu;
        return menu != null && menu.containerId == containerId && menu.stillValid(player) ? menu : null;
    }

    @Override
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        NetworkRegistry.handle(packet.id(), packet.data(), true, this);
    }

    @Override
    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        AbstractContainerMenu menu = menu(packet.containerId());
        if (menu != null && menu.clickMenuButton(player, packet.buttonId())) {
            menu.broadcastChanges();
        }
    }

    @Override
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        AbstractContainerMenu menu = menu(packet.containerId());
        if (menu != null) {
            menu.clicked(packet.slotNum(), packet.buttonNum(), packet.clickType(), player);
            menu.broadcastFullState();
        }
    }

    @Override
    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != null && menu.containerId == packet.containerId()) {
            menu.removed(player);
            player.containerMenu = null;
            openMenu = null;
        }
    }

    @Override
    public ServerPlayer player() {
        return player;
    }

    @Override
    public CompletableFuture<Void> enqueueWork(Runnable task) {
        return CompletableFuture.runAsync(task, server::execute);
    }
}
