/*
 * Keeps one static, server-wide index of local-map snapshot payloads, keyed by dimension and
 * display position, and pushes those payloads to clients. Both publish and restore build a payload
 * only when the snapshot's dimension matches the level. They store it in the index under a lease
 * and, only if the index reports PUBLISHED, send it to players tracking the display's chunk; a
 * failed send rolls the entry back. When a chunk is sent to a player, the payloads indexed for
 * that chunk are sent again, and unloading a level clears its dimension's entries.
 */
package dev.rove.localmap;

import dev.rove.platform.lmf.LocalMapSnapshot;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class LocalMapSnapshotDistributor {
    /**
     * Capacity handed to the shared index's constructor.
     */
    private static final int MAX_ENDPOINTS = 1024;
    private static final LocalMapPayloadIndex SNAPSHOTS =
            new LocalMapPayloadIndex(MAX_ENDPOINTS);

    private LocalMapSnapshotDistributor() {
    }

    /**
     * Publishes a fully decoded runtime snapshot without consulting the saved
     * endpoint.
     */
    public static LocalMapPublicationResult publish(
            ServerLevel level,
            BlockPos displayPos,
            LocalMapSnapshot snapshot,
            int anchorY,
            LocalMapGeneration generation,
            LocalMapEndpointLease lease) {
        // The level's identifier is compared in string form with the snapshot's dimensionId; on a
        // mismatch the result is QUARANTINED and the index is never touched.
        if (!level.dimension().identifier().toString().equals(snapshot.dimensionId())) {
            return LocalMapPublicationResult.QUARANTINED;
        }
        LocalMapSnapshotPayload payload = LocalMapSnapshotPayload.from(
                snapshot, anchorY, generation);
        return publish(level, displayPos, payload, lease);
    }

    private static LocalMapPublicationResult publish(
            ServerLevel level,
            BlockPos displayPos,
            LocalMapSnapshotPayload payload,
            LocalMapEndpointLease lease) {
        LocalMapPayloadIndex.PutResult result = SNAPSHOTS.put(
                level.dimension().identifier(), displayPos, payload, lease);
        LocalMapPublicationResult publication =
                LocalMapPublicationResult.fromIndex(result);
        // Every non-PUBLISHED index result is returned as it is, without sending anything, so a
        // broadcast only follows an accepted put.
        if (publication != LocalMapPublicationResult.PUBLISHED) {
            return publication;
        }
        try {
            // Only players tracking the display's chunk receive the snapshot.
            PacketDistributor.sendToPlayersTrackingChunk(
                    level, chunkPos(displayPos), payload);
            return publication;
        } catch (RuntimeException sendFailure) {
            // Undoes the put, matched on this payload and lease, then reports ERROR rather than
            // PUBLISHED.
            SNAPSHOTS.removeIfOwned(
                    level.dimension().identifier(), displayPos, payload, lease);
            return LocalMapPublicationResult.ERROR;
        }
    }

    /**
     * Republishes a persisted snapshot; only complete and partial-loaded
     * generations are eligible for the payload index.
     */
    public static LocalMapPublicationResult restore(
            ServerLevel level,
            BlockPos displayPos,
            LocalMapPersistentState persistent,
            LocalMapEndpointLease lease) {
        LocalMapGeneration generation =
                LocalMapGeneration.fromWire(persistent.generation());
        // Any other generation returns ERROR before the persisted state is turned into a snapshot.
        if (generation != LocalMapGeneration.COMPLETE
                && generation != LocalMapGeneration.PARTIAL_LOADED_ONLY) {
            return LocalMapPublicationResult.ERROR;
        }
        LocalMapSnapshot snapshot = persistent.toSnapshot();
        if (!level.dimension().identifier().toString().equals(snapshot.dimensionId())) {
            return LocalMapPublicationResult.QUARANTINED;
        }
        LocalMapSnapshotPayload payload = LocalMapSnapshotPayload.from(
                snapshot, persistent.anchor().getY(), generation);
        return publish(level, displayPos, payload, lease);
    }

    /**
     * Removes only the snapshot represented by {@code expected}.
     */
    public static boolean remove(
            ServerLevel level,
            BlockPos displayPos,
            LocalMapPersistentState expected,
            LocalMapEndpointLease lease) {
        // A null expected state means there is nothing to match, so nothing is removed.
        if (expected == null) {
            return false;
        }
        LocalMapGeneration generation =
                LocalMapGeneration.fromWire(expected.generation());
        if (generation != LocalMapGeneration.COMPLETE
                && generation != LocalMapGeneration.PARTIAL_LOADED_ONLY) {
            return false;
        }
        // Builds the payload the same way restore does, from the same snapshot, anchor Y and
        // generation, so removeIfOwned can match the entry restore stored; generations filtered
        // out above return false instead.
        LocalMapSnapshotPayload payload = LocalMapSnapshotPayload.from(
                expected.toSnapshot(), expected.anchor().getY(), generation);
        return SNAPSHOTS.removeIfOwned(level.dimension().identifier(),
                displayPos, payload, lease);
    }

    /**
     * Covers players who start tracking a chunk after its payloads were published, sending each
     * payload indexed for that chunk to that one player.
     */
    public static void onChunkSent(ChunkWatchEvent.Sent event) {
        Identifier dimension = event.getLevel().dimension().identifier();
        for (LocalMapSnapshotPayload payload : SNAPSHOTS.snapshotsForChunk(
                dimension, event.getPos())) {
            PacketDistributor.sendToPlayer(event.getPlayer(), payload);
        }
    }

    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only server levels have entries, so unloading any other level leaves the index
        // unchanged.
        if (event.getLevel() instanceof ServerLevel level) {
            SNAPSHOTS.clearDimension(level.dimension().identifier());
        }
    }

    private static ChunkPos chunkPos(BlockPos position) {
        // An arithmetic shift by 4 is floor division by 16, so block x = 17 gives chunk 1 and x =
        // -1 gives chunk -1, not 0.
        return new ChunkPos(position.getX() >> 4, position.getZ() >> 4);
    }
}
