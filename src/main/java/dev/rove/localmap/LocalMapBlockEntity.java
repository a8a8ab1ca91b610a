/*
 * Binds a map display block to a ship and display slot, samples the map over server ticks,
 * publishes the finished snapshot and sends a small metadata record to clients. bindAuthoritative
 * checks a request against any in-flight job and the saved state, saves a GENERATING placeholder
 * and schedules a sampling job. serverTick advances that job and, once it completes, publishes the
 * result and either commits it or records a failure generation. The saved state is stored under
 * "lmf", and a GENERATING state loaded from disk is rescheduled on the next tick. The sync fields
 * feed the client update tag and hold this block's claim in LocalMapBindingIndex, which is
 * released and re-acquired as the block is removed, restored or resynced.
 */
package dev.rove.localmap;

import dev.rove.platform.lmf.LocalMapSamplingJob;
import dev.rove.platform.lmf.LocalMapSnapshot;
import dev.rove.registry.RoveRegistries;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class LocalMapBlockEntity extends BlockEntity {
    /**
     * Passed to every publish, restore and remove call on LocalMapSnapshotDistributor, so all of
     * those calls for this block use the same lease object.
     */
    private final LocalMapEndpointLease endpointLease = new LocalMapEndpointLease();
    /**
     * Saved map state, or null when unbound; its generation ordinal says whether the map is
     * published, still building or failed.
     */
    private LocalMapPersistentState persistent;
    /**
     * Client-visible binding. A revision of -1 means no binding, and getUpdateTag then sends an
     * empty tag.
     */
    private UUID syncShipId;
    private Identifier syncDisplaySlot;
    private long syncRevision = -1L;
    private LocalMapGeneration syncGeneration = LocalMapGeneration.EMPTY;
    /**
     * Describes the sampling job in flight; clearPendingJob nulls the references and sets the
     * revision back to -1 whenever the job is dropped.
     */
    private LocalMapSamplingQueue.Job pendingJob;
    private UUID pendingShipId;
    private Identifier pendingDisplaySlot;
    private BlockPos pendingAnchor;
    private byte pendingScale;
    private long pendingRevision = -1L;

    public LocalMapBlockEntity(BlockPos pos, BlockState state) {
        super(RoveRegistries.LOCAL_MAP_BLOCK_ENTITY.get(), pos, state);
    }

    public Optional<LocalMapPersistentState> persistentState() {
        return Optional.ofNullable(persistent);
    }

    /**
     * One above the larger of the pending and saved revisions. Pending 4 and saved 6 give 7; with
     * neither, max(-1, -1) + 1 gives 0. addExact throws instead of wrapping past Long.MAX_VALUE.
     */
    long nextAnchorRevision() {
        return Math.addExact(Math.max(pendingRevision, persistent == null ? -1L : persistent.revision()), 1L);
    }

    /**
     * Returns false when the request repeats the in-flight job or an already committed state, and
     * true when a new build was started. Requires scale 0 to 4, a non-negative revision and a
     * server level.
     */
    public boolean bindAuthoritative(
            UUID shipId,
            Identifier displaySlot,
            BlockPos anchor,
            byte scale,
            long revision
    ) {
        if (shipId == null || displaySlot == null || anchor == null) {
            throw new IllegalArgumentException("missing local-map binding identity");
        }
        if (scale < 0 || scale > 4 || revision < 0L) {
            throw new IllegalArgumentException("invalid local-map binding metadata");
        }
        if (!(level instanceof ServerLevel serverLevel)) {
            throw new IllegalStateException("authoritative binding requires a server level");
        }
        // Against the in-flight job, the ship and slot must match. The same revision with the same
        // anchor and scale is a harmless repeat; the same revision with other settings is
        // rejected.
        if (pendingJob != null) {
            if (!shipId.equals(pendingShipId) || !displaySlot.equals(pendingDisplaySlot)) {
                throw new IllegalStateException("composition ownership cannot be rebound in place");
            }
            if (revision < pendingRevision) {
                throw new IllegalArgumentException("local-map revision cannot decrease");
            }
            if (revision == pendingRevision) {
                if (anchor.equals(pendingAnchor) && scale == pendingScale) {
                    return false;
                }
                throw new IllegalStateException("equal revision cannot change local-map settings");
            }
        }
        // The saved slot is a string, so it is compared with displaySlot.toString(). A repeat only
        // returns false if the saved state is committed. For example, revision 3 saved as ERROR
        // and bound again with the same anchor and scale gives same = true and committed = false,
        // so the build is restarted.
        if (persistent != null) {
            if (!persistent.shipId().equals(shipId) || !persistent.displaySlot().equals(displaySlot.toString())) {
                throw new IllegalStateException("composition ownership cannot be rebound in place");
            }
            if (revision < persistent.revision()) {
                throw new IllegalArgumentException("local-map revision cannot decrease");
            }
            boolean same = revision == persistent.revision()
                && persistent.anchor().equals(anchor)
                && persistent.scale() == scale;
            LocalMapGeneration persistentGeneration =
                LocalMapGeneration.fromWire(persistent.generation());
            boolean committed = persistentGeneration == LocalMapGeneration.COMPLETE
                || persistentGeneration == LocalMapGeneration.PARTIAL_LOADED_ONLY;
            if (same && committed) {
                return false;
            }
            if (revision == persistent.revision() && !same) {
                throw new IllegalStateException("equal revision cannot change local-map settings");
            }
        }
        // Read before persistent is overwritten, so the snapshot that was published until now can
        // be withdrawn below.
        LocalMapPersistentState previouslyPublished = activePersistent(persistent);
        pendingShipId = shipId;
        pendingDisplaySlot = displaySlot;
        pendingAnchor = anchor.immutable();
        pendingScale = scale;
        pendingRevision = revision;
        // Each bind makes a new queue of capacity 256 and replaces pendingJob, so serverTick's
        // identity check throws away the result of any older job still being sampled.
        pendingJob = new LocalMapSamplingQueue(256).schedule(
            shipId,
            displaySlot,
            serverLevel.dimension().identifier(),
            anchor,
            scale,
            revision
        );
        // The blank GENERATING placeholder is what gets saved, so a reload in the middle of a
        // build lets resumeInterruptedBuild schedule the job again.
        persistent = preparingPersistentState(
            shipId,
            displaySlot,
            serverLevel.dimension().identifier(),
            anchor,
            scale,
            revision
        );
        syncShipId = shipId;
        syncDisplaySlot = displaySlot;
        syncRevision = revision;
        syncGeneration = LocalMapGeneration.GENERATING;
        // Withdraws the old published map; previouslyPublished is null unless it was COMPLETE or
        // PARTIAL_LOADED_ONLY.
        LocalMapSnapshotDistributor.remove(serverLevel, worldPosition, previouslyPublished, endpointLease);
        // setChanged marks the block for saving, and sendBlockUpdated pushes the new update tag to
        // clients.
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
        return true;
    }

    public static void serverTick(
            Level level,
            BlockPos pos,
            BlockState state,
            LocalMapBlockEntity display
    ) {
        // Sampling runs only on the server and only for blocks still in the world.
        if (!(level instanceof ServerLevel serverLevel) || display.isRemoved()) {
            return;
        }
        // Runs first, so a GENERATING state loaded from disk gets its job on this same tick.
        display.resumeInterruptedBuild(serverLevel);
        if (display.pendingJob == null) {
            return;
        }
        // Keeps the job reference: if sampling led to a rebind or reset, pendingJob no longer
        // matches and this result is dropped.
        LocalMapSamplingQueue.Job expected = display.pendingJob;
        // sample advances the job one step; the snapshot is only taken once the step reports
        // complete.
        LocalMapSamplingJob.Step step = expected.sample(serverLevel);
        if (!step.complete() || display.pendingJob != expected) {
            return;
        }
        LocalMapSnapshot snapshot = expected.snapshot(
            display.pendingShipId,
            display.pendingDisplaySlot.toString()
        );
        // COMPLETE only when every known-mask byte is 0xFF; any unknown pixel makes the map
        // PARTIAL_LOADED_ONLY.
        LocalMapGeneration generation =
            allKnown(snapshot.knownMask())
                ? LocalMapGeneration.COMPLETE
                : LocalMapGeneration.PARTIAL_LOADED_ONLY;
        // The snapshot carries only the X and Z centre, so the height comes from the pending
        // anchor.
        LocalMapPublicationResult publication = LocalMapSnapshotDistributor.publish(
            serverLevel,
            pos,
            snapshot,
            display.pendingAnchor.getY(),
            generation,
            display.endpointLease
        );
        // The pending job is cleared whether the snapshot is committed, recorded as a failure, or
        // the commit throws.
        try {
            if (publication.accepted()) {
                display.acceptSnapshot(snapshot, generation);
            } else {
                display.enterPublicationFailure(publication);
            }
        } finally {
            display.clearPendingJob();
        }
    }

    /**
     * Does nothing unless no job is running and the saved state is GENERATING.
     */
    private void resumeInterruptedBuild(ServerLevel serverLevel) {
        if (pendingJob != null || persistent == null
            || LocalMapGeneration.fromWire(persistent.generation()) != LocalMapGeneration.GENERATING) {
            return;
        }
        // A saved state from another dimension is quarantined instead of being sampled in this
        // level.
        if (!serverLevel.dimension().identifier().toString().equals(persistent.dimension())) {
            enterPublicationFailure(LocalMapPublicationResult.QUARANTINED);
            return;
        }
        // Rebuilds the pending fields from the saved state; the slot is stored as a string and
        // parsed back into an Identifier.
        pendingShipId = persistent.shipId();
        pendingDisplaySlot = Identifier.parse(persistent.displaySlot());
        pendingAnchor = persistent.anchor().immutable();
        pendingScale = (byte) persistent.scale();
        pendingRevision = persistent.revision();
        pendingJob = new LocalMapSamplingQueue(256).schedule(
            pendingShipId,
            pendingDisplaySlot,
            serverLevel.dimension().identifier(),
            pendingAnchor,
            pendingScale,
            pendingRevision
        );
    }

    /**
     * Called only from serverTick before clearPendingJob, so pendingAnchor is still set. The ship
     * and slot must match, and older revisions are rejected. At an equal revision, a preparing or
     * failed state is overwritten, while a committed state must have the same snapshot id and is
     * left unchanged.
     */
    private void acceptSnapshot(LocalMapSnapshot snapshot, LocalMapGeneration generation) {
        if (persistent != null) {
            if (!persistent.shipId().equals(snapshot.ownerShipUuid())
                || !persistent.displaySlot().equals(snapshot.displayId())) {
                throw new IllegalStateException("composition ownership cannot be rebound in place");
            }
            if (snapshot.anchorRevision() < persistent.revision()) {
                throw new IllegalArgumentException("stale local-map snapshot");
            }
            if (snapshot.anchorRevision() == persistent.revision()) {
                LocalMapGeneration persistentGeneration =
                    LocalMapGeneration.fromWire(persistent.generation());
                boolean preparing = persistentGeneration == LocalMapGeneration.GENERATING
                    || persistentGeneration == LocalMapGeneration.EMPTY
                    || persistentGeneration == LocalMapGeneration.FAILED
                    || persistentGeneration == LocalMapGeneration.ERROR
                    || persistentGeneration == LocalMapGeneration.QUARANTINED;
                if (!preparing && !persistent.snapshotId().equals(snapshot.snapshotId())) {
                    throw new IllegalStateException("equal-revision snapshot conflict");
                }
                if (!preparing) {
                    return;
                }
            }
        }
        // Replaces the placeholder with the sampled colours and mask, stores the generation by its
        // ordinal and rebuilds the anchor from the snapshot centre and the pending height.
        persistent = new LocalMapPersistentState(
            "rove-lmf-state/1",
            snapshot.ownerShipUuid(),
            snapshot.displayId(),
            snapshot.dimensionId(),
            new BlockPos(snapshot.centerX(), pendingAnchor.getY(), snapshot.centerZ()),
            snapshot.scale(),
            snapshot.anchorRevision(),
            generation.ordinal(),
            snapshot.colors(),
            snapshot.knownMask(),
            snapshot.snapshotId()
        );
        syncShipId = snapshot.ownerShipUuid();
        syncDisplaySlot = Identifier.parse(snapshot.displayId());
        syncRevision = snapshot.anchorRevision();
        syncGeneration = generation;
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public UUID syncShipId() {
        return syncShipId;
    }

    public Identifier syncDisplaySlot() {
        return syncDisplaySlot;
    }

    public long syncRevision() {
        return syncRevision;
    }

    public LocalMapGeneration syncGeneration() {
        return syncGeneration;
    }

    /**
     * Unbinds the block entirely: the index claim is released, the published map is withdrawn and
     * all fields are reset. A null pendingJob makes serverTick ignore a job that is still running.
     */
    void resetManualPlacement() {
        LocalMapBindingIndex.release(syncShipId, syncDisplaySlot);
        if (level instanceof ServerLevel serverLevel) {
            LocalMapSnapshotDistributor.remove(
                serverLevel,
                worldPosition,
                activePersistent(persistent),
                endpointLease
            );
        }
        persistent = null;
        syncShipId = null;
        syncDisplaySlot = null;
        syncRevision = -1L;
        syncGeneration = LocalMapGeneration.EMPTY;
        pendingJob = null;
        pendingShipId = null;
        pendingDisplaySlot = null;
        pendingAnchor = null;
        pendingRevision = -1L;
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * The published map is withdrawn while the level is still reachable, and the index claim is
     * released after the base removal.
     */
    @Override
    public void setRemoved() {
        if (level instanceof ServerLevel serverLevel) {
            LocalMapSnapshotDistributor.remove(
                serverLevel,
                worldPosition,
                activePersistent(persistent),
                endpointLease
            );
        }
        clearPendingJob();
        super.setRemoved();
        LocalMapBindingIndex.release(syncShipId, syncDisplaySlot);
    }

    /**
     * Re-claims the binding and restores the published map; if the distributor rejects the
     * restore, the state moves to ERROR or QUARANTINED.
     */
    @Override
    public void clearRemoved() {
        super.clearRemoved();
        LocalMapBindingIndex.acquire(syncShipId, syncDisplaySlot);
        LocalMapPersistentState active = activePersistent(persistent);
        if (level instanceof ServerLevel serverLevel && active != null) {
            LocalMapPublicationResult publication = LocalMapSnapshotDistributor.restore(
                serverLevel,
                worldPosition,
                active,
                endpointLease
            );
            if (!publication.accepted()) {
                enterPublicationFailure(publication);
            }
        }
    }

    /**
     * Everything is reset first, so data without "lmf" leaves the block unbound instead of keeping
     * old values.
     */
    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        clearPendingJob();
        persistent = null;
        syncShipId = null;
        syncDisplaySlot = null;
        syncRevision = -1L;
        syncGeneration = LocalMapGeneration.EMPTY;
        // The sync fields are taken from the decoded state, so clients see the saved generation
        // after a load.
        input.read("lmf", LocalMapPersistentState.CODEC).ifPresent(decoded -> {
            persistent = decoded;
            syncShipId = persistent.shipId();
            syncDisplaySlot = Identifier.parse(persistent.displaySlot());
            syncRevision = persistent.revision();
            syncGeneration = LocalMapGeneration.fromWire(persistent.generation());
        });
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Nothing is written while unbound, which is why loadAdditional treats a missing key as
        // unbound.
        if (persistent != null) {
            output.store("lmf", LocalMapPersistentState.CODEC, persistent);
        }
    }

    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Only metadata travels to clients, never the colours or mask. An unbound block sends an empty
     * tag, which readSyncMetadata treats as clearing the binding.
     */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (syncShipId != null && syncDisplaySlot != null && syncRevision >= 0L) {
            tag.putString("schema", "rove-lmf-sync/1");
            tag.putString("ship_uuid", syncShipId.toString());
            tag.putString("display_slot_id", syncDisplaySlot.toString());
            tag.putLong("revision", syncRevision);
            tag.putInt("generation", syncGeneration.ordinal());
        }
        return tag;
    }

    public void onDataPacket(Connection connection, ValueInput input) {
        readSyncMetadata(input);
    }

    public void handleUpdateTag(ValueInput input) {
        readSyncMetadata(input);
    }

    /**
     * A missing or unknown schema, a negative revision or a UUID that fails to parse all clear the
     * client binding instead of keeping stale values.
     */
    private void readSyncMetadata(ValueInput input) {
        if (!"rove-lmf-sync/1".equals(input.getStringOr("schema", ""))) {
            clearSyncMetadata();
            return;
        }
        try {
            UUID ship = UUID.fromString(input.getStringOr("ship_uuid", ""));
            Identifier slot = Identifier.parse(input.getStringOr("display_slot_id", ""));
            LocalMapGeneration generation =
                LocalMapGeneration.fromWire(input.getIntOr("generation", -1));
            long revision = input.getLongOr("revision", -1L);
            if (revision < 0L) {
                clearSyncMetadata();
                return;
            }
            // The index is only updated when the ship or slot changes, so a revision bump keeps
            // the same claim. The old pair is released before the fields are overwritten.
            boolean newBinding = !ship.equals(syncShipId) || !slot.equals(syncDisplaySlot);
            if (newBinding) {
                LocalMapBindingIndex.release(syncShipId, syncDisplaySlot);
            }
            syncShipId = ship;
            syncDisplaySlot = slot;
            syncRevision = revision;
            syncGeneration = generation;
            if (newBinding) {
                LocalMapBindingIndex.acquire(syncShipId, syncDisplaySlot);
            }
        } catch (IllegalArgumentException invalid) {
            clearSyncMetadata();
        }
    }

    /**
     * Releases the claim under the old pair before it is forgotten.
     */
    private void clearSyncMetadata() {
        LocalMapBindingIndex.release(syncShipId, syncDisplaySlot);
        syncShipId = null;
        syncDisplaySlot = null;
        syncRevision = -1L;
        syncGeneration = LocalMapGeneration.EMPTY;
    }

    /**
     * A QUARANTINED result maps to QUARANTINED, and any other rejection maps to ERROR. The
     * colours, mask and snapshot id are kept, but because activePersistent excludes these
     * generations, the state no longer counts as published. With no saved state, only
     * syncGeneration changes.
     */
    private void enterPublicationFailure(LocalMapPublicationResult publication) {
        if (publication.accepted()) {
            throw new IllegalArgumentException("accepted publication is not a failure");
        }
        LocalMapGeneration failure = publication == LocalMapPublicationResult.QUARANTINED
            ? LocalMapGeneration.QUARANTINED
            : LocalMapGeneration.ERROR;
        if (persistent != null) {
            persistent = new LocalMapPersistentState(
                persistent.schema(),
                persistent.shipId(),
                persistent.displaySlot(),
                persistent.dimension(),
                persistent.anchor(),
                persistent.scale(),
                persistent.revision(),
                failure.ordinal(),
                persistent.colors(),
                persistent.knownMask(),
                persistent.snapshotId()
            );
            syncShipId = persistent.shipId();
            syncDisplaySlot = Identifier.parse(persistent.displaySlot());
            syncRevision = persistent.revision();
        }
        syncGeneration = failure;
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    private void clearPendingJob() {
        pendingJob = null;
        pendingShipId = null;
        pendingDisplaySlot = null;
        pendingAnchor = null;
        pendingRevision = -1L;
    }

    /**
     * Only COMPLETE and PARTIAL_LOADED_ONLY states count as published; every other generation, and
     * null, gives null.
     */
    private static LocalMapPersistentState activePersistent(LocalMapPersistentState state) {
        if (state == null) {
            return null;
        }
        LocalMapGeneration generation = LocalMapGeneration.fromWire(state.generation());
        return generation == LocalMapGeneration.COMPLETE
            || generation == LocalMapGeneration.PARTIAL_LOADED_ONLY
            ? state
            : null;
    }

    /**
     * Builds an all-zero candidate snapshot to get colour and mask arrays of the expected sizes,
     * plus the snapshot id for this binding.
     */
    private static LocalMapPersistentState preparingPersistentState(
            UUID shipId,
            Identifier displaySlot,
            Identifier dimension,
            BlockPos anchor,
            byte scale,
            long revision
    ) {
        LocalMapSnapshot candidate = new LocalMapSnapshot(
            shipId,
            displaySlot.toString(),
            dimension.toString(),
            anchor.getX(),
            anchor.getZ(),
            scale,
            revision,
            new byte[LocalMapSnapshot.PIXEL_COUNT],
            new byte[LocalMapSnapshot.KNOWN_MASK_BYTES]
        );
        return new LocalMapPersistentState(
            "rove-lmf-state/1",
            shipId,
            displaySlot.toString(),
            dimension.toString(),
            anchor.immutable(),
            scale,
            revision,
            LocalMapGeneration.GENERATING.ordinal(),
            candidate.colors(),
            candidate.knownMask(),
            candidate.snapshotId()
        );
    }

    /**
     * True when every byte is 0xFF, for example {0xFF, 0xFF}; {0xFF, 0x7F} is false. An empty mask
     * returns true.
     */
    private static boolean allKnown(byte[] mask) {
        for (byte value : mask) {
            if (value != (byte) 0xFF) {
                return false;
            }
        }
        return true;
    }
}
