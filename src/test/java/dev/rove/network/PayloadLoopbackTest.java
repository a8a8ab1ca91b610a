/*
 * Runs one in-process round trip from server to client for a tracked sloop. The mod and its client
 * side are built on one bus and loaded before a player joins and the sloop is spawned. Packets
 * queue while the server ticks and reach the client level only when deliverPackets runs, so the
 * test checks that nothing arrives before delivery. It then checks the client copy, its applied
 * snapshot and the local player id. Finally, it discards the server entity, runs a client tick to
 * process the removal, and leaves the server.
 */
package dev.rove.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rove.RoveMod;
import dev.rove.client.RoveClient;
import dev.rove.entity.RoveSloopEntity;
import dev.rove.registry.RoveRegistries;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoader;
import org.junit.jupiter.api.Test;

// The loopback: a tracked sloop reaches the client as a copy, and its snapshot payload crosses through
// SloopSnapshotPayload.STREAM_CODEC to the client handler, whose context player is the LocalPlayer.
class PayloadLoopbackTest {
    @Test
    void trackedSloopSnapshotReachesTheClientCopyAtDelivery() {
        IEventBus modBus = BusBuilder.builder().build();
        new RoveMod(modBus, ModLoader.createContainer("rove", "0.1"));
        // RoveClient joins the same bus before loadMods, so its client handlers are registered
        // when the mods and the client load.
        new RoveClient(modBus);
        ModLoader.loadMods(modBus);
        Minecraft.loadClient(modBus);
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        ServerPlayer player = server.createPlayer("Dev");
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinServer(server, player);
        server.getPlayerList().placeNewPlayer(player);
        RoveSloopEntity sloop = RoveRegistries.SLOOP_ENTITY.get().create(level, EntitySpawnReason.LOAD);
        sloop.setPos(4.5, 62.5, 0.5);
        level.addFreshEntity(sloop);

        // Ticking starts tracking and queues the sloop's packets; they are not yet applied on the
        // client.
        server.tickServer();
        assertNull(minecraft.level.getEntity(sloop.getId()), "nothing reaches the client before delivery");
        // Only this call hands the queued packets to the client level.
        minecraft.deliverPackets();

        Entity copy = minecraft.level.getEntity(sloop.getId());
        assertTrue(copy instanceof RoveSloopEntity, "client copy created from the entity type");
        assertEquals(sloop.getUUID(), copy.getUUID());
        assertTrue(copy.level().isClientSide());
        assertTrue(((RoveSloopEntity) copy).clientRenderSnapshotReady(), "snapshot payload applied on the client copy");
        // The client's player carries the same entity id as the server player, so the handler's
        // context player is the joined player.
        assertEquals(player.getId(), minecraft.player.getId());

        sloop.discard();
        // The removal reaches the client copy only after a client tick.
        minecraft.runTick();
        assertNull(minecraft.level.getEntity(sloop.getId()), "removed with the server entity");
        minecraft.leaveServer();
        // Leaving the server also closes the connection on the server-side player.
        assertFalse(player.connection.connection.isConnected());
    }
}
