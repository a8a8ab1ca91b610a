/*
 * Runs a boat-based sloop entity whose server side owns steering, crew stations, cannon fire,
 * cargo, anchoring, hull health, sinking and persistence. Players take a station through
 * tryOccupyStation, which records the player in stationAssignments and in the station authority
 * before riding; the occupant entity ids are then synced so clients can resolve seats and the
 * helm. Each server tick runs the boat physics, then tickServerControl: it reads the helm's intent
 * from the mailbox, applies sail commands that may depart or anchor the block snapshot, fires
 * queued requests and steps the locomotion model. While the snapshot lifecycle is materialized the
 * entity is pinned to its origin and counts as anchored. Hull damage lowers synced health; at zero
 * the ship departs, descends to a seabed target and is released as a wreck that takes over its
 * cargo.
 */
package dev.rove.entity;

import dev.rove.RoveMod;
import dev.rove.combat.AmmoReservation;
import dev.rove.combat.AmmoSourcePolicy;
import dev.rove.combat.CurrentFleetHull;
import dev.rove.combat.RuntimeWeaponWorldGeometry;
import dev.rove.composition.MaterializedCompositionOwner;
import dev.rove.composition.SloopBuildSnapshot;
import dev.rove.inventory.PagedCargoMenu;
import dev.rove.inventory.ShipPhysicalCargoAdoption;
import dev.rove.inventory.SloopChestBindings;
import dev.rove.network.SloopSnapshotPayload;
import dev.rove.platform.runtime.ArmedHullHealthConfig;
import dev.rove.platform.runtime.HullDamagePolicy;
import dev.rove.platform.runtime.LocomotionProviderRegistry;
import dev.rove.platform.runtime.ManualCannonConfig;
import dev.rove.platform.runtime.PlatformRuntimeCatalog;
import dev.rove.platform.runtime.RuntimeAmmunitionCount;
import dev.rove.platform.runtime.RuntimeComponentEngine;
import dev.rove.platform.runtime.RuntimeLocomotionProfile;
import dev.rove.platform.runtime.RuntimeShipDefinition;
import dev.rove.platform.runtime.RuntimeWeaponControl;
import dev.rove.platform.runtime.RuntimeWeaponDefinition;
import dev.rove.platform.runtime.RuntimeWeaponFireControl;
import dev.rove.platform.runtime.WeaponFireGroup;
import dev.rove.platform.state.ScuttleConfirmation;
import dev.rove.platform.state.ShipLossCause;
import dev.rove.platform.station.SameTickDismountHandoffs;
import dev.rove.registry.RoveRegistries;
import dev.rove.station.SloopStationAuthority;
import dev.rove.vehicle.ControlIntent;
import dev.rove.vehicle.ControlMailbox;
import dev.rove.vehicle.LocomotionModel;
import dev.rove.vehicle.ReplacementShipClass;
import dev.rove.vehicle.SailSetting;
import dev.rove.vehicle.ScuttleCapableShip;
import dev.rove.vehicle.VehicleControlSink;
import dev.rove.world.RoveLoadedChunkAccess;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jspecify.annotations.Nullable;

/**
 * A party vessel with the complete Sloop hull.
 */
public final class RoveSloopEntity extends AbstractBoat implements ContainerEntity, VehicleControlSink,
        RuntimeArmedVehicle, MaterializedCompositionOwner,
        CurrentFleetHull, ScuttleCapableShip {

    /**
     * Resolved once when the class initializes. Static fields initialize in textual order, so this
     * profile must stay above the definition lookup that uses its ship id, and that definition
     * above MAX_HULL_HEALTH.
     */
    private static final RuntimeLocomotionProfile RUNTIME_LOCOMOTION =
            PlatformRuntimeCatalog.currentFleet().require("rove:sloop");
    private static final RuntimeShipDefinition RUNTIME_DEFINITION =
            PlatformRuntimeCatalog.currentFleet().requireDefinition(
                    RUNTIME_LOCOMOTION.shipId());
    /**
     * Written with every save. On load, any value outside 1..5 resets all persisted state, and
     * weapon control state is read only from schema 4 onward.
     */
    private static final int PERSISTENCE_SCHEMA = 5;
    /**
     * Starting synced health and the upper clamp used by repair, debug setting and load.
     */
    private static final float MAX_HULL_HEALTH = ArmedHullHealthConfig.decode(RUNTIME_DEFINITION.health()).maximum();
    /**
     * Minimum number of sinking ticks before the wreck may be placed, even when the descent
     * reaches its target sooner; at 20 ticks per second that is two seconds.
     */
    private static final int SINKING_DURATION_TICKS = 40;
    /**
     * Handed to the control mailbox together with the current game time each time the helm's
     * intent is read.
     */
    private static final long CONTROL_EXPIRY_TICKS = 10L;
    /**
     * Squared reach of 8 blocks, compared against distanceToSqr, for cargo menus, chest anchors
     * and the repair barrel.
     */
    private static final double MAX_CHEST_ACCESS_DISTANCE_SQUARED = 64.0;
    /**
     * Squared reach of 8 blocks from a station's interaction block, used for occupying a station
     * and for the helm integrity check.
     */
    private static final double MAX_STATION_ACCESS_DISTANCE_SQUARED = 64.0;
    /**
     * SAIL_STAGE and SAIL_DEPLOYED together encode one SailSetting; setSailSetting writes both and
     * sailSetting rebuilds the value from both.
     */
    private static final EntityDataAccessor<Integer> SAIL_STAGE = SynchedEntityData.defineId(RoveSloopEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SAIL_DEPLOYED = SynchedEntityData.defineId(RoveSloopEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Forward speed from the last locomotion step, in blocks per tick; it is set to zero when the
     * ship anchors or is loaded.
     */
    private static final EntityDataAccessor<Float> OBSERVED_SPEED = SynchedEntityData.defineId(RoveSloopEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Recomputed every server tick from the cargo slots so clients can show the ammunition aboard.
     */
    private static final EntityDataAccessor<Integer> CANNONBALL_COUNT = SynchedEntityData.defineId(RoveSloopEntity.class, EntityDataSerializers.INT);
    /**
     * Server mirror of whether the snapshot is materialized. Clients read it in isAnchored, and a
     * change to it toggles blocksBuilding.
     */
    private static final EntityDataAccessor<Boolean> ANCHORED = SynchedEntityData.defineId(RoveSloopEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Hull health lives only in synced data; hullHealth reads it back and every damage, repair or
     * load path writes it here.
     */
    private static final EntityDataAccessor<Float> HULL_HEALTH = SynchedEntityData.defineId(RoveSloopEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> SINKING = SynchedEntityData.defineId(RoveSloopEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Active fire group as an integer: 1 means starboard and 0 means port, as decoded in
     * synchronizedWeaponControlSnapshot.
     */
    private static final EntityDataAccessor<Integer> WEAPON_GROUP =
            SynchedEntityData.defineId(RoveSloopEntity.class, EntityDataSerializers.INT);
    /**
     * Elevations travel as whole millidegrees, so 12.345 degrees is sent as 12345 and read back as
     * 12.345.
     */
    private static final EntityDataAccessor<Integer> PORT_ELEVATION_MILLIDEGREES =
            SynchedEntityData.defineId(RoveSloopEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STARBOARD_ELEVATION_MILLIDEGREES =
            SynchedEntityData.defineId(RoveSloopEntity.class, EntityDataSerializers.INT);
    /**
     * One synced entity id per station, indexed by the Station ordinal; -1 marks an empty station.
     * Station has exactly three constants, which the exhaustive switch in stationForwardYaw
     * confirms, matching the three accessors here.
     */
    private static final List<EntityDataAccessor<Integer>> STATION_ENTITY_IDS = List.of(
            stationEntityIdAccessor(), stationEntityIdAccessor(), stationEntityIdAccessor());

    /**
     * Each call registers a new synced slot, so the three calls above give three distinct
     * accessors.
     */
    private static EntityDataAccessor<Integer> stationEntityIdAccessor() {
        return SynchedEntityData.defineId(RoveSloopEntity.class, EntityDataSerializers.INT);
    }

    /**
     * Backing list for the container; it is sized to the sloop's cargo slot count and replaced
     * wholesale by clearItemStacks.
     */
    private NonNullList<ItemStack> cargo = NonNullList.withSize(ReplacementShipClass.SLOOP.cargoSlots(), ItemStack.EMPTY);
    private @Nullable ResourceKey<LootTable> lootTable;
    private long lootTableSeed;
    private boolean cargoDropped;
    /**
     * Authoritative block layout of the hull. Accepted edits raise buildSnapshotRevision and
     * rebroadcast the snapshot to nearby players.
     */
    private SloopBuildSnapshot buildSnapshot = SloopBuildSnapshot.baseline();
    private long buildSnapshotRevision;
    /**
     * Client-side revision of the last applied render payload; -1 means none yet, which makes
     * clientRenderSnapshotReady return false on the client.
     */
    private long clientSnapshotRevision = -1L;
    /**
     * Client copy of the hull's local cells for rendering, replaced only by a payload whose
     * revision is not older than the current one.
     */
    private Map<BlockPos, BlockState> clientRenderSnapshot = Map.of();

    /**
     * Built in a field initializer that receives this. The placement, authority, storage adapter
     * and locomotion fields below read from it, so they must stay declared after it.
     */
    private final RuntimeComponentEngine<
            RoveSloopEntity, SloopStationAuthority, SloopSnapshotLifecycle> runtimeEngine =
            RuntimeComponentEngine.create(this, RUNTIME_LOCOMOTION, RUNTIME_DEFINITION,
                    LocomotionProviderRegistry.defaults(),
                    SloopAuthorityAdapter::create, definition -> SloopPlacementAdapter.create(this, definition));
    private final SloopSnapshotLifecycle snapshotLifecycle = runtimeEngine.placement();
    private final SloopStationAuthority stationAuthority = runtimeEngine.authority();
    private final RuntimeStorageAdapter<RoveSloopEntity> storageAdapter =
            RuntimeStorageAdapter.sloop(
                    runtimeEngine.definition(), runtimeEngine.storage());
    /**
     * Server-side record of which player holds which station, kept alongside the station
     * authority. A server passenger without an entry is refused by canAddPassenger and dismounted
     * by reconcileStationAssignments.
     */
    private final Map<UUID, SloopStationAuthority.Station> stationAssignments = new LinkedHashMap<>();
    /**
     * Exit positions recorded when a stationed rider is removed, keyed by player, and consumed by
     * getDismountLocationForPassenger. The argument 32 is passed to its constructor, and entries
     * from older game ticks are expired at the start of each server tick.
     */
    private final SameTickDismountHandoffs<UUID, Vec3> pendingCannonDismounts =
            new SameTickDismountHandoffs<>(32);
    /**
     * Active fire group and the per-group elevations; on the client it is rebuilt from synced data
     * by runtimeWeaponControl.
     */
    private final RuntimeWeaponControl weaponControl = new RuntimeWeaponControl(runtimeEngine.definition().weapons());
    /**
     * Shared fire transaction that also holds weapon cooldowns, which are saved and restored with
     * the weapon control.
     */
    private final RuntimeWeaponFireControl<ServerPlayer> weaponFireControl =
            new RuntimeWeaponFireControl<>(runtimeEngine.definition().weapons());
    /**
     * Gunner fire requests keyed by weapon id. The set makes repeated requests from one player for
     * one weapon count once until the next processFireRequests drains them.
     */
    private final Map<String, LinkedHashSet<UUID>> pendingFireRequests = new LinkedHashMap<>();
    /**
     * At most one helm salvo request per tick, set from the helm's fire intent and cleared when
     * processed.
     */
    private @Nullable UUID pendingHelmFireRequest;
    private RuntimeWeaponFireControl.SalvoResult lastSalvoResult =
            new RuntimeWeaponFireControl.SalvoResult(weaponControl.activeGroup(), List.of());
    /**
     * Holds the helm's latest control intent; only the raised-control station writes to it.
     */
    private final ControlMailbox controls = new ControlMailbox();
    private final LocomotionModel locomotion = runtimeEngine.locomotion();
    /**
     * Reused by hasNavigableFluidContact for every cell it probes.
     */
    private final BlockPos.MutableBlockPos fluidContactPosition = new BlockPos.MutableBlockPos();
    /**
     * Set by tickServerControl when the target speed is positive, and read by the next tick to
     * decide whether the boat tick keeps the model's exact horizontal speed.
     */
    private boolean controlledPropulsion;
    /**
     * Non-null only inside super.tick, holding the horizontal velocity that move should use
     * instead of the damped one.
     */
    private Vec3 undampedPropulsion;
    /**
     * Statuses of the most recent anchor attempt and departure, returned by the ForTest accessors.
     */
    private SloopSnapshotLifecycle.Status lastAnchorAttemptStatus = SloopSnapshotLifecycle.Status.NOT_MATERIALIZED;
    private SloopSnapshotLifecycle.Status lastDepartureStatus = SloopSnapshotLifecycle.Status.NOT_MATERIALIZED;
    /**
     * Y level the hull is held at while underway; it is set on departure or anchoring and restored
     * on load.
     */
    private boolean travelingWaterlineInitialized;
    private double travelingWaterlineY;
    /**
     * Sinking progress: ticks elapsed, and a seabed Y chosen once per sinking and persisted so a
     * reload keeps the same target.
     */
    private int sinkingTicks;
    private boolean sinkingTargetInitialized;
    private int sinkingTargetY;
    private final ScuttleConfirmation scuttleConfirmation = new ScuttleConfirmation();
    /**
     * Ensures the critical hull message goes to the helm only once until a repair lifts health
     * above the warning threshold.
     */
    private boolean lowHullWarningSent;
    /**
     * Decides whether scuttle refunds are added when the wreck is released; it is saved by enum
     * name.
     */
    private ShipLossCause lossCause = ShipLossCause.EXPLOSION;

    public RoveSloopEntity(EntityType<? extends RoveSloopEntity> type, Level level, Supplier<Item> dropItem) {
        super(type, level, dropItem);
    }

    /**
     * On the client the control object is overwritten from synced data on every call, because only
     * the synced fields carry the server's choices.
     */
    @Override
    public RuntimeWeaponControl runtimeWeaponControl() {
        if (level().isClientSide()) restoreWeaponControlFromSyncedData();
        return weaponControl;
    }

    /**
     * Decodes the three synced weapon fields into a snapshot; for example group 1, 5000 and -2500
     * give starboard active with 5.0 and -2.5 degrees.
     */
    @Override
    public RuntimeWeaponControl.Snapshot synchronizedWeaponControlSnapshot() {
        return new RuntimeWeaponControl.Snapshot(
                entityData.get(WEAPON_GROUP) == 1 ? "starboard" : "port",
                entityData.get(PORT_ELEVATION_MILLIDEGREES) / 1_000.0,
                entityData.get(STARBOARD_ELEVATION_MILLIDEGREES) / 1_000.0);
    }

    @Override
    public List<RuntimeWeaponDefinition> runtimeWeapons() {
        return runtimeEngine.definition().weapons();
    }

    @Override
    public RuntimeWeaponFireControl.SalvoResult lastSalvoResult() {
        return lastSalvoResult;
    }

    /**
     * Only the authorized helm may switch groups; a successful toggle is pushed to synced data at
     * once.
     */
    @Override
    public boolean toggleActiveFireGroup(Player controller) {
        if (!hasWeaponControlAuthority(controller)) return false;
        if (!weaponControl.toggleGroup()) return false;
        syncWeaponControlData();
        return true;
    }

    @Override
    public boolean adjustActiveWeaponElevation(Player controller, double deltaDegrees) {
        return adjustWeaponGroupElevation(controller, weaponControl.activeGroup(), deltaDegrees);
    }

    /**
     * The helm may adjust only the currently active group, while a gunner may adjust a group in
     * which they occupy a weapon. A rejected adjustment leaves synced data untouched.
     */
    @Override
    public boolean adjustWeaponGroupElevation(
            Player controller, WeaponFireGroup group, double deltaDegrees) {
        boolean helmAuthorized = hasWeaponControlAuthority(controller)
                && weaponControl.activeGroup() == group;
        if (!helmAuthorized && !hasOccupiedWeaponInGroup(controller, group)) return false;
        if (!RuntimeWeaponGroupAdjustment.adjust(
                weaponControl, runtimeWeapons(), group, deltaDegrees)) return false;
        syncWeaponControlData();
        return true;
    }

    /**
     * Requires the player to be in the same level, riding this ship, acting as its controlling
     * passenger, and recorded as the helm station's occupant in the runtime station registry.
     */
    private boolean hasWeaponControlAuthority(Player controller) {
        return controller != null
                && controller.level() == level()
                && controller.getVehicle() == this
                && getControllingPassenger() == controller
                && runtimeEngine.stations().occupant(runtimeEngine.stations().requireHelm().stationId())
                        .filter(controller.getUUID()::equals).isPresent();
    }

    /**
     * Default synced values: sails lowered and furled, full hull, not sinking or anchored, port
     * group at zero elevation, and every station empty.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        super.defineSynchedData(entityData);
        entityData.define(SAIL_STAGE, 0);
        entityData.define(SAIL_DEPLOYED, false);
        entityData.define(OBSERVED_SPEED, 0.0F);
        entityData.define(CANNONBALL_COUNT, 0);
        entityData.define(ANCHORED, false);
        entityData.define(HULL_HEALTH, MAX_HULL_HEALTH);
        entityData.define(SINKING, false);
        entityData.define(WEAPON_GROUP, 0);
        entityData.define(PORT_ELEVATION_MILLIDEGREES, 0);
        entityData.define(STARBOARD_ELEVATION_MILLIDEGREES, 0);
        for (EntityDataAccessor<Integer> stationEntityId : STATION_ENTITY_IDS) entityData.define(stationEntityId, -1);
    }

    /**
     * Applies only to self-movement and only once per tick, because the stored velocity is cleared
     * after use. Writing the replaced movement back as delta movement keeps the undamped speed for
     * the following tick.
     */
    @Override
    public void move(MoverType type, Vec3 movement) {
        if (type == MoverType.SELF && undampedPropulsion != null) {
            // Keep vanilla's surface projection, then reapply the precise model
            // speed instead of the per-tick viscosity loss.
            movement = new Vec3(undampedPropulsion.x, movement.y, undampedPropulsion.z);
            undampedPropulsion = null;
            setDeltaMovement(movement);
        }
        super.move(type, movement);
    }

    /**
     * Server tick order: expire old dismount handoffs, then either sink or run boat physics,
     * control, anchor pinning and station reconciliation.
     */
    @Override
    public void tick() {
        if (isRemoved()) return;
        if (!level().isClientSide()) {
            // Handoffs are meant for the same tick, so any recorded before the current game time
            // are dropped.
            pendingCannonDismounts.expireExcept(level().getGameTime());
        }
        // A sinking ship skips the boat physics and control entirely; baseTick still runs the
        // entity's base per-tick logic.
        if (isSinking() && level() instanceof ServerLevel serverLevel) {
            baseTick();
            tickSinking(serverLevel);
            return;
        }
        // Keeps the model's horizontal velocity only when the ship was propelled last tick, is
        // underway, and touches navigable fluid; otherwise vanilla damping applies.
        undampedPropulsion = controlledPropulsion && level() instanceof ServerLevel
                && !isAnchored() && hasNavigableFluidContact() ? getDeltaMovement() : null;
        // The finally block ensures a stale velocity cannot leak into a later move even if the
        // boat tick throws.
        try {
            super.tick();
        } finally {
            undampedPropulsion = null;
        }
        if (level() instanceof ServerLevel serverLevel) {
            // Counted after physics so the synced cannonball count reflects any cargo change made
            // during the tick.
            syncAboardCannonballCount();
            // Checked again after the boat tick; if sinking has started, the sinking step runs
            // instead of control.
            if (isSinking()) {
                tickSinking(serverLevel);
                return;
            }
            tickServerControl(serverLevel);
            // A materialized hull is pinned to the centre of its origin block with a yaw of
            // quarterTurns times 90 degrees, so three quarter turns give 270 degrees and no drift.
            if (snapshotLifecycle.isMaterialized()) {
                snapshotLifecycle.reconcileVirtualFurnaces(serverLevel);
                BlockPos anchor = snapshotLifecycle.origin();
                travelingWaterlineInitialized = true;
                travelingWaterlineY = anchor.getY();
                setPos(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5);
                setYRot(snapshotLifecycle.quarterTurns() * 90.0F);
                setDeltaMovement(Vec3.ZERO);
            } else if (travelingWaterlineInitialized) {
                Vec3 movement = getDeltaMovement();
                setPos(getX(), travelingWaterlineY, getZ());
                setDeltaMovement(movement.x, 0.0, movement.z);
            }
            // Runs after control so that riders who lost their station this tick are dismounted
            // and the synced ids are refreshed.
            reconcileStationAssignments();
        }
    }

    /**
     * Movement is decided on the server only; neither the local client nor any other client drives
     * the ship's position.
     */
    @Override
    protected boolean isLocalClientAuthoritative() {
        return false;
    }

    @Override
    public boolean isClientAuthoritative() {
        return false;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // While anchored the placed blocks stand in for the hull, so the entity stops blocking
        // block placement; the flag is set on both sides when the value syncs.
        if (ANCHORED.equals(key)) blocksBuilding = !entityData.get(ANCHORED);
    }

    /**
     * While anchored the entity cannot be targeted, collided with or pushed, which leaves
     * interaction to the materialized blocks.
     */
    @Override
    public boolean isPickable() {
        return !isAnchored() && super.isPickable();
    }

    @Override
    public boolean canCollideWith(Entity other) {
        return !isAnchored() && super.canCollideWith(other);
    }

    @Override
    public boolean canBeCollidedWith(Entity other) {
        return !isAnchored() && super.canBeCollidedWith(other);
    }

    @Override
    public boolean isPushable() {
        return !isAnchored() && super.isPushable();
    }

    @Override
    public void push(Entity other) {
        if (!isAnchored()) super.push(other);
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    /**
     * Requires a recorded station assignment, so a passenger who rides without one never sends
     * accepted control.
     */
    @Override
    public boolean acceptsControlFrom(ServerPlayer player) {
        return player != null && !isRemoved() && !isSinking() && player.level() == level()
                && player.getVehicle() == this && stationAssignments.containsKey(player.getUUID());
    }

    /**
     * Helm intents go to the mailbox. Gunner intents only enqueue a fire request for the single
     * weapon at their station; all other fields of a gunner's intent are ignored.
     */
    @Override
    public void acceptControl(ServerPlayer player, ControlIntent intent, long serverGameTime) {
        if (!acceptsControlFrom(player) || intent == null) return;
        // One current request per station prevents a single customized-client
        // transport packet from manufacturing an integer number of shots.
        SloopStationAuthority.Station station = stationAssignments.get(player.getUUID());
        if (station == SloopStationAuthority.Station.RAISED_CONTROL) {
            controls.accept(player.getUUID(), intent, serverGameTime);
            return;
        }
        if (intent.fireCannon()) {
            // If the gunner's station maps to no weapon, or to more than one, nothing is queued.
            weaponForOccupiedStation(player.getUUID()).ifPresent(weapon ->
                    pendingFireRequests.computeIfAbsent(
                            weapon.weaponId(), ignored -> new LinkedHashSet<>()).add(player.getUUID()));
        }
    }

    /**
     * Rebuilt from the two synced sail fields, so it reads the same on client and server.
     */
    public SailSetting sailSetting() {
        return SailSetting.restored(entityData.get(SAIL_STAGE), entityData.get(SAIL_DEPLOYED));
    }

    @Override public float observedSpeedBlocksPerTick() { return entityData.get(OBSERVED_SPEED); }

    public String sailPresentationCompositionId() {
        return RUNTIME_LOCOMOTION.presentationResources().require("sail_instances");
    }

    @Override
    public double maximumSpeedBlocksPerTick() {
        return RUNTIME_LOCOMOTION.fullSpeedBlocksPerTick();
    }

    /**
     * Clamped so a negative synced value reads as zero rounds.
     */
    @Override
    public int synchronizedCannonballCount() {
        return Math.max(0, entityData.get(CANNONBALL_COUNT));
    }

    /**
     * Adds up the stacks of the cannonball item across every cargo slot, counting empty or other
     * stacks as zero.
     */
    private int countAboardCannonballs() {
        return RuntimeAmmunitionCount.sum(getContainerSize(), slot -> {
            ItemStack stack = getItem(slot);
            return !stack.isEmpty() && stack.is(RoveRegistries.CANNONBALL_ITEM.get())
                    ? stack.getCount() : 0;
        });
    }

    private void syncAboardCannonballCount() {
        entityData.set(CANNONBALL_COUNT, countAboardCannonballs());
    }

    /**
     * The server asks the snapshot lifecycle directly; the client has only the synced ANCHORED
     * flag.
     */
    public boolean isAnchored() {
        return level().isClientSide() ? entityData.get(ANCHORED) : snapshotLifecycle.isMaterialized();
    }

    /**
     * Per-tick helm pipeline: auto-anchor without a helm, read the intent, apply the sail command,
     * queue and fire shots, then step locomotion and write yaw and velocity.
     */
    private void tickServerControl(ServerLevel serverLevel) {
        long now = serverLevel.getGameTime();
        // The controlling passenger counts only if it is a server player that still holds a
        // station here.
        ServerPlayer controller = getControllingPassenger() instanceof ServerPlayer player
                && acceptsControlFrom(player) ? player : null;

        // With nobody at the helm, an underway ship lowers its sails and tries
        // to anchor where it is.
        if (controller == null && !isAnchored() && travelingWaterlineInitialized) {
            // This repeats on every tick without a helm until anchoring succeeds, because the ship
            // stays underway after each failed attempt.
            setSailSetting(SailSetting.LOWERED);
            tryAnchorAtCurrentLocation(serverLevel);
        }

        // With no controller, a null id is passed to the mailbox.
        ControlIntent appliedIntent = controls.current(
                controller == null ? null : controller.getUUID(), now, CONTROL_EXPIRY_TICKS);
        // The sail command runs before propulsion is computed, so an anchoring that succeeds this
        // tick already forces the target speed to zero below.
        applySailCommand(serverLevel, controller, appliedIntent.sailCommand());
        // The helm's fire intent becomes a salvo request for the selected group and is handled
        // together with gunner requests in processFireRequests.
        if (appliedIntent.fireCannon() && controller != null) {
            pendingHelmFireRequest = controller.getUUID();
        }
        processFireRequests(serverLevel, now);
        controls.retainContinuous(appliedIntent);
        // Target speed is zero without a helm, while anchored, or out of navigable fluid; the
        // locomotion model still steps with that zero target.
        double targetSpeed = controller != null && !isAnchored() && hasNavigableFluidContact()
                ? RUNTIME_LOCOMOTION.targetSpeed(sailSetting()) : 0.0;
        // Remembered for the next tick's decision on whether to bypass vanilla velocity damping.
        controlledPropulsion = targetSpeed > 0.0;

        Vec3 movement = getDeltaMovement();
        // The model receives only horizontal speed and yaw; vertical velocity is carried through
        // unchanged below.
        LocomotionModel.MotionStep step = locomotion.step(
                new LocomotionModel.MotionState(Math.hypot(movement.x, movement.z), getYRot()),
                appliedIntent,
                targetSpeed);
        setYRot(step.yawDegrees());
        double radians = Math.toRadians(step.yawDegrees());
        // Heading maps to velocity as x = sin(yaw) * speed and z = -cos(yaw) * speed, so a yaw of
        // 0 moves toward negative Z and a yaw of 90 toward positive X.
        setDeltaMovement(Math.sin(radians) * step.forwardSpeedBlocksPerTick(),
                movement.y,
                -Math.cos(radians) * step.forwardSpeedBlocksPerTick());
        // Published so clients can read the current forward speed through
        // observedSpeedBlocksPerTick.
        entityData.set(OBSERVED_SPEED, (float) step.forwardSpeedBlocksPerTick());
        setPaddleState(false, false);
    }

    /**
     * Handles all fire requests queued since the last call. A helm request fires the selected
     * salvo at once; every remaining requested weapon then fires on its own at its group's
     * elevation, in definition order.
     */
    private void processFireRequests(ServerLevel level, long serverTick) {
        if (pendingFireRequests.isEmpty() && pendingHelmFireRequest == null) return;
        // Requests are copied and the pending state cleared before firing, so requests queued
        // during firing wait for the next tick.
        var requests = new LinkedHashMap<String, LinkedHashSet<UUID>>();
        pendingFireRequests.forEach((weaponId, ids) -> requests.put(weaponId, new LinkedHashSet<>(ids)));
        pendingFireRequests.clear();
        UUID helmRequester = pendingHelmFireRequest;
        pendingHelmFireRequest = null;
        // The helm is added as a requester of every weapon in the selected salvo, so
        // resolvedControllers can pick it where no gunner asked for that weapon.
        if (helmRequester != null) {
            for (RuntimeWeaponDefinition weapon : weaponControl.selectedSalvo().weapons()) {
                requests.computeIfAbsent(weapon.weaponId(), ignored -> new LinkedHashSet<>()).add(helmRequester);
            }
            Map<String, ServerPlayer> controllers = resolvedControllers(level, requests);
            // The helm is resolved from the level; if the player is no longer present it is passed
            // as null.
            ServerPlayer helm = level.getPlayerByUUID(helmRequester) instanceof ServerPlayer player ? player : null;
            lastSalvoResult = weaponFireControl.fireSelected(
                    weaponControl, helm, serverTick, transactionPort(level, controllers));
            // One explosion sound per round the salvo actually fired.
            playAcceptedFireSounds(level, lastSalvoResult.firedCount());
            // Salvo weapons are removed so the per-weapon loop below cannot fire them a second
            // time this tick. For example, with port selected and a starboard gunner also
            // requesting, port fires as a salvo and starboard fires alone.
            for (RuntimeWeaponDefinition weapon : weaponControl.selectedSalvo().weapons()) requests.remove(weapon.weaponId());
        }
        for (RuntimeWeaponDefinition weapon : runtimeWeapons()) {
            Set<UUID> requesters = requests.get(weapon.weaponId());
            if (requesters == null || requesters.isEmpty()) continue;
            // Controllers are resolved per weapon, so each transaction sees only that weapon's
            // authorized player.
            Map<String, ServerPlayer> controllers = resolvedControllers(
                    level, Map.of(weapon.weaponId(), new LinkedHashSet<>(requesters)));
            ServerPlayer controller = controllers.get(weapon.weaponId());
            RuntimeWeaponFireControl.MemberResult result = weaponFireControl.fireWeapon(
                    weapon.weaponId(), weaponControl.elevationDegrees(weapon.fireGroup()),
                    controller, serverTick, transactionPort(level, controllers));
            // Sound plays only for an accepted shot; any rejection is silent.
            if (result.rejection() == RuntimeWeaponFireControl.Rejection.NONE) playAcceptedFireSounds(level, 1);
        }
    }

    /**
     * Fires one explicitly selected station weapon through the shared fire
     * transaction, which decides on controller, cooldown, ammunition and
     * elevation before a round is consumed.
     */
    RuntimeWeaponFireControl.MemberResult fireRuntimeWeapon(
            ServerLevel level, ServerPlayer controller, String weaponId, long serverTick) {
        RuntimeWeaponDefinition weapon;
        // An unknown id becomes an UNKNOWN_WEAPON result instead of an exception reaching the
        // caller.
        try {
            weapon = runtimeEngine.requireWeapon(weaponId);
        } catch (IllegalArgumentException unknown) {
            return new RuntimeWeaponFireControl.MemberResult(
                    weaponId, RuntimeWeaponFireControl.Rejection.UNKNOWN_WEAPON);
        }
        // The caller is the only requester, so resolvedControllers picks them only if they man the
        // weapon's station or hold the helm.
        var request = Map.of(weaponId, new LinkedHashSet<>(Set.of(controller.getUUID())));
        Map<String, ServerPlayer> controllers = resolvedControllers(level, request);
        RuntimeWeaponFireControl.MemberResult result = weaponFireControl.fireWeapon(
                weaponId, weaponControl.elevationDegrees(weapon.fireGroup()),
                controller, serverTick, transactionPort(level, controllers));
        if (result.rejection() == RuntimeWeaponFireControl.Rejection.NONE) playAcceptedFireSounds(level, 1);
        return result;
    }

    /**
     * Maps a player to the one weapon at their station. A station with no weapon or with several
     * gives an empty result.
     */
    private Optional<RuntimeWeaponDefinition> weaponForOccupiedStation(UUID playerId) {
        Optional<String> stationId = runtimeEngine.stations().stationId(playerId);
        if (stationId.isEmpty()) return Optional.empty();
        List<RuntimeWeaponDefinition> matches =
                runtimeEngine.weaponsForStation(stationId.orElseThrow());
        return matches.size() == 1 ? Optional.of(matches.getFirst()) : Optional.empty();
    }

    /**
     * Queues a gunner's fire request for the next control tick. It returns true only when the
     * request is newly added, so a repeat in the same tick returns false.
     */
    @Override
    public boolean queueRuntimeWeaponFire(
            ServerLevel level, ServerPlayer controller, String weaponId, long requestTick) {
        // The request tick may not be negative or later than the level's current time, and the
        // player must be riding this ship in the same level.
        if (level == null || controller == null || weaponId == null
                || level != level() || requestTick < 0L
                || requestTick > level.getGameTime()
                || controller.getVehicle() != this) return false;
        // The weapon id must name the player's own station weapon, and the player must still
        // qualify as its active requester.
        return weaponForOccupiedStation(controller.getUUID())
                .filter(weapon -> weapon.weaponId().equals(weaponId))
                .filter(weapon -> isActiveWeaponRequester(controller, weapon))
                .map(weapon -> pendingFireRequests.computeIfAbsent(
                        weapon.weaponId(), ignored -> new LinkedHashSet<>()).add(controller.getUUID()))
                .orElse(false);
    }

    /**
     * Chooses at most one controller for each requested weapon. The station's occupant wins if
     * they asked; otherwise the helm is used only when it asked. The returned map is an
     * unmodifiable copy.
     */
    private Map<String, ServerPlayer> resolvedControllers(
            ServerLevel level, Map<String, ? extends Set<UUID>> requests) {
        Map<String, ServerPlayer> controllers = new LinkedHashMap<>();
        String helmStationId = runtimeEngine.stations().requireHelm().stationId();
        UUID helmOccupant = runtimeEngine.stations().occupant(helmStationId).orElse(null);
        for (RuntimeWeaponDefinition weapon : runtimeWeapons()) {
            Set<UUID> requesters = requests.get(weapon.weaponId());
            if (requesters == null || requesters.isEmpty()) continue;
            // The station's own operator takes precedence; the helm fires the
            // weapon only when it requested it itself.
            UUID assigned = runtimeEngine.stations().occupant(weapon.stationId()).orElse(null);
            // For example, if gunner A and helm H both request A's cannon, A is chosen; if only H
            // requests it, H is chosen; if only a third player requests it, the weapon is skipped.
            UUID selected = assigned != null && requesters.contains(assigned) ? assigned : null;
            if (selected == null && helmOccupant != null && requesters.contains(helmOccupant)) {
                selected = helmOccupant;
            }
            // The chosen player must still be online in this level.
            if (selected == null || !(level.getPlayerByUUID(selected) instanceof ServerPlayer controller)) continue;
            if (!isActiveWeaponRequester(controller, weapon)) continue;
            controllers.put(weapon.weaponId(), controller);
        }
        return Map.copyOf(controllers);
    }

    /**
     * A player may fire a weapon while riding this ship in the same level, either from that
     * weapon's own station or from the helm while acting as the controlling passenger.
     */
    private boolean isActiveWeaponRequester(
            ServerPlayer controller, RuntimeWeaponDefinition weapon) {
        if (controller == null || controller.level() != level()
                || controller.getVehicle() != this || isRemoved()) return false;
        String stationId = runtimeEngine.stations().stationId(controller.getUUID()).orElse(null);
        return weapon.stationId().equals(stationId)
                || (runtimeEngine.stations().requireHelm().stationId().equals(stationId)
                        && getControllingPassenger() == controller);
    }

    /**
     * Adapter the fire transaction calls for each weapon. The player argument it passes is ignored
     * in favour of the resolved controllers map, so an unresolved weapon is unauthorized and gets
     * neither ammunition nor a projectile.
     */
    private RuntimeWeaponFireControl.TransactionPort<ServerPlayer> transactionPort(
            ServerLevel level, Map<String, ServerPlayer> controllers) {
        return new RuntimeWeaponFireControl.TransactionPort<>() {
            @Override public boolean authorized(
                    RuntimeWeaponDefinition weapon, ServerPlayer ignored) {
                return controllers.containsKey(weapon.weaponId());
            }

            // A shot counts as safe only when the elevation lies inside the weapon's allowed
            // range.
            @Override public boolean safe(
                    RuntimeWeaponDefinition weapon, double elevationDegrees, ServerPlayer ignored) {
                return weapon.elevation().contains(elevationDegrees);
            }

            @Override public Optional<RuntimeWeaponFireControl.HeldRound> reserve(
                    RuntimeWeaponDefinition weapon, ServerPlayer ignored) {
                ServerPlayer controller = controllers.get(weapon.weaponId());
                return controller == null ? Optional.empty() : heldRound(controller);
            }

            @Override public Optional<RuntimeWeaponFireControl.ProvisionalProjectile> spawn(
                    RuntimeWeaponDefinition weapon, double elevationDegrees, ServerPlayer ignored) {
                ServerPlayer controller = controllers.get(weapon.weaponId());
                // The requester is checked again at spawn time, so a player who dismounted after
                // being resolved cannot launch a round.
                if (controller == null || !isActiveWeaponRequester(controller, weapon)) return Optional.empty();
                ManualCannonConfig cannonConfig = ManualCannonConfig.decode(weapon);
                // Muzzle position and direction come from the ship's position, yaw and bounding
                // box together with the weapon's mounting and elevation.
                RuntimeWeaponWorldGeometry.FiringSolution solution =
                        RuntimeWeaponWorldGeometry.solve(
                                position(), getYRot(), getBoundingBox(), weapon, elevationDegrees);
                RoveCannonballEntity projectile = new RoveCannonballEntity(level, controller);
                projectile.setSourceShipId(getUUID());
                projectile.setLifetimeTicks(cannonConfig.projectileLifetimeTicks());
                projectile.setPos(solution.muzzleWorld());
                Vec3 direction = solution.directionWorld();
                projectile.shoot(direction.x, direction.y, direction.z,
                        (float) cannonConfig.launchPower(), (float) cannonConfig.inaccuracy());
                // The ship's own velocity is added so shots fired underway inherit the hull's
                // motion.
                projectile.setDeltaMovement(projectile.getDeltaMovement().add(getDeltaMovement()));
                // The returned handle is the projectile's discard method, letting the fire
                // transaction remove a spawned round again; a refused spawn returns empty.
                return level.addFreshEntity(projectile)
                        ? Optional.of(projectile::discard) : Optional.empty();
            }
        };
    }

    /**
     * Reserves a round without consuming it. The reservation names a source and slot; commit
     * consumes one item only if reserving again yields an equal reservation, and either commit or
     * cancel resolves the round once.
     */
    private Optional<RuntimeWeaponFireControl.HeldRound> heldRound(ServerPlayer controller) {
        AmmoReservation reservation = reserveAmmunition(controller);
        // With no source the controller is told there is no ammunition, and the round is refused
        // before any spawn.
        if (reservation.source() == AmmoSourcePolicy.Source.NONE) {
            controller.sendOverlayMessage(Component.translatable("message.rove.cannon.no_ammo"));
            return Optional.empty();
        }
        return Optional.of(new RuntimeWeaponFireControl.HeldRound() {
            private boolean resolved;

            @Override
            public boolean commit() {
                // If the inventory changed between reserve and commit, for example the slot was
                // emptied, the round is marked resolved and nothing is taken.
                if (resolved || !reserveAmmunition(controller).equals(reservation)) {
                    resolved = true;
                    return false;
                }
                resolved = true;
                // SHIP takes from cargo and PLAYER from the controller's inventory, each shrinking
                // by exactly one and marking its container changed.
                switch (reservation.source()) {
                    case SHIP -> {
                        cargo.get(reservation.slot()).shrink(1);
                        setChanged();
                    }
                    case PLAYER -> {
                        controller.getInventory().getItem(reservation.slot()).shrink(1);
                        controller.getInventory().setChanged();
                    }
                    case NONE -> { return false; }
                }
                return true;
            }

            @Override
            public void cancel() {
                resolved = true;
            }
        });
    }

    /**
     * Plays one explosion sound per fired round at the ship's block, passing no excluded player.
     */
    private void playAcceptedFireSounds(ServerLevel level, int count) {
        for (int index = 0; index < count; index++) {
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 0.8F, 1.2F);
        }
    }

    /**
     * Looks up the first cannonball slot in the cargo and in the player's inventory, with a count
     * of zero where none is found, and lets AmmoReservation choose, also given whether the player
     * has infinite materials.
     */
    private AmmoReservation reserveAmmunition(Player controller) {
        int shipSlot = findItem(this, RoveRegistries.CANNONBALL_ITEM.get());
        int shipCount = shipSlot < 0 ? 0 : getItem(shipSlot).getCount();
        int playerSlot = findItem(controller.getInventory(), RoveRegistries.CANNONBALL_ITEM.get());
        int playerCount = playerSlot < 0 ? 0 : controller.getInventory().getItem(playerSlot).getCount();
        return AmmoReservation.select(
                shipSlot, shipCount, playerSlot, playerCount, controller.hasInfiniteMaterials());
    }

    /**
     * Returns the lowest slot index holding the item, or -1 when no slot does.
     */
    private static int findItem(Container inventory, Item item) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).is(item)) return slot;
        }
        return -1;
    }

    /**
     * Changes the sail by one step. Raising a deployed sail on an anchored ship first departs the
     * snapshot, and a failed departure leaves the sail unchanged. Lowering it fully while underway
     * tries to anchor on the spot.
     */
    private void applySailCommand(
            ServerLevel level, @Nullable ServerPlayer controller, ControlIntent.SailCommand command) {
        SailSetting current = sailSetting();
        if (command == ControlIntent.SailCommand.NONE) {
            return;
        }
        SailSetting next = switch (command) {
            case NONE -> current;
            case INCREASE -> current.increase();
            case DECREASE -> current.decrease();
            default -> current;
        };
        if (isAnchored() && next.deployed()) {
            // The departure status is recorded even when it fails, so lastDepartureStatus reflects
            // every attempt.
            SloopSnapshotLifecycle.Result departure = departSnapshot(level);
            lastDepartureStatus = departure.status();
            if (departure.status()
                    == SloopSnapshotLifecycle.Status.SUCCESS_RECONCILED) {
                LifecycleTransitionDiagnostics.reportDepartureReconciliation(
                        this, controller, departure.erasedBlocks(),
                        snapshotLifecycle.lastDepartureReconciliationPosition());
            }
            // On failure the reason is reported and the sail stays as it was, keeping the ship
            // anchored.
            if (!departure.succeeded()) {
                LifecycleTransitionDiagnostics.reportDepartureFailure(
                        this, controller, departure.status(), departure.position());
                return;
            }
            // The waterline becomes the departure position's Y, which tick then holds the hull to
            // while underway.
            travelingWaterlineInitialized = true;
            travelingWaterlineY = departure.position().getY();
        }
        setSailSetting(next);
        // Evaluation stops early, so an anchor attempt runs only for a non-deployed sail while
        // underway, and the blocked message is sent only when that attempt fails and a controller
        // exists.
        if (!next.deployed() && !isAnchored() && !tryAnchorAtCurrentLocation(level)
                && controller != null) {
            controller.sendOverlayMessage(Component.translatable("message.rove.anchor.blocked"));
        }
    }

    /**
     * Tries to materialize the hull at the ship's block column, facing its nearest quarter turn.
     * It returns true on the first success and stops early on any failure other than an invalid
     * anchor.
     */
    private boolean tryAnchorAtCurrentLocation(ServerLevel level) {
        // Yaw is rounded to the nearest multiple of 90 and wrapped into 0..3; for example 100
        // degrees gives 1, and -100 degrees rounds to -1, which gives 3.
        int quarterTurns = Math.floorMod(Math.round(getYRot() / 90.0F), 4);
        BlockPos horizontalOrigin = BlockPos.containing(getX(), getY(), getZ());
        // The search is centred on the floored waterline when known, else on the entity's block Y.
        int centerY = travelingWaterlineInitialized
                ? (int) Math.floor(travelingWaterlineY) : horizontalOrigin.getY();

        // Try the waterline first, then alternate up and down by up to four
        // blocks. Only INVALID_ANCHOR continues the search; any other failure
        // stops it.
        for (int verticalDistance = 0; verticalDistance <= 4; verticalDistance++) {
            // Candidates are visited in the order 0, +1, -1, +2, -2 up to +4, -4, nine heights in
            // all; with a centre of 62 that is 62, 63, 61, 64, 60 and so on.
            int[] offsets = verticalDistance == 0
                    ? new int[] { 0 } : new int[] { verticalDistance, -verticalDistance };
            for (int offset : offsets) {
                BlockPos candidate = new BlockPos(
                        horizontalOrigin.getX(), centerY + offset, horizontalOrigin.getZ());
                SloopSnapshotLifecycle.Result result =
                        materializeSnapshot(level, candidate, quarterTurns);
                lastAnchorAttemptStatus = result.status();
                // On success the hull stops and the sail is lowered; materializeSnapshot has
                // already set the synced anchored flag.
                if (result.succeeded()) {
                    travelingWaterlineInitialized = true;
                    travelingWaterlineY = result.position().getY();
                    setSailSetting(SailSetting.LOWERED);
                    setDeltaMovement(Vec3.ZERO);
                    entityData.set(OBSERVED_SPEED, 0.0F);
                    return true;
                }
                if (result.status() != SloopSnapshotLifecycle.Status.INVALID_ANCHOR) {
                    return false;
                }
            }
        }
        return false;
    }

    SloopSnapshotLifecycle.Status lastAnchorAttemptStatusForTest() {
        return lastAnchorAttemptStatus;
    }

    SloopSnapshotLifecycle.Status lastDepartureStatusForTest() {
        return lastDepartureStatus;
    }

    /**
     * Both synced fields are written together so clients never rebuild a setting from a mixed
     * pair.
     */
    public void setSailSetting(SailSetting setting) {
        entityData.set(SAIL_STAGE, setting.reefStage());
        entityData.set(SAIL_DEPLOYED, setting.deployed());
    }

    /**
     * Scans every block cell overlapping the bounding box, reaching 0.001 below its bottom, and
     * returns true once a fluid the boat can float in has its surface above the hull's bottom.
     * Cells in unloaded chunks are skipped.
     */
    public boolean hasNavigableFluidContact() {
        AABB bounds = getBoundingBox();
        int minimumX = (int) Math.floor(bounds.minX);
        int maximumX = (int) Math.ceil(bounds.maxX);
        // For example, a box from Y 62.2 to 63.8 probes layers 62 and 63; water at layer 62 with a
        // height of 0.9 has its surface at 62.9, which is above 62.199, so contact is found.
        int minimumY = (int) Math.floor(bounds.minY - 0.001);
        int maximumY = (int) Math.ceil(bounds.maxY);
        int minimumZ = (int) Math.floor(bounds.minZ);
        int maximumZ = (int) Math.ceil(bounds.maxZ);
        BlockPos.MutableBlockPos position = fluidContactPosition;
        for (int x = minimumX; x < maximumX; x++) {
            for (int y = minimumY; y < maximumY; y++) {
                for (int z = minimumZ; z < maximumZ; z++) {
                    position.set(x, y, z);
                    if (!RoveLoadedChunkAccess.contains(level(), position)) continue;
                    FluidState fluid = level().getFluidState(position);
                    // The surface is the block's Y plus the fluid's height within that block.
                    double fluidSurface = y + fluid.getHeight(level(), position);
                    if (canBoatInFluid(fluid)
                            && fluidSurface > bounds.minY - 0.001
                            && y < bounds.maxY) return true;
                }
            }
        }
        return false;
    }

    /**
     * One passenger per station, so the seat count follows the Station enum.
     */
    @Override
    protected int getMaxPassengers() {
        return SloopStationAuthority.Station.values().length;
    }

    /**
     * Only players may board, and not while sinking. On the server a player also needs a station
     * assignment first, which is why tryOccupyStation records it before riding.
     */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        if (isSinking()) return false;
        if (!(passenger instanceof Player)) return false;
        return (level().isClientSide() || stationAssignments.containsKey(passenger.getUUID()))
                && super.canAddPassenger(passenger);
    }

    @Override
    protected double rideHeight(EntityDimensions dimensions) {
        return 2.0;
    }

    /**
     * Only the helm station can control the ship; gunners are never returned, and the result is
     * null when no helm occupant is riding.
     */
    @Override
    public @Nullable LivingEntity getControllingPassenger() {
        // The synced entity id names the helm on both sides; the server also
        // falls back to the station authority's recorded occupant.
        int raisedController = synchronizedStationEntityId(
                SloopStationAuthority.Station.RAISED_CONTROL);
        for (Entity passenger : getPassengers()) {
            if (passenger.getId() == raisedController
                    && passenger instanceof LivingEntity living) return living;
        }
        if (!level().isClientSide()) {
            UUID raisedId = stationAuthority.occupant(
                    SloopStationAuthority.Station.RAISED_CONTROL).orElse(null);
            for (Entity passenger : getPassengers()) {
                if (passenger.getUUID().equals(raisedId)
                        && passenger instanceof LivingEntity living) return living;
            }
        }
        return null;
    }

    /**
     * The seat position is the station's local anchor rotated by the ship's yaw, then adjusted by
     * HelmRiderPresentation, with the helm flagged separately.
     */
    @Override
    protected Vec3 getPassengerAttachmentPoint(
            Entity passenger, EntityDimensions dimensions, float scale) {
        SloopStationAuthority.Station station = stationForPassenger(passenger);
        Vec3 authoredAttachment = station.localAnchor()
                .yRot(-getYRot() * Mth.DEG_TO_RAD);
        return HelmRiderPresentation.standingAttachment(
                authoredAttachment, station == SloopStationAuthority.Station.RAISED_CONTROL);
    }

    /**
     * The body faces the station's forward direction while the head may turn at most 105 degrees
     * either way. For example, with forward at 90 and player yaw at 250, the offset of 160 is cut
     * to 105, so the yaw becomes 195.
     */
    @Override
    protected void clampRotation(Entity passenger) {
        float forwardYaw = stationForwardYaw(stationForPassenger(passenger));
        passenger.setYBodyRot(forwardYaw);
        float relativeYaw = Mth.wrapDegrees(passenger.getYRot() - forwardYaw);
        float clampedYaw = Mth.clamp(relativeYaw, -105.0F, 105.0F);
        // The previous yaw is shifted by the same correction so interpolation does not swing the
        // view back.
        passenger.yRotO += clampedYaw - relativeYaw;
        passenger.setYRot(passenger.getYRot() + clampedYaw - relativeYaw);
        passenger.setYHeadRot(passenger.getYRot());
    }

    /**
     * Helm riders face backward from the entity yaw and the two cannons face outward to either
     * side. For example, a ship yaw of 120 gives a helm facing of -60 once wrapped.
     */
    private float stationForwardYaw(SloopStationAuthority.Station station) {
        float yRot = getYRot();
        float yawOffset = switch (station) {
            case RAISED_CONTROL -> 180.0F;
            case CANNON_LEFT -> 90.0F;
            case CANNON_RIGHT -> -90.0F;
        };
        return Mth.wrapDegrees(yRot + yawOffset);
    }

    /**
     * Sets the current and previous rotation of the body and head together, so a newly seated
     * player starts facing forward without interpolation.
     */
    private void faceStationForward(Entity passenger, SloopStationAuthority.Station station) {
        float forwardYaw = stationForwardYaw(station);
        passenger.setYRot(forwardYaw);
        passenger.yRotO = forwardYaw;
        passenger.setYBodyRot(forwardYaw);
        passenger.setYHeadRot(forwardYaw);
    }

    @Override
    protected void addPassenger(Entity passenger) {
        // A stale exit position from an earlier dismount is dropped so it cannot be used for this
        // ride.
        if (!level().isClientSide()) pendingCannonDismounts.forget(passenger.getUUID());
        super.addPassenger(passenger);
        // Synced ids are refreshed after the rider joins the passenger list, because the id lookup
        // searches that list.
        if (!level().isClientSide()) updateStationSync();
    }

    /**
     * Records the exit position while the station assignment still exists, since the assignment is
     * released further down; getDismountLocationForPassenger can then consume it within the same
     * game tick.
     */
    @Override
    protected void removePassenger(Entity passenger) {
        if (!level().isClientSide()) {
            pendingCannonDismounts.forget(passenger.getUUID());
            SloopStationAuthority.Station station =
                    stationAssignments.get(passenger.getUUID());
            // A helm who leaves loses any scuttle confirmation in progress.
            if (station == SloopStationAuthority.Station.RAISED_CONTROL) {
                scuttleConfirmation.resetFor(passenger.getUUID());
            }
            // Cannon gunners exit one block above where they stand; other stationed riders get the
            // computed dismount location.
            if (isCannonStation(station)) {
                pendingCannonDismounts.remember(
                        passenger.getUUID(),
                        passenger.position().add(0.0, 1.0, 0.0),
                        level().getGameTime());
            } else if (station != null && passenger instanceof LivingEntity living) {
                pendingCannonDismounts.remember(passenger.getUUID(), getDismountLocationForPassenger(living), level().getGameTime());
            }
        }
        super.removePassenger(passenger);
        if (!level().isClientSide()) {
            // The assignment and the authority slot are released only after the passenger has
            // actually been removed.
            SloopStationAuthority.Station station = stationAssignments.remove(passenger.getUUID());
            if (station != null) stationAuthority.release(station, passenger.getUUID());
            updateStationSync();
        }
    }

    /**
     * Uses a recorded handoff first. Otherwise it finds the rider's station and searches for a
     * free spot beside it: near the station block when anchored, or near the rotated station
     * anchor when underway. It falls back to the rider's current position.
     */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        Vec3 cannonExit = pendingCannonDismounts.consume(
                passenger.getUUID(), level().getGameTime());
        if (cannonExit != null) return cannonExit;
        SloopStationAuthority.Station station = exactDismountStation(passenger);
        if (station == null) return passenger.position();
        Vec3 safe;
        if (isAnchored()) {
            BlockPos stationBlock = stationInteractionBlock(station);
            safe = ShipDismounts.anchoredBeside(this, passenger, stationBlock);
        } else {
            Vec3 stationWorld = position().add(station.localAnchor()
                    .yRot(-getYRot() * Mth.DEG_TO_RAD));
            safe = ShipDismounts.underwayBeside(this, passenger, stationWorld);
        }
        return safe != null ? safe : passenger.position();
    }

    private static boolean isCannonStation(SloopStationAuthority.Station station) {
        return station == SloopStationAuthority.Station.CANNON_LEFT
                || station == SloopStationAuthority.Station.CANNON_RIGHT;
    }

    /**
     * Unlike stationForPassenger, there is no fallback by passenger order here; a rider with no
     * assignment and no synced id gives null.
     */
    private SloopStationAuthority.@Nullable Station exactDismountStation(Entity passenger) {
        SloopStationAuthority.Station assigned = stationAssignments.get(passenger.getUUID());
        if (assigned != null) return assigned;
        for (SloopStationAuthority.Station station : SloopStationAuthority.Station.values()) {
            if (synchronizedStationEntityId(station) == passenger.getId()) return station;
        }
        return null;
    }

    /**
     * Hands the ship's chest and barrel blocks over to cargo adoption. It returns false while the
     * overlay identity is not accepted or when any expected container cell is unowned or differs
     * from the world, and true without adoption when nothing is materialized.
     */
    boolean adoptPhysicalCargo(ServerLevel serverLevel) {
        if (!buildSnapshot.overlayIdentityAccepted()) return false;
        if (!snapshotLifecycle.isMaterialized()) return true;
        var physical = new ArrayList<BlockPos>();
        for (var entry : buildSnapshot.cells().entrySet()) {
            // Cells the player added are skipped, so only the hull's own chests and barrels are
            // adopted.
            if (buildSnapshot.playerAdditions().containsKey(entry.getKey())) continue;
            var expected = entry.getValue().state();
            if (!expected.is(Blocks.CHEST)
                    && !expected.is(Blocks.BARREL)) continue;
            BlockPos world = snapshotLifecycle.toWorld(entry.getKey());
            if (!snapshotLifecycle.ownsWorldCell(world)
                    || !snapshotLifecycle.expectedStateMatches(
                            entry.getKey(), serverLevel.getBlockState(world))) return false;
            physical.add(world);
        }
        return ShipPhysicalCargoAdoption.adopt(serverLevel, physical, this);
    }

    /**
     * A failed adoption only informs the player; the cargo menu still opens afterwards.
     */
    private void prepareCargoAccess(Player player) {
        if (level() instanceof ServerLevel serverLevel && !adoptPhysicalCargo(serverLevel)) {
            player.sendSystemMessage(Component.translatable("message.rove.cargo.adoption_pending"));
        }
    }

    /**
     * The repair barrel sits at the fixed local cell (1, 4, 6). It is valid only when that cell is
     * owned, currently holds a barrel, and matches the snapshot's expected state.
     */
    public boolean isRepairBarrelStateValid(BlockPos worldPosition) {
        if (worldPosition == null || !isRepairBarrelCell(worldPosition)
                || !ownsMaterializedSnapshotCell(worldPosition)) return false;
        var repairState = level().getBlockState(worldPosition);
        var repairLocal = new BlockPos(1, 4, 6);
        return repairState.is(Blocks.BARREL)
                && snapshotLifecycle.expectedStateMatches(repairLocal, repairState);
    }

    /** Chest and barrel use separate authoritative state but one fixed container. */
    public InteractionResult openRepairStorage(Player player, BlockPos worldPosition) {
        // Every check fails closed: the ship must be alive, not sinking and server-side, and the
        // player must be in the same level, not a spectator, allowed to interact, and within 8
        // blocks of the barrel's centre.
        if (player == null || worldPosition == null || !isAlive() || isSinking()
                || player.level() != level() || player.isSpectator()
                || !isRepairBarrelCell(worldPosition)
                || !ownsMaterializedSnapshotCell(worldPosition)
                || !(level() instanceof ServerLevel serverLevel)
                || !player.mayInteract(serverLevel, worldPosition)
                || player.distanceToSqr(Vec3.atCenterOf(worldPosition))
                        > MAX_CHEST_ACCESS_DISTANCE_SQUARED) return InteractionResult.FAIL;
        if (!isRepairBarrelStateValid(worldPosition)) return InteractionResult.FAIL;
        prepareCargoAccess(player);
        if (!level().isClientSide()) {
            player.openMenu(this);
            gameEvent(GameEvent.CONTAINER_OPEN, player);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Clients return PASS and leave the decision to the server, which validates the request before
     * opening the shared cargo menu.
     */
    public InteractionResult openChest(Player player, SloopChestBindings.AccessRequest request) {
        if (level().isClientSide()) return InteractionResult.PASS;
        if (!isChestAccessValid(player, request)) return InteractionResult.FAIL;
        prepareCargoAccess(player);
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        player.openMenu(this);
        gameEvent(GameEvent.CONTAINER_OPEN, player);
        return InteractionResult.SUCCESS;
    }

    /**
     * Checks that the request is granted for this ship and that its anchor is an
     * owned, expected chest within the player's reach.
     */
    public boolean isChestAccessValid(Player player, SloopChestBindings.AccessRequest request) {
        if (player == null || request == null || !isAlive() || isSinking()
                || player.isSpectator() || player.level() != level()
                || !(level() instanceof ServerLevel serverLevel) || !snapshotLifecycle.isMaterialized()
                || storageAdapter.grant(this, getUUID(), request).isEmpty()) return false;
        // The anchor gives a local cell from its local X, physical block Y and local Z, which the
        // lifecycle turns into a world position.
        SloopChestBindings.Anchor anchor = request.anchor();
        BlockPos local = new BlockPos(anchor.localX(), anchor.physicalBlockY(), anchor.localZ());
        BlockPos world = snapshotLifecycle.toWorld(local);
        BlockState state = serverLevel.getBlockState(world);
        return snapshotLifecycle.ownsWorldCell(world)
                && state.is(Blocks.CHEST)
                && snapshotLifecycle.expectedStateMatches(local, state)
                && player.mayInteract(serverLevel, world)
                && player.distanceToSqr(Vec3.atCenterOf(world))
                        <= MAX_CHEST_ACCESS_DISTANCE_SQUARED;
    }

    public Vec3 localAnchorCenter(SloopChestBindings.Anchor anchor) {
        return Vec3.atCenterOf(chestAnchorBlock(anchor));
    }

    /**
     * Gives the world block of a chest anchor. While materialized the lifecycle maps it; otherwise
     * the local offset is rotated by the hull's rounded quarter turns. For example, local (2, y,
     * -1) with one quarter turn becomes (1, y, 2) from the entity's block.
     */
    public BlockPos chestAnchorBlock(SloopChestBindings.Anchor anchor) {
        BlockPos local = new BlockPos(anchor.localX(), anchor.physicalBlockY(), anchor.localZ());
        if (snapshotLifecycle.isMaterialized()) return snapshotLifecycle.toWorld(local);
        // Not materialized: rotate the local offset by the hull's quarter turns
        // around the entity's own block.
        int quarterTurns = Math.floorMod(Math.round(getYRot() / 90.0F), 4);
        int localX = anchor.localX();
        int localZ = anchor.localZ();
        int rotatedX = switch (quarterTurns) {
            case 1 -> -localZ;
            case 2 -> -localX;
            case 3 -> localZ;
            default -> localX;
        };
        int rotatedZ = switch (quarterTurns) {
            case 1 -> localX;
            case 2 -> -localZ;
            case 3 -> -localX;
            default -> localZ;
        };
        BlockPos origin = BlockPos.containing(getX(), getY(), getZ());
        return origin.offset(rotatedX, anchor.physicalBlockY(), rotatedZ);
    }

    /**
     * Returns the first anchor whose block equals the given position, or null.
     */
    public SloopChestBindings.@Nullable Anchor chestAnchorAt(BlockPos worldPosition) {
        for (SloopChestBindings.Anchor anchor : SloopChestBindings.ANCHORS) {
            if (chestAnchorBlock(anchor).equals(worldPosition)) return anchor;
        }
        return null;
    }

    /**
     * Stations can be found by block only while anchored; underway this always gives null.
     */
    public SloopStationAuthority.@Nullable Station stationAt(BlockPos worldPosition) {
        if (!isAnchored()) return null;
        for (SloopStationAuthority.Station station : SloopStationAuthority.Station.values()) {
            if (stationInteractionBlock(station).equals(worldPosition)) return station;
        }
        return null;
    }

    /**
     * Same quarter-turn rotation as chestAnchorBlock, measured from the entity's block position;
     * two turns, for example, negate both the X and Z offsets.
     */
    public BlockPos stationInteractionBlock(SloopStationAuthority.Station station) {
        BlockPos local = station.interactionBlock();
        if (snapshotLifecycle.isMaterialized()) return snapshotLifecycle.toWorld(local);
        int turns = Math.floorMod(
                Math.round(getYRot() / 90.0F), 4);
        int offsetX = switch (turns) {
            case 1 -> -local.getZ();
            case 2 -> -local.getX();
            case 3 -> local.getZ();
            default -> local.getX();
        };
        int offsetZ = switch (turns) {
            case 1 -> local.getX();
            case 2 -> -local.getZ();
            case 3 -> -local.getX();
            default -> local.getZ();
        };
        return blockPosition().offset(offsetX, local.getY(), offsetZ);
    }

    /**
     * A null or different level gives a report that is neither materialized nor valid, with zero
     * counts at the origin.
     */
    ShipIntegrityReport inspectMaterializedIntegrity(ServerLevel serverLevel) {
        if (serverLevel == null || level() != serverLevel) {
            return new ShipIntegrityReport(false, false, 0, 0, BlockPos.ZERO);
        }
        return snapshotLifecycle.inspectMaterializedIntegrity(serverLevel);
    }

    /**
     * Only the helm station, while anchored and within reach, can request the report; the client
     * answers SUCCESS and leaves the inspection to the server.
     */
    public InteractionResult inspectIntegrityAtHelm(
            Player player, SloopStationAuthority.Station station) {
        if (player == null || station != SloopStationAuthority.Station.RAISED_CONTROL
                || !isAlive() || player.level() != level()
                || !isAnchored()
                || player.distanceToSqr(Vec3.atCenterOf(stationInteractionBlock(station)))
                        > MAX_STATION_ACCESS_DISTANCE_SQUARED) return InteractionResult.FAIL;
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (!(level() instanceof ServerLevel serverLevel)) return InteractionResult.FAIL;
        ShipIntegrityReport report = inspectMaterializedIntegrity(serverLevel);
        player.sendSystemMessage(integrityMessage(report));
        return InteractionResult.SUCCESS;
    }

    /**
     * The mismatch count is reported only when identity is valid and the hull is materialized;
     * otherwise the player gets an unavailable message.
     */
    private static Component integrityMessage(ShipIntegrityReport report) {
        return report.identityValid() && report.materialized()
                ? Component.translatable("message.rove.integrity.complete",
                        report.mismatchedCells())
                : Component.translatable("message.rove.integrity.unavailable");
    }

    /**
     * Seats a player at a station, which is possible only while anchored. The authority claim is
     * made first, then the assignment, facing and ride; if riding fails, both records are rolled
     * back and the synced ids refreshed.
     */
    public InteractionResult tryOccupyStation(Player player, SloopStationAuthority.Station station) {
        if (player == null || station == null || !isAlive() || isSinking() || player.level() != level()
                || !snapshotLifecycle.isMaterialized()
                || player.distanceToSqr(Vec3.atCenterOf(stationInteractionBlock(station))) > MAX_STATION_ACCESS_DISTANCE_SQUARED) {
            return InteractionResult.FAIL;
        }
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        SloopStationAuthority.Station existing = stationAssignments.get(player.getUUID());
        // Choosing one's own current station again is accepted without changes.
        if (existing == station && player.getVehicle() == this) return InteractionResult.SUCCESS;
        // A player who already holds another station here, or rides a different vehicle, is
        // refused.
        if (existing != null || (player.isPassenger() && player.getVehicle() != this)) {
            return InteractionResult.FAIL;
        }
        // The authority refuses a station that someone else already holds.
        if (!stationAuthority.occupy(station, player.getUUID())) return InteractionResult.FAIL;
        stationAssignments.put(player.getUUID(), station);
        faceStationForward(player, station);
        if (!player.startRiding(this, true, false)) {
            stationAssignments.remove(player.getUUID());
            stationAuthority.release(station, player.getUUID());
            updateStationSync();
            return InteractionResult.FAIL;
        }
        updateStationSync();
        return InteractionResult.SUCCESS;
    }

    public Optional<UUID> stationOccupant(SloopStationAuthority.Station station) {
        return stationAuthority.occupant(station);
    }

    /**
     * Reads the synced occupant entity id for a station, where -1 means empty.
     */
    public int synchronizedStationEntityId(SloopStationAuthority.Station station) {
        return entityData.get(STATION_ENTITY_IDS.get(station.ordinal()));
    }

    /** Runtime-registry view of the otherwise enum-backed station sync data. */
    @Override
    public int synchronizedStationOccupantEntityId(String stationId) {
        // A station id the authority does not know gives -1, the same value as an empty station.
        return stationAuthority.runtimeStation(stationId)
                .map(this::synchronizedStationEntityId)
                .orElse(-1);
    }

    String stationId(Entity passenger) {
        return stationForPassenger(passenger).id();
    }

    /**
     * Dismounts any rider without a station assignment and drops assignments whose player is no
     * longer aboard, then resyncs the ids. The early return skips all of this when nothing is
     * aboard, assigned or synced.
     */
    private void reconcileStationAssignments() {
        if (getPassengers().isEmpty() && stationAssignments.isEmpty()
                && !hasSynchronizedStationOccupant()) return;
        Set<UUID> present = new LinkedHashSet<>();
        // Copies are iterated because stopRiding and the removal hooks change the live passenger
        // list and assignment map.
        for (Entity passenger : List.copyOf(getPassengers())) {
            if (!(passenger instanceof Player) || !stationAssignments.containsKey(passenger.getUUID())) {
                passenger.stopRiding();
            } else {
                present.add(passenger.getUUID());
            }
        }
        for (var entry : List.copyOf(stationAssignments.entrySet())) {
            if (!present.contains(entry.getKey())) {
                stationAuthority.release(entry.getValue(), entry.getKey());
                stationAssignments.remove(entry.getKey());
            }
        }
        updateStationSync();
    }

    private boolean hasSynchronizedStationOccupant() {
        for (EntityDataAccessor<Integer> station : STATION_ENTITY_IDS) {
            if (entityData.get(station) != -1) return true;
        }
        return false;
    }

    /**
     * For each station, publishes the entity id of the riding passenger whose UUID matches the
     * authority's occupant; an occupant who is not currently riding publishes -1.
     */
    private void updateStationSync() {
        if (level().isClientSide()) return;
        for (SloopStationAuthority.Station station : SloopStationAuthority.Station.values()) {
            int entityId = -1;
            UUID occupant = stationAuthority.occupant(station).orElse(null);
            for (Entity passenger : getPassengers()) {
                if (passenger.getUUID().equals(occupant)) {
                    entityId = passenger.getId();
                    break;
                }
            }
            entityData.set(STATION_ENTITY_IDS.get(station.ordinal()), entityId);
        }
    }

    /**
     * Uses the server assignment first, then the synced ids, then the passenger's position in the
     * list. For example, index 3 clamps to the last station, and -1 for a non-passenger clamps to
     * the first.
     */
    private SloopStationAuthority.Station stationForPassenger(Entity passenger) {
        if (!level().isClientSide()) {
            SloopStationAuthority.Station assigned = stationAssignments.get(passenger.getUUID());
            if (assigned != null) return assigned;
        }
        for (SloopStationAuthority.Station station : SloopStationAuthority.Station.values()) {
            if (synchronizedStationEntityId(station) == passenger.getId()) return station;
        }
        int fallback = Math.clamp(
                getPassengers().indexOf(passenger), 0, SloopStationAuthority.Station.values().length - 1);
        return SloopStationAuthority.Station.values()[fallback];
    }

    public SloopBuildSnapshot buildSnapshot() {
        return buildSnapshot;
    }

    /**
     * The synced anchored flag is raised only on success, so a failed materialize leaves clients
     * seeing the ship underway.
     */
    public SloopSnapshotLifecycle.Result materializeSnapshot(
            ServerLevel level, BlockPos origin, int quarterTurns) {
        var result = snapshotLifecycle.materialize(level, origin, quarterTurns);
        if (result.succeeded()) entityData.set(ANCHORED, true);
        return result;
    }

    SloopSnapshotLifecycle.Result materializeSnapshotForTest(
            ServerLevel level, BlockPos origin, int quarterTurns, int failAfterPlacements) {
        var result = snapshotLifecycle.materialize(
                level, origin, quarterTurns, failAfterPlacements);
        if (result.succeeded()) entityData.set(ANCHORED, true);
        return result;
    }

    /**
     * The synced anchored flag is cleared only when departure succeeds.
     */
    public SloopSnapshotLifecycle.Result departSnapshot(ServerLevel level) {
        var result = snapshotLifecycle.depart(level);
        if (result.succeeded()) entityData.set(ANCHORED, false);
        return result;
    }

    SloopSnapshotLifecycle.Result departSnapshotForTest(
            ServerLevel level, int failAfterRemovals) {
        var result = snapshotLifecycle.depart(level, failAfterRemovals);
        if (result.succeeded()) entityData.set(ANCHORED, false);
        return result;
    }

    public boolean ownsMaterializedSnapshotCell(BlockPos worldPosition) {
        return snapshotLifecycle.ownsWorldCell(worldPosition);
    }

    BlockPos lastDepartureReconciliationPosition() {
        return snapshotLifecycle.lastDepartureReconciliationPosition();
    }

    int lastDepartureReconciliationCount() {
        return snapshotLifecycle.lastDepartureReconciliationCount();
    }

    @Override
    public UUID roveHullId() {
        return getUUID();
    }

    @Override
    public boolean ownsMaterializedHullCell(BlockPos worldPosition) {
        return ownsMaterializedSnapshotCell(worldPosition);
    }

    /**
     * True only while materialized and only for the world position of local cell (1, 4, 6).
     */
    public boolean isRepairBarrelCell(BlockPos worldPosition) {
        return snapshotLifecycle.isMaterialized()
                && snapshotLifecycle.toWorld(new BlockPos(1, 4, 6)).equals(worldPosition);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false; // Consequential hull damage enters through applyHullDamage.
    }

    /**
     * Ignores non-finite or non-positive amounts and sinking or removed ships. For example, 30
     * health minus 12 gives 18, and a hit larger than the remaining health stops at 0, which
     * starts sinking.
     */
    @Override
    public void applyHullDamage(float amount) {
        if (!(level() instanceof ServerLevel) || isRemoved() || isSinking()
                || !Float.isFinite(amount) || amount <= 0.0f) return;
        float next = Math.max(0.0f, hullHealth() - amount);
        // The helm is warned once when this hit crosses the warning threshold; the message carries
        // the rounded maximum health.
        if (!lowHullWarningSent && HullDamagePolicy.reachesWarning(hullHealth(), next)
                && getControllingPassenger() instanceof ServerPlayer helm) {
            helm.sendSystemMessage(Component.translatable(
                    "message.rove.hull.critical", Math.round(maximumHullHealth())));
            lowHullWarningSent = true;
        }
        entityData.set(HULL_HEALTH, next);
        if (next <= 0.0f) beginSinking((ServerLevel) level(), ShipLossCause.EXPLOSION);
    }

    @Override
    public void setHullForDebug(float health) {
        if (!(level() instanceof ServerLevel level) || isRemoved() || isSinking()) return;
        // The debug value is clamped into 0..maximum, and reaching 0 starts sinking with the DEBUG
        // cause.
        float clamped = Mth.clamp(health, 0.0f, MAX_HULL_HEALTH);
        entityData.set(HULL_HEALTH, clamped);
        if (clamped <= 0.0f) beginSinking(level, ShipLossCause.DEBUG);
    }

    /**
     * Drops the hull to zero and starts sinking as a scuttle; the previous
     * health is restored if sinking could not begin.
     */
    @Override
    public void initiateScuttle() {
        if (!(level() instanceof ServerLevel level) || isRemoved() || isSinking()) return;
        float originalHealth = hullHealth();
        entityData.set(HULL_HEALTH, 0.0F);
        beginSinking(level, ShipLossCause.SCUTTLE);
        // If beginSinking refused, for example because an anchored hull could not depart, the
        // health from before the scuttle is put back.
        if (!isSinking()) entityData.set(HULL_HEALTH, originalHealth);
    }

    @Override
    public float hullHealth() {
        return entityData.get(HULL_HEALTH);
    }

    @Override
    public float maximumHullHealth() {
        return MAX_HULL_HEALTH;
    }

    /**
     * Raises health by the amount, capped at the maximum, and reports whether anything changed.
     * For example, with a maximum of 100, 95 plus 10 gives 100, and a full hull returns false.
     */
    @Override
    public boolean repairHull(float amount) {
        if (!(level() instanceof ServerLevel) || isRemoved() || isSinking()
                || !Float.isFinite(amount) || amount <= 0.0F) return false;
        float repaired = Math.min(MAX_HULL_HEALTH, hullHealth() + amount);
        if (repaired <= hullHealth()) return false;
        entityData.set(HULL_HEALTH, repaired);
        // Repairing above the warning threshold lets the critical warning be sent again on a later
        // hit.
        if (repaired > HullDamagePolicy.LOW_HULL_WARNING) lowHullWarningSent = false;
        return true;
    }

    public boolean isSinking() {
        return entityData.get(SINKING);
    }

    /**
     * Only the helm, with accepted control and a ship not yet sinking, may scuttle.
     */
    @Override
    public boolean acceptsScuttleFrom(ServerPlayer player) {
        return acceptsControlFrom(player)
                && stationAssignments.get(player.getUUID())
                        == SloopStationAuthority.Station.RAISED_CONTROL && !isSinking();
    }

    /**
     * Counts repeated scuttle requests from the helm. Waiting and advancing steps send a progress
     * message with the count, the required total, the keybind and the number still needed; the
     * final step starts the scuttle.
     */
    @Override
    public ScuttleConfirmation.Result acceptScuttle(ServerPlayer player, long serverGameTime) {
        if (!acceptsScuttleFrom(player)) {
            return new ScuttleConfirmation.Result(ScuttleConfirmation.Outcome.REJECTED, 0, 0L);
        }
        ScuttleConfirmation.Result result =
                scuttleConfirmation.request(player.getUUID(), serverGameTime);
        if (result.outcome() == ScuttleConfirmation.Outcome.WAITING
                || result.outcome() == ScuttleConfirmation.Outcome.ADVANCED) {
            player.sendSystemMessage(Component.translatable(
                    result.outcome() == ScuttleConfirmation.Outcome.WAITING
                            ? "message.rove.scuttle.waiting"
                            : "message.rove.scuttle.confirmation",
                    result.confirmations(), ScuttleConfirmation.REQUIRED_CONFIRMATIONS,
                    Component.keybind("key.rove.scuttle"),
                    ScuttleConfirmation.REQUIRED_CONFIRMATIONS - result.confirmations()));
        }
        if (result.outcome() == ScuttleConfirmation.Outcome.EXECUTE) {
            initiateScuttle();
            // When the scuttle could not start sinking, the confirmation count is cleared and the
            // caller sees REJECTED rather than EXECUTE.
            if (!isSinking()) {
                scuttleConfirmation.reset();
                player.sendSystemMessage(Component.translatable("message.rove.scuttle.refused"));
                return new ScuttleConfirmation.Result(ScuttleConfirmation.Outcome.REJECTED, 0, 0L);
            }
            player.sendSystemMessage(Component.translatable("message.rove.scuttle.started"));
        }
        return result;
    }

    /**
     * Starts sinking once. An anchored hull must depart first, and the waterline is taken from the
     * departure position. Then the cause is recorded, timers and the seabed target are reset,
     * control is stopped and all passengers are ejected.
     */
    private void beginSinking(ServerLevel level, ShipLossCause cause) {
        if (isSinking()) return;
        if (isAnchored()) {
            SloopSnapshotLifecycle.Result departure = departSnapshot(level);
            if (!departure.succeeded()) {
                // An anchored snapshot that cannot depart does not sink; leave
                // the hull standing at one point of health.
                entityData.set(HULL_HEALTH, 1.0F);
                return;
            }
            travelingWaterlineInitialized = true;
            travelingWaterlineY = departure.position().getY();
        }
        lossCause = cause;
        entityData.set(SINKING, true);
        sinkingTicks = 0;
        sinkingTargetInitialized = false;
        scuttleConfirmation.reset();
        // The mailbox is reduced to the idle intent so no held helm input carries into the sinking
        // state.
        controls.retainContinuous(ControlIntent.IDLE);
        ejectPassengers();
        setDeltaMovement(Vec3.ZERO);
    }

    /**
     * A materialized hull goes straight to wreck release. Otherwise it finds a seabed target once,
     * descends toward it without passing it, and places the wreck once it is at the target and at
     * least 40 ticks have passed; a failed placement is retried next tick.
     */
    private void tickSinking(ServerLevel level) {
        if (snapshotLifecycle.isMaterialized()) {
            // A materialized hull does not descend; release it straight into
            // the terminal wreck.
            setDeltaMovement(Vec3.ZERO);
            releaseTerminalWreck(level);
            return;
        }
        // Saturates at Integer.MAX_VALUE instead of wrapping negative on long waits.
        sinkingTicks = Math.min(Integer.MAX_VALUE - 1, sinkingTicks) + 1;
        int turns = Math.floorMod(Math.round(getYRot() / 90.0F), 4);
        if (!sinkingTargetInitialized) {
            // The search uses the hull's current block, quarter turns and local cells; with no
            // result the hull holds still and searches again next tick.
            OptionalInt target = ShipSeabedPlacement.findAnchorY(
                    level, blockPosition(), turns, buildSnapshot.cells().keySet());
            if (target.isEmpty()) {
                // No seabed placement found: hold the hull still and retry
                // on the next tick.
                setDeltaMovement(Vec3.ZERO);
                return;
            }
            sinkingTargetY = target.getAsInt();
            sinkingTargetInitialized = true;
        }
        // Descends by a fixed step but never below the target; for example, at Y 64 with a target
        // of 58 and a step of 0.25, it arrives after 24 ticks but still waits until tick 40.
        double nextY = Math.max(sinkingTargetY, getY() - ShipSeabedPlacement.DESCENT_PER_TICK);
        setPos(getX(), nextY, getZ());
        setDeltaMovement(Vec3.ZERO);
        if (nextY <= sinkingTargetY && sinkingTicks >= SINKING_DURATION_TICKS) {
            BlockPos anchor = new BlockPos(getBlockX(), sinkingTargetY, getBlockZ());
            SloopSnapshotLifecycle.Result result =
                    snapshotLifecycle.materializeWreck(level, anchor, turns);
            if (result.succeeded()) releaseTerminalWreck(level);
        }
    }

    /**
     * Collects everything owed to the wreck: fitted-block refunds, furnace upgrade appliers,
     * scuttle refunds unless cargo was already transferred, and workstation contents. A null list
     * from the lifecycle aborts with false before anything moves.
     */
    private boolean releaseTerminalWreck(ServerLevel level) {
        List<BlockPos> storage = snapshotLifecycle.wreckStoragePositions(level);
        List<ItemStack> refund = new ArrayList<>();
        List<ItemStack> fittedBlocks = snapshotLifecycle.fittedBlockRefunds();
        if (fittedBlocks == null) return false;
        refund.addAll(fittedBlocks);
        refund.addAll(buildSnapshot.optionalFurnaceUpgradeAppliers());
        if (lossCause == ShipLossCause.SCUTTLE && !cargoDropped) {
            refund.addAll(ShipScuttleRefunds.forShip(ReplacementShipClass.SLOOP));
        }
        List<ItemStack> workstationContents = snapshotLifecycle.workstationContents(level);
        if (workstationContents == null) return false;
        refund.addAll(workstationContents);
        // Tries to fit cargo and refunds into the wreck's storage; if that fails and there is
        // something to place, it retries using the overflow position.
        ShipWreckCargoTransfer.Transfer prepared = ShipWreckCargoTransfer.prepare(level, storage, this, refund);
        ShipWreckCargoTransfer.Transfer transfer = prepared == null && !refund.isEmpty()
                ? ShipWreckCargoTransfer.prepareWithOverflow(
                        level, storage, this, refund, snapshotLifecycle.wreckOverflowPosition(level))
                : prepared;
        if (transfer == null) return false;
        // The commit callback removes the entity through the superclass, bypassing this class's
        // remove override, and marks the cargo as transferred.
        return snapshotLifecycle.releaseTerminalSelective(
                level, ShipWreckCleanup::removeFromWreck, () -> {
                    transfer.commit(() -> super.remove(RemovalReason.KILLED));
                    cargoDropped = true;
                });
    }

    @Override
    public boolean ownsMaterializedCell(BlockPos worldPosition) {
        return ownsMaterializedSnapshotCell(worldPosition);
    }

    /**
     * True only for owned cells that belong to the hull's own layout, not to blocks the player
     * added.
     */
    @Override
    public boolean ownsMaterializedCanonicalCell(BlockPos worldPosition) {
        if (!ownsMaterializedSnapshotCell(worldPosition)) return false;
        for (BlockPos local : buildSnapshot.cells().keySet()) {
            if (!buildSnapshot.playerAdditions().containsKey(local)
                    && snapshotWorldPosition(local).equals(worldPosition)) return true;
        }
        return false;
    }

    public boolean snapshotBuildVolumeContains(BlockPos worldPosition) {
        return snapshotLifecycle.isInsideWorldBuildVolume(worldPosition);
    }

    public BlockPos snapshotWorldPosition(BlockPos localPosition) {
        return snapshotLifecycle.toWorld(localPosition);
    }

    /**
     * Placement, removal and furnace upgrade captures all share one rule: an ACCEPTED result bumps
     * the snapshot revision and resends the snapshot to players tracking the ship's chunk.
     */
    public SloopBuildSnapshot.EditResult captureSnapshotPlacement(
            BlockPos worldPosition, BlockState placedWorldState,
            BlockState replacedWorldState, BlockPos placedAgainst) {
        var result = snapshotLifecycle.capturePlacement(
                worldPosition, placedWorldState, replacedWorldState, placedAgainst);
        snapshotChangedIfAccepted(result);
        return result;
    }

    public SloopBuildSnapshot.EditResult captureSnapshotRemoval(BlockPos worldPosition) {
        var result = snapshotLifecycle.captureRemoval(
                worldPosition, level().getBlockState(worldPosition));
        snapshotChangedIfAccepted(result);
        return result;
    }

    /** Callers pass the exact world state from their single break operation. */
    public SloopBuildSnapshot.EditResult captureSnapshotRemoval(
            BlockPos worldPosition, BlockState actualWorldState) {
        var result = snapshotLifecycle.captureRemoval(worldPosition, actualWorldState);
        snapshotChangedIfAccepted(result);
        return result;
    }

    /** Records an optional furnace upgrade made with the given applier. */
    public SloopBuildSnapshot.EditResult captureOptionalFurnaceUpgrade(
            BlockPos worldPosition,
            BlockState previousWorldState,
            BlockState replacementWorldState,
            ItemStack applier) {
        var result = snapshotLifecycle.captureOptionalFurnaceUpgrade(
                worldPosition, previousWorldState, replacementWorldState, applier);
        snapshotChangedIfAccepted(result);
        return result;
    }

    public long buildSnapshotRevision() {
        return buildSnapshotRevision;
    }

    int carriedOptionalFurnaceCountForTest() {
        return snapshotLifecycle.carriedOptionalFurnaceCountForTest();
    }

    int virtualOptionalFurnaceCountForTest() {
        return snapshotLifecycle.virtualOptionalFurnaceCountForTest();
    }

    long virtualOptionalFurnaceTicksForTest() {
        return snapshotLifecycle.virtualOptionalFurnaceTicksForTest();
    }

    /**
     * The server builds a fresh unmodifiable map from the snapshot cells on every call; the client
     * returns its last received copy.
     */
    public Map<BlockPos, BlockState> renderSnapshotCells() {
        if (!level().isClientSide()) {
            var states = new LinkedHashMap<BlockPos, BlockState>();
            buildSnapshot.cells().forEach((position, cell) -> states.put(position, cell.state()));
            return Map.copyOf(states);
        }
        return clientRenderSnapshot;
    }

    /**
     * The server is always ready; the client becomes ready once the first payload has been
     * applied.
     */
    public boolean clientRenderSnapshotReady() {
        return !level().isClientSide() || clientSnapshotRevision >= 0L;
    }

    /**
     * Older revisions are ignored while an equal revision is applied again; positions are copied
     * as immutable keys before the map is frozen.
     */
    public void applyClientRenderSnapshot(long revision, List<SloopSnapshotPayload.Cell> cells) {
        if (!level().isClientSide() || revision < clientSnapshotRevision) return;
        var replacement = new LinkedHashMap<BlockPos, BlockState>();
        for (SloopSnapshotPayload.Cell cell : cells) {
            replacement.put(cell.localPosition().immutable(), cell.state());
        }
        clientRenderSnapshot = Map.copyOf(replacement);
        clientSnapshotRevision = revision;
    }

    public void sendSnapshotTo(ServerPlayer player) {
        sendSnapshotTo(player, SloopSnapshotPayload.from(this));
    }

    /**
     * Payloads are sent only to players whose connection has the snapshot channel registered;
     * others receive nothing.
     */
    private void sendSnapshotTo(ServerPlayer player, SloopSnapshotPayload payload) {
        if (level().isClientSide() || player == null
                || !NetworkRegistry.hasChannel(player.connection, SloopSnapshotPayload.TYPE.id()))
            return;
        PacketDistributor.sendToPlayer(player, payload);
    }

    /** Treats an overlay upgrade as an accepted edit: bumps the revision and re-broadcasts. */
    void snapshotOverlayUpgraded() {
        snapshotChangedIfAccepted(SloopBuildSnapshot.EditResult.ACCEPTED);
    }

    /**
     * The payload is encoded once and sent to each player tracking the chunk; the chunk
     * coordinates come from shifting by 4, so block X -17 falls in chunk -2.
     */
    private void snapshotChangedIfAccepted(SloopBuildSnapshot.EditResult result) {
        if (result != SloopBuildSnapshot.EditResult.ACCEPTED || level().isClientSide()) return;
        buildSnapshotRevision += 1L;
        if (!(level() instanceof ServerLevel serverLevel)) return;
        // Encode once and share the payload with every player tracking the chunk.
        SloopSnapshotPayload payload = SloopSnapshotPayload.from(this);
        for (ServerPlayer player : serverLevel.getChunkSource().chunkMap.getPlayers(
                new ChunkPos(blockPosition().getX() >> 4, blockPosition().getZ() >> 4), false)) {
            sendSnapshotTo(player, payload);
        }
    }

    int materializedSnapshotCellCount() {
        return snapshotLifecycle.ownedWorldCellCount();
    }

    /**
     * Takes one item from the first cannonball stack in cargo and returns true only if exactly one
     * cannonball came out.
     */
    public synchronized boolean tryConsumeCannonball() {
        if (level().isClientSide() || !isAlive()) return false;
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (!stack.is(RoveRegistries.CANNONBALL_ITEM.get()) || stack.isEmpty()) continue;
            ItemStack consumed = removeItem(slot, 1);
            return consumed.getCount() == 1
                    && consumed.is(RoveRegistries.CANNONBALL_ITEM.get());
        }
        return false;
    }

    /**
     * A destroying removal on the server runs through the lifecycle's terminal release with
     * finishRemoval as its callback. Elsewhere, a destroying removal first needs a successful
     * departure, and a non-destroying removal finishes at once.
     */
    @Override
    public void remove(RemovalReason reason) {
        if (reason.shouldDestroy() && level() instanceof ServerLevel serverLevel) {
            snapshotLifecycle.releaseTerminal(serverLevel, () -> finishRemoval(reason));
            return;
        }
        if (reason.shouldDestroy() && !prepareTerminalRemoval()) return;
        finishRemoval(reason);
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }

    /**
     * Cargo is dropped at most once, only on destroying removal and only when the entity drops
     * game rule is on.
     */
    private void finishRemoval(RemovalReason reason) {
        pendingCannonDismounts.clear();
        if (!cargoDropped && reason.shouldDestroy()
                && level() instanceof ServerLevel serverLevel
                && serverLevel.getGameRules().get(GameRules.ENTITY_DROPS)) {
            cargoDropped = true;
            Containers.dropContents(serverLevel, this, this);
        }
        super.remove(reason);
    }

    /**
     * The vehicle is destroyed only after a materialized hull has departed; if departure fails,
     * nothing happens.
     */
    @Override
    public void destroy(ServerLevel level, Item dropItem) {
        if (prepareTerminalRemoval()) super.destroy(level, dropItem);
    }

    /**
     * True when not on the server or not materialized; otherwise the result of departing the
     * snapshot.
     */
    private boolean prepareTerminalRemoval() {
        return !(level() instanceof ServerLevel serverLevel
                && snapshotLifecycle.isMaterialized())
                || departSnapshot(serverLevel).succeeded();
    }

    /**
     * The schema number and layout string are written first because load checks both before
     * reading anything else.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("RoveSloopSchema", PERSISTENCE_SCHEMA);
        output.putString("RoveSloopLayout", "sloop-r10");
        buildSnapshot.save(output.child("RoveSloopBuildSnapshot"));
        snapshotLifecycle.save(output.child("RoveSloopSnapshotLifecycle"));
        // Each station record stores the player UUID as text and the station id.
        var stations = output.childrenList("RoveSloopStations");
        for (var entry : stationAssignments.entrySet()) {
            ValueOutput child = stations.addChild();
            child.putString("Player", entry.getKey().toString());
            child.putString("Station", entry.getValue().id());
        }
        SailSetting sail = sailSetting();
        output.putInt("RoveSloopSailStage", sail.reefStage());
        output.putBoolean("RoveSloopSailDeployed", sail.deployed());
        output.putBoolean("RoveSloopWaterlineInitialized", travelingWaterlineInitialized);
        output.putDouble("RoveSloopWaterlineY", travelingWaterlineY);
        output.putLong("RoveSloopSnapshotRevision", buildSnapshotRevision);
        output.putFloat("RoveSloopHullHealth", hullHealth());
        output.putBoolean("RoveSloopSinking", isSinking());
        output.putInt("RoveSloopSinkingTicks", sinkingTicks);
        output.putBoolean("RoveSloopSinkingTargetInitialized", sinkingTargetInitialized);
        output.putInt("RoveSloopSinkingTargetY", sinkingTargetY);
        output.putBoolean("RoveSloopCargoTransferred", cargoDropped);
        output.putString("RoveSloopLossCause", lossCause.name());
        RuntimeWeaponPersistence.save(
                output.child("RoveSloopWeaponControl"), weaponControl, weaponFireControl);
        addChestVehicleSaveData(output);
    }

    public void reconcileBedRespawn(ServerPlayer player) {
        snapshotLifecycle.reconcileBedRespawn(player);
    }

    public void captureBedRespawn(ServerPlayer player) {
        snapshotLifecycle.captureBedRespawn(player);
    }

    /**
     * Restores the ship only when schema and layout match; otherwise it logs and resets. Every
     * value is bounded on the way in: stations are capped at the station count, non-finite numbers
     * fall back, health is clamped, an unknown loss cause becomes EXPLOSION, and an invalid
     * sinking target is dropped.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        int schema = input.getIntOr("RoveSloopSchema", 0);
        String layout = input.getStringOr("RoveSloopLayout", "");
        if (schema < 1 || schema > PERSISTENCE_SCHEMA
                || !"sloop-r10".equals(layout)) {
            RoveMod.LOGGER.warn("Rejecting stale or foreign Sloop persistence schema {} layout {}",
                    schema, layout);
            resetPersistedState();
            return;
        }
        buildSnapshot = input.child("RoveSloopBuildSnapshot")
                .map(SloopBuildSnapshot::load)
                .orElseGet(SloopBuildSnapshot::baseline);
        // Negative stored revisions are raised to 0.
        buildSnapshotRevision = Math.max(0L, input.getLongOr("RoveSloopSnapshotRevision", 0L));
        input.child("RoveSloopSnapshotLifecycle").ifPresent(snapshotLifecycle::load);
        // Station state is cleared before reading, so the authority's occupy call rejects any
        // duplicate station in the saved list.
        stationAuthority.clear();
        stationAssignments.clear();
        pendingCannonDismounts.clear();
        int persistedStations = 0;
        for (ValueInput child : input.childrenListOrEmpty("RoveSloopStations")) {
            if (persistedStations++ >= SloopStationAuthority.Station.values().length) break;
            try {
                // A malformed UUID throws IllegalArgumentException and that record is skipped.
                UUID playerId = UUID.fromString(child.getStringOr("Player", ""));
                SloopStationAuthority.Station.byId(child.getStringOr("Station", ""))
                        .filter(station -> stationAuthority.occupy(station, playerId))
                        .ifPresent(station -> stationAssignments.put(playerId, station));
            } catch (IllegalArgumentException ignored) {
            }
        }
        setSailSetting(SailSetting.restored(
                input.getIntOr("RoveSloopSailStage", 0), input.getBooleanOr("RoveSloopSailDeployed", false)));
        // A materialized hull always loads anchored with sails lowered and the waterline at its
        // origin, overriding the saved sail.
        if (snapshotLifecycle.isMaterialized()) {
            entityData.set(ANCHORED, true);
            setSailSetting(SailSetting.LOWERED);
            travelingWaterlineInitialized = true;
            travelingWaterlineY = snapshotLifecycle.origin().getY();
        } else {
            entityData.set(ANCHORED, false);
            travelingWaterlineInitialized = input.getBooleanOr("RoveSloopWaterlineInitialized", false);
            double restoredWaterlineY = input.getDoubleOr("RoveSloopWaterlineY", getY());
            travelingWaterlineY = Double.isFinite(restoredWaterlineY) ? restoredWaterlineY : getY();
        }
        entityData.set(OBSERVED_SPEED, 0.0F);
        float restoredHullHealth = input.getFloatOr("RoveSloopHullHealth", MAX_HULL_HEALTH);
        entityData.set(HULL_HEALTH, Mth.clamp(
                Float.isFinite(restoredHullHealth) ? restoredHullHealth : MAX_HULL_HEALTH,
                0.0F, MAX_HULL_HEALTH));
        try {
            lossCause = ShipLossCause.valueOf(input.getStringOr("RoveSloopLossCause", "EXPLOSION"));
        } catch (IllegalArgumentException ignored) {
            lossCause = ShipLossCause.EXPLOSION;
        }
        sinkingTicks = Math.max(0, input.getIntOr("RoveSloopSinkingTicks", 0));
        sinkingTargetY = input.getIntOr("RoveSloopSinkingTargetY", getBlockY());
        // A stored target is kept only if it lies between the level's minimum Y and the current Y,
        // so a reload never sends the hull upward.
        sinkingTargetInitialized = input.getBooleanOr("RoveSloopSinkingTargetInitialized", false)
                && sinkingTargetY >= level().getMinY() && sinkingTargetY <= getY();
        // An underway hull at zero health resumes sinking even when the saved sinking flag is
        // missing.
        boolean restoredSinking = input.getBooleanOr("RoveSloopSinking", false)
                || (!snapshotLifecycle.isMaterialized() && hullHealth() <= 0.0F);
        entityData.set(SINKING, restoredSinking);
        if (!restoredSinking && snapshotLifecycle.isMaterialized() && hullHealth() <= 0.0F) {
            // An anchored hull at zero health is not sinking; give it one point back.
            entityData.set(HULL_HEALTH, 1.0F);
        }
        // Weapon state starts from defaults and is loaded only from schema 4 onward; a failed load
        // resets it again.
        resetWeaponState();
        if (schema >= 4) {
            input.child("RoveSloopWeaponControl").ifPresent(weaponState -> {
                if (!RuntimeWeaponPersistence.load(weaponState, weaponControl, weaponFireControl)) {
                    resetWeaponState();
                }
            });
        }
        syncWeaponControlData();
        readChestVehicleSaveData(input);
        // Read after the chest data so a ship whose cargo was already transferred to a wreck has
        // its container cleared.
        cargoDropped = input.getBooleanOr("RoveSloopCargoTransferred", false);
        if (cargoDropped) clearChestVehicleContent();
    }

    /**
     * Returns to a fresh, unanchored and unoccupied ship with baseline layout, full hull, lowered
     * sails, default weapons and empty cargo without a loot table.
     */
    private void resetPersistedState() {
        buildSnapshot = SloopBuildSnapshot.baseline();
        buildSnapshotRevision = 0L;
        snapshotLifecycle.reset();
        stationAuthority.clear();
        stationAssignments.clear();
        pendingCannonDismounts.clear();
        for (EntityDataAccessor<Integer> stationEntityId : STATION_ENTITY_IDS) entityData.set(stationEntityId, -1);
        setSailSetting(SailSetting.LOWERED);
        entityData.set(ANCHORED, false);
        entityData.set(HULL_HEALTH, MAX_HULL_HEALTH);
        entityData.set(SINKING, false);
        sinkingTicks = 0;
        entityData.set(OBSERVED_SPEED, 0.0F);
        travelingWaterlineInitialized = false;
        travelingWaterlineY = getY();
        resetWeaponState();
        cargoDropped = false;
        setContainerLootTable(null);
        setContainerLootTableSeed(0L);
        clearChestVehicleContent();
    }

    /**
     * Port group active at zero elevation, no cooldowns and no queued shots, then pushed to synced
     * data.
     */
    private void resetWeaponState() {
        weaponControl.restore(new RuntimeWeaponControl.Snapshot("port", 0.0, 0.0));
        weaponFireControl.restoreCooldowns(Map.of());
        pendingFireRequests.clear();
        pendingHelmFireRequest = null;
        lastSalvoResult = new RuntimeWeaponFireControl.SalvoResult(
                weaponControl.activeGroup(), List.of());
        syncWeaponControlData();
    }

    /**
     * Any group id other than starboard is sent as 0. Elevations are rounded to whole
     * millidegrees, so 7.5004 degrees is sent as 7500.
     */
    private void syncWeaponControlData() {
        RuntimeWeaponControl.Snapshot snapshot = weaponControl.snapshot();
        entityData.set(WEAPON_GROUP, "starboard".equals(snapshot.activeGroupId()) ? 1 : 0);
        entityData.set(PORT_ELEVATION_MILLIDEGREES,
                (int) Math.round(snapshot.portElevationDegrees() * 1_000.0));
        entityData.set(STARBOARD_ELEVATION_MILLIDEGREES,
                (int) Math.round(snapshot.starboardElevationDegrees() * 1_000.0));
    }

    private void restoreWeaponControlFromSyncedData() {
        weaponControl.restore(synchronizedWeaponControlSnapshot());
    }

    @Override public int getContainerSize() { return ReplacementShipClass.SLOOP.cargoSlots(); }
    @Override public ItemStack getItem(int slot) { return getChestVehicleItem(slot); }
    @Override public ItemStack removeItem(int slot, int count) { return removeChestVehicleItem(slot, count); }
    @Override public ItemStack removeItemNoUpdate(int slot) { return removeChestVehicleItemNoUpdate(slot); }
    @Override public void setItem(int slot, ItemStack stack) { setChestVehicleItem(slot, stack); }
    /**
     * Cargo changes need no extra bookkeeping here; commit marks the player's inventory
     * separately.
     */
    @Override public void setChanged() { }
    /**
     * The menu stays open within 8 blocks of the entity, or, while materialized, within 8 blocks
     * of any owned chest anchor or of a barrel at the repair cell.
     */
    @Override public boolean stillValid(Player player) {
        if (player == null || !isAlive() || isSinking() || player.level() != level()
                || player.isSpectator()) return false;
        if (player.distanceToSqr(this) <= MAX_CHEST_ACCESS_DISTANCE_SQUARED) return true;
        if (!snapshotLifecycle.isMaterialized()) return false;
        for (SloopChestBindings.Anchor anchor : SloopChestBindings.ANCHORS) {
            BlockPos chest = chestAnchorBlock(anchor);
            if (snapshotLifecycle.ownsWorldCell(chest)
                    && player.distanceToSqr(Vec3.atCenterOf(chest))
                            <= MAX_CHEST_ACCESS_DISTANCE_SQUARED) return true;
        }
        BlockPos repair = snapshotLifecycle.toWorld(new BlockPos(1, 4, 6));
        return isRepairBarrelCell(repair)
                && snapshotLifecycle.ownsWorldCell(repair)
                && level().getBlockState(repair).is(Blocks.BARREL)
                && player.distanceToSqr(Vec3.atCenterOf(repair)) <= MAX_CHEST_ACCESS_DISTANCE_SQUARED;
    }
    @Override public void clearContent() { clearChestVehicleContent(); }
    /**
     * Spectators get no menu while a loot table is still pending; otherwise the loot is unpacked
     * before the paged cargo menu is built.
     */
    @Override public @Nullable AbstractContainerMenu createMenu(int containerId,
                                                                Inventory inventory, Player player) {
        if (lootTable != null && player.isSpectator()) return null;
        unpackChestVehicleLootTable(player);
        return new PagedCargoMenu(containerId, inventory, this);
    }
    @Override public @Nullable ResourceKey<LootTable> getContainerLootTable() { return lootTable; }
    @Override public void setContainerLootTable(@Nullable ResourceKey<LootTable> lootTable) { this.lootTable = lootTable; }
    @Override public long getContainerLootTableSeed() { return lootTableSeed; }
    @Override public void setContainerLootTableSeed(long lootTableSeed) { this.lootTableSeed = lootTableSeed; }
    @Override public NonNullList<ItemStack> getItemStacks() { return cargo; }
    /**
     * Replaces the list with a fresh empty one of the full cargo size.
     */
    @Override public void clearItemStacks() { cargo = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY); }
    @Override public void stopOpen(ContainerUser player) {
        level().gameEvent(GameEvent.CONTAINER_CLOSE, position(), GameEvent.Context.of(player.getLivingEntity()));
    }
}
