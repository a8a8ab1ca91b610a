// Stand-in for Minecraft's ClientPacketListener: the client end of the loopback, applying clientbound packets.
package net.minecraft.client.multiplayer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener implements ClientGamePacketListener, IPayloadContext {
    private final Minecraft minecraft;
    private final Connection connection;
    private final ClientLevel level;

    public ClientPacketListener(Minecraft minecraft, Connection connection, ClientLevel level) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.level = level;
        connection.setListener(this);
    }

    public Connection getConnection() {
        return connection;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    @Override
    public Player player() {
        return minecraft.player;
    }

    /**
     * The task runs at once on the calling thread, whereas NeoForge hands it to the game's main
     * thread.
     */
    @Override
    public CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        NetworkRegistry.handle(packet.id(), packet.data(), false, this);
    }

    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        Entity entity = packet.type().create(level, EntitySpawnReason.LOAD);
        if (entity == null) {
            return;
        }
        entity.setId(packet.id());
        entity.setUUID(packet.uuid());
        entity.setInitialPos(packet.pos().x, packet.pos().y, packet.pos().z);
        entity.setYRot(packet.yRot());
        entity.setXRot(packet.xRot());
        entity.setDeltaMovement(packet.deltaMovement());
        level.addEntity(entity);
    }

    @Override
    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
        Entity entity = level.getEntity(packet.id());
        if (entity != null) {
            entity.getEntityData().assignValues(packet.packedItems());
        }
    }

    @Override
    public void handleEntityPositionSync(ClientboundEntityPositionSyncPacket packet) {
        Entity entity = level.getEntity(packet.id());
        if (entity != null) {
            entity.setPos(packet.position());
            entity.setYRot(packet.yRot());
            entity.setXRot(packet.xRot());
            entity.setDeltaMovement(packet.deltaMovement());
        }
    }

    @Override
    public void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet) {
        Entity vehicle = level.getEntity(packet.vehicle());
        if (vehicle == null) {
            return;
        }
        List<Integer> ids = Arrays.stream(packet.passengers()).boxed().toList();
        for (Entity passenger : vehicle.getPassengers()) {
            if (!ids.contains(passenger.getId())) {
                passenger.stopRiding();
            }
        }
        for (int id : packet.passengers()) {
            Entity passenger = level.getEntity(id);
            if (passenger != null && passenger.getVehicle() != vehicle) {
                passenger.startRiding(vehicle, true, false);
            }
        }
    }

    @Override
    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        for (int id : packet.entityIds()) {
            if (minecraft.player == null || id != minecraft.player.getId()) {
                level.removeEntity(id, Entity.RemovalReason.DISCARDED);
            }
        }
    }

    /**
     * Only block entities are rebuilt from the chunk packet; the blocks come from the server
     * level, whereas Minecraft loads the packet's block data into a client chunk.
     */
    @Override
    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        forget(packet.pos());
        for (ClientboundLevelChunkWithLightPacket.BlockEntityInfo info : packet.blockEntities()) {
            BlockEntity blockEntity = blockEntityAt(info.pos(), true);
            if (blockEntity != null) {
                blockEntity.handleUpdateTag(input(info.tag()));
            }
        }
    }

    @Override
    public void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet) {
        forget(packet.pos());
    }

    private void forget(ChunkPos chunk) {
        for (BlockEntity blockEntity : level.getAllBlockEntities()) {
            if (new ChunkPos(blockEntity.getBlockPos()).equals(chunk)) {
                level.removeBlockEntity(blockEntity.getBlockPos());
            }
        }
    }

    /**
     * Only the block entity is kept in step; the new block state is not stored, unlike Minecraft,
     * which sets it in the client level.
     */
    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        blockEntityAt(packet.pos(), packet.blockState().hasBlockEntity());
    }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity blockEntity = blockEntityAt(packet.getPos(), true);
        if (blockEntity != null && blockEntity.getType() == packet.getType()) {
            blockEntity.onDataPacket(connection, input(packet.getTag()));
        }
    }

    // Keeps the client block entity at pos in step with the (shared) block state: created, replaced or removed.
    private BlockEntity blockEntityAt(BlockPos pos, boolean wanted) {
        BlockState state = level.getBlockState(pos);
        BlockEntity existing = level.getBlockEntity(pos);
        if (existing != null && (!wanted || existing.getBlockState().getBlock() != state.getBlock())) {
            level.removeBlockEntity(pos);
            existing = null;
        }
        if (existing == null && wanted && state.getBlock() instanceof EntityBlock entityBlock) {
            existing = entityBlock.newBlockEntity(pos.immutable(), state);
            if (existing != null) {
                level.setBlockEntity(existing);
            }
        } else if (existing != null) {
            existing.setBlockState(state);
        }
        return existing;
    }

    private ValueInput input(CompoundTag tag) {
        return TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag);
    }

    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        MenuScreens.create(packet.type(), minecraft, packet.containerId(), packet.title());
    }

    @Override
    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        AbstractContainerMenu menu = minecraft.player == null ? null : minecraft.player.containerMenu;
        if (menu != null && menu.containerId == packet.containerId()) {
            // The state id is always passed as 0, where Minecraft passes the state id the packet
            // carries.
            menu.initializeContents(0, packet.items(), packet.carriedItem());
            for (int i = 0; i < packet.data().length; i++) {
                menu.setData(i, packet.data()[i]);
            }
        }
    }

    @Override
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        if (minecraft.player != null && minecraft.player.containerMenu != null
                && minecraft.player.containerMenu.containerId == packet.containerId()) {
            // Leaves containerMenu null, unlike Minecraft, which falls back to the player's own
            // inventory menu when a container closes.
            minecraft.player.containerMenu = null;
            minecraft.setScreen(null);
        }
    }
}
