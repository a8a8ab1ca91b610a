// Stand-in for Minecraft's ChunkMap: chunk sending and entity tracking for the players of one level.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;

public class ChunkMap {
    private final ServerLevel level;
    /**
     * Fixed at 10 here; Minecraft takes it from the server's view-distance setting.
     */
    public int viewDistance = 10;
    private final Map<ServerGamePacketListenerImpl, Set<ChunkPos>> sentChunks = new HashMap<>();
    private final Map<Integer, TrackedEntity> entityMap = new LinkedHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    // Players whose chunk lies within viewDistance (Chebyshev) of the chunk; onlyOnEdge keeps those exactly at the edge.
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnEdge) {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            int chunkX = SectionPos.blockToSectionCoord(player.blockPosition().getX());
            int chunkZ = SectionPos.blockToSectionCoord(player.blockPosition().getZ());
            int distance = Math.max(Math.abs(chunkX - pos.x()), Math.abs(chunkZ - pos.z()));
            if (onlyOnEdge ? distance == viewDistance : distance <= viewDistance) {
                result.add(player);
            }
        }
        return result;
    }

    // Run at the end of the level tick: send newly visible chunks, then pair/unpair and update tracked entities.
    public void tick() {
        List<ServerPlayer> players = level.players();
        sentChunks.keySet().removeIf(listener -> !players.contains(listener.player) || listener.player.connection != listener);
        for (ServerPlayer player : players) {
            updateChunks(player);
        }
        Set<Integer> present = new HashSet<>();
        for (Entity entity : level.getAllEntities()) {
            present.add(entity.getId());
            entityMap.computeIfAbsent(entity.getId(), id -> new TrackedEntity(entity));
        }
        for (TrackedEntity tracked : List.copyOf(entityMap.values())) {
            if (!present.contains(tracked.entity.getId()) || tracked.entity.isRemoved()) {
                tracked.broadcast(new ClientboundRemoveEntitiesPacket(List.of(tracked.entity.getId())));
                entityMap.remove(tracked.entity.getId());
            } else {
                tracked.updatePlayers(players);
            }
        }
        for (TrackedEntity tracked : entityMap.values()) {
            tracked.sendChanges();
        }
    }

    private void updateChunks(ServerPlayer player) {
        Set<ChunkPos> sent = sentChunks.computeIfAbsent(player.connection, listener -> new HashSet<>());
        ChunkPos center = new ChunkPos(player.blockPosition());
        // Chunks leave and enter view by square distance, so with viewDistance 10 a player holds
        // 21 × 21 = 441 chunks; Minecraft's tracking view is rounded and leaves out the corners of
        // that square.
        sent.removeIf(pos -> {
            boolean out = distance(center, pos) > viewDistance;
            if (out) {
                player.connection.send(new ClientboundForgetLevelChunkPacket(pos));
            }
            return out;
        });
        Map<ChunkPos, List<ClientboundLevelChunkWithLightPacket.BlockEntityInfo>> blockEntities = null;
        // Every newly visible chunk goes out in this one call; Minecraft's PlayerChunkSender
        // spreads them over ticks in rate-limited batches.
        for (int dx = -viewDistance; dx <= viewDistance; dx++) {
            for (int dz = -viewDistance; dz <= viewDistance; dz++) {
                ChunkPos pos = new ChunkPos(center.x() + dx, center.z() + dz);
                if (!level.hasChunk(pos.x(), pos.z()) || !sent.add(pos)) {
                    continue;
                }
                if (blockEntities == null) {
                    blockEntities = new HashMap<>();
                    for (BlockEntity blockEntity : level.getAllBlockEntities()) {
                        blockEntities.computeIfAbsent(new ChunkPos(blockEntity.getBlockPos()), p -> new ArrayList<>())
                                .add(new ClientboundLevelChunkWithLightPacket.BlockEntityInfo(blockEntity.getBlockPos(),
                                        blockEntity.getUpdateTag(level.registryAccess())));
                    }
                }
                player.connection.send(new ClientboundLevelChunkWithLightPacket(pos, blockEntities.getOrDefault(pos, List.of())));
                NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Sent(player, pos, level));
            }
        }
    }

    private static int distance(ChunkPos a, ChunkPos b) {
        return Math.max(Math.abs(a.x() - b.x()), Math.abs(a.z() - b.z()));
    }

    // Block states are shared with the client level; the block and its block entity data go to players who have the chunk.
    public void blockChanged(BlockPos pos) {
        BlockPos at = pos.immutable();
        ChunkPos chunk = new ChunkPos(at);
        BlockEntity blockEntity = level.getBlockEntity(at);
        Packet<?> data = blockEntity == null ? null : blockEntity.getUpdatePacket();
        // Packets go out at once on each call; Minecraft collects changed blocks in the chunk
        // holder and sends them together during the chunk tick, as a section update when more than
        // one block changed.
        for (Map.Entry<ServerGamePacketListenerImpl, Set<ChunkPos>> entry : sentChunks.entrySet()) {
            if (entry.getValue().contains(chunk)) {
                entry.getKey().send(new ClientboundBlockUpdatePacket(at, level.getBlockState(at)));
                if (data != null) {
                    entry.getKey().send(data);
                }
            }
        }
    }

    // One server entity and the connections that have its client copy (ChunkMap.TrackedEntity + ServerEntity).
    class TrackedEntity {
        final Entity entity;
        final Set<ServerGamePacketListenerImpl> seenBy = new HashSet<>();
        private Vec3 lastPos;
        private Vec3 lastMotion;
        private float lastYRot;
        private float lastXRot;
        private int[] lastPassengers = new int[0];

        TrackedEntity(Entity entity) {
            this.entity = entity;
        }

        void broadcast(Packet<?> packet) {
            for (ServerGamePacketListenerImpl listener : seenBy) {
                listener.send(packet);
            }
        }

        void updatePlayers(List<ServerPlayer> players) {
            seenBy.removeIf(listener -> !players.contains(listener.player) || listener.player.connection != listener);
            for (ServerPlayer player : players) {
                boolean inRange = player == entity || inRange(player);
                if (inRange && !seenBy.contains(player.connection)) {
                    seenBy.add(player.connection);
                    pair(player);
                } else if (!inRange && seenBy.remove(player.connection)) {
                    player.connection.send(new ClientboundRemoveEntitiesPacket(List.of(entity.getId())));
                }
            }
        }

        private boolean inRange(ServerPlayer player) {
            int range = Math.min(entity.getType().clientTrackingRange(), viewDistance) * 16;
            // Each axis is tested on its own, which makes a square: with range 160, an offset of
            // 150 on both x and z is in range here, but the horizontal distance of about 212 puts
            // it out of range in Minecraft, which compares squared distance and also requires the
            // player to track the entity's chunk.
            return Math.abs(player.getX() - entity.getX()) <= range && Math.abs(player.getZ() - entity.getZ()) <= range;
        }

        // The player's own entity already exists on the client (the LocalPlayer): it only gets data and position.
        private void pair(ServerPlayer player) {
            ServerGamePacketListenerImpl connection = player.connection;
            if (player != entity) {
                connection.send(new ClientboundAddEntityPacket(entity.getId(), entity.getUUID(), entity.getType(),
                        entity.position(), entity.getYRot(), entity.getXRot(), entity.getDeltaMovement()));
            } else {
                connection.send(positionPacket());
            }
            // Pairing sends only the spawn, non-default data and passengers; Minecraft's
            // ServerEntity also sends attributes, equipment and leash links where they apply.
            List<SynchedEntityData.DataValue<?>> values = entity.getEntityData().getNonDefaultValues();
            if (values != null) {
                connection.send(new ClientboundSetEntityDataPacket(entity.getId(), values));
            }
            if (entity.isVehicle()) {
                connection.send(new ClientboundSetPassengersPacket(entity.getId(), passengerIds(entity)));
            }
            if (entity.isPassenger()) {
                connection.send(new ClientboundSetPassengersPacket(entity.getVehicle().getId(), passengerIds(entity.getVehicle())));
            }
            if (player != entity) {
                NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
            }
        }

        void sendChanges() {
            List<SynchedEntityData.DataValue<?>> dirty = entity.getEntityData().packDirty();
            if (dirty != null) {
                broadcast(new ClientboundSetEntityDataPacket(entity.getId(), dirty));
            }
            // Sends a full position sync on any change in any tick; Minecraft sends relative move
            // and rotate packets at the entity type's update interval and full syncs only at
            // times.
            if (!entity.position().equals(lastPos) || !entity.getDeltaMovement().equals(lastMotion)
                    || entity.getYRot() != lastYRot || entity.getXRot() != lastXRot) {
                broadcast(positionPacket());
            }
            int[] passengers = passengerIds(entity);
            if (!Arrays.equals(passengers, lastPassengers)) {
                lastPassengers = passengers;
                broadcast(new ClientboundSetPassengersPacket(entity.getId(), passengers));
            }
        }

        private ClientboundEntityPositionSyncPacket positionPacket() {
            lastPos = entity.position();
            lastMotion = entity.getDeltaMovement();
            lastYRot = entity.getYRot();
            lastXRot = entity.getXRot();
            return new ClientboundEntityPositionSyncPacket(entity.getId(), lastPos, lastYRot, lastXRot, lastMotion);
        }

        private static int[] passengerIds(Entity vehicle) {
            return vehicle.getPassengers().stream().filter(Objects::nonNull).mapToInt(Entity::getId).toArray();
        }
    }
}
