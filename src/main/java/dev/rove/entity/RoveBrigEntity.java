/*
 * Runs an armed ship that is either a floating boat entity or a set of blocks placed in the world,
 * which counts as anchored. When it is anchored, the composition lifecycle owns the placed cells
 * and re-anchors the entity to them. When it is traveling, the ship is held to a recorded
 * waterline while the locomotion model drives it. The server keeps the real state in fields and
 * copies it into synced entity data, and clients read only that synced data. Each server tick
 * reads control intents, applies sail commands, fires queued weapons, steps locomotion, then
 * reconciles stations and syncs. Lethal hull damage starts a sink that settles on the seabed,
 * places a wreck, moves cargo into it and removes the entity.
 */
package dev.rove.entity;

import dev.rove.RoveMod;
import dev.rove.combat.CurrentFleetHull;
import dev.rove.combat.RuntimeWeaponWorldGeometry;
import dev.rove.composition.ArmedShipHullProfile;
import dev.rove.composition.BrigBuildSnapshot;
import dev.rove.composition.MaterializedCompositionOwner;
import dev.rove.inventory.BrigCargoStore;
import dev.rove.inventory.BrigChestBindings;
import dev.rove.inventory.PagedCargoMenu;
import dev.rove.inventory.ShipPhysicalCargoAdoption;
import dev.rove.network.BrigSnapshotPayload;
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
import dev.rove.station.BrigStation;
import dev.rove.station.BrigStationAuthority;
import dev.rove.vehicle.BrigLocomotionModel;
import dev.rove.vehicle.ControlIntent;
import dev.rove.vehicle.ControlMailbox;
import dev.rove.vehicle.LocomotionModel;
import dev.rove.vehicle.SailSetting;
import dev.rove.vehicle.ScuttleCapableShip;
import dev.rove.vehicle.VehicleControlSink;
import dev.rove.world.RoveLoadedChunkAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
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

public final class RoveBrigEntity extends AbstractBoat implements ContainerEntity, VehicleControlSink,
        RuntimeArmedVehicle, MaterializedCompositionOwner, CurrentFleetHull, ScuttleCapableShip {
    /**
     * Written as "RoveBrigSchema" on save. On load, schemas 1 to 6 are accepted and gate which
     * optional blocks are read: stations need 4 or more, vacancy recovery 5 or more, weapon state
     * 6 or more. Any other schema value, or a different layout id, discards the stored cargo and
     * leaves the ship at its reset defaults.
     */
    private static final int PERSISTENCE_SCHEMA = 6;
    /**
     * Compared with squared distances, so 64 allows an eight-block reach from the player to the
     * block center or to the entity.
     */
    private static final double MAX_CHEST_ACCESS_DISTANCE_SQUARED = 64.0;
    private static final double MAX_STATION_ACCESS_DISTANCE_SQUARED = 64.0;
    /**
     * An authority whose last accepted intent is older than this many ticks is treated as inactive
     * by tickServerMotion. The same window is passed to the mailbox, so motion stops about two
     * seconds after input ceases.
     */
    private static final long CONTROL_EXPIRY_TICKS = 40L;
    /**
     * Only the default for the synced hull value; the real maximum comes from the hull profile and
     * is pushed by syncPresentationState in the constructor.
     */
    private static final float DEFAULT_MAX_HULL_HEALTH = 45.0F;
    /**
     * The minimum number of sinking ticks before a wreck may be placed, even if the hull reaches
     * its seabed target sooner.
     */
    private static final int SINKING_DURATION_TICKS = 40;
    /**
     * The synced accessors below mirror server fields. They are written only by
     * syncPresentationState, syncWeaponControlData, syncAboardCannonballCount and
     * updateStationSync, and client code reads them instead of the fields.
     */
    private static final EntityDataAccessor<Integer> SAIL_STAGE = SynchedEntityData
            .defineId(RoveBrigEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SAIL_DEPLOYED = SynchedEntityData
            .defineId(RoveBrigEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> OBSERVED_SPEED = SynchedEntityData
            .defineId(RoveBrigEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> CANNONBALL_COUNT = SynchedEntityData
            .defineId(RoveBrigEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> ANCHORED = SynchedEntityData
            .defineId(RoveBrigEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> HULL_HEALTH = SynchedEntityData
            .defineId(RoveBrigEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> SINKING = SynchedEntityData
            .defineId(RoveBrigEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> SINKING_TICKS = SynchedEntityData
            .defineId(RoveBrigEntity.class, EntityDataSerializers.INT);
    /**
     * 0 means the port group is active and 1 means starboard, as encoded by syncWeaponControlData.
     */
    private static final EntityDataAccessor<Integer> WEAPON_GROUP = SynchedEntityData
            .defineId(RoveBrigEntity.class, EntityDataSerializers.INT);
    /**
     * Elevation is carried as whole millidegrees, so 12.5 degrees travels as 12500 and is divided
     * back by 1000 on read.
     */
    private static final EntityDataAccessor<Integer> PORT_ELEVATION_MILLIDEGREES = SynchedEntityData
            .defineId(RoveBrigEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STARBOARD_ELEVATION_MILLIDEGREES = SynchedEntityData
            .defineId(RoveBrigEntity.class, EntityDataSerializers.INT);
    /**
     * One integer slot per BrigStation, indexed by ordinal, holding the riding occupant's entity
     * id or -1 when vacant. The list follows the enum order, so lookups by station.ordinal() stay
     * aligned.
     */
    private static final List<EntityDataAccessor<Integer>> STATION_ENTITY_IDS = Arrays
            .stream(BrigStation.values())
            .map(station -> SynchedEntityData
                    .defineId(RoveBrigEntity.class, EntityDataSerializers.INT))
            .toList();

    /**
     * Shared storage for every armed hull.
     */
    private final BrigCargoStore cargo;

    /**
     * Fixed per instance; it selects layout ids, anchors, stations, the maximum hull value and
     * speed fallbacks throughout.
     */
    private final ArmedShipHullProfile hullProfile;

    /**
     * Either the runtime engine's placement or a standalone placement adapter. It owns materialize
     * and depart, the local-to-world transform and world-cell ownership.
     */
    private final BrigCompositionLifecycle compositionLifecycle;
    /**
     * The authored and player-edited cell layout. Its revision is bumped by snapshotChanged for
     * each accepted edit, and clients drop payloads with an older revision.
     */
    private BrigBuildSnapshot buildSnapshot;
    private long buildSnapshotRevision;
    /**
     * -1 means no snapshot has reached this client yet, which is what clientRenderSnapshotReady
     * checks.
     */
    private long clientSnapshotRevision = -1L;
    private Map<BlockPos, BlockState> clientRenderSnapshot = Map.of();
    private final ControlMailbox controls = new ControlMailbox();
    /**
     * Null when the fleet catalog has no runtime definition for this profile. In that case the
     * storage adapter and both weapon controls are null too, and weapon calls fall back to empty
     * or rejected results.
     */
    private final @Nullable RuntimeComponentEngine<RoveBrigEntity, BrigStationAuthority, BrigCompositionLifecycle> runtimeEngine;
    private final @Nullable ArmedRuntimeStorageAdapter<RoveBrigEntity> storageAdapter;
    private final LocomotionModel locomotion;
    private final @Nullable RuntimeWeaponControl weaponControl;
    private final @Nullable RuntimeWeaponFireControl<ServerPlayer> weaponFireControl;
    private final BrigStationAuthority stationAuthority;
    /**
     * Server-side map from rider UUID to station, kept in step with stationAuthority. Insertion
     * order is kept so reconciliation walks players in the order they boarded.
     */
    private final Map<UUID, BrigStation> stationAssignments = new LinkedHashMap<>();
    /**
     * Holds a computed exit point from removePassenger so that getDismountLocationForPassenger,
     * called later in the same game tick, returns it. Entries from other ticks are expired at the
     * start of tick().
     */
    private final SameTickDismountHandoffs<UUID, Vec3> pendingCannonDismounts = new SameTickDismountHandoffs<>(32);
    /**
     * Keyed by request tick, then weapon id, then requester UUIDs in arrival order.
     * processQueuedFireRequests drains every tick at or before the current one.
     */
    private final Map<Long, Map<String, LinkedHashSet<UUID>>> pendingFireRequests = new LinkedHashMap<>();
    /**
     * Helm salvo requests keyed by tick. Only the first requester who still holds helm authority
     * fires the salvo for that tick.
     */
    private final Map<Long, LinkedHashSet<UUID>> pendingHelmFireRequests = new LinkedHashMap<>();
    private RuntimeWeaponFireControl.SalvoResult lastSalvoResult = new RuntimeWeaponFireControl.SalvoResult(
            WeaponFireGroup.PORT,
            List.of()
    );
    /**
     * The single UUID whose intents move the ship. It is cleared on load, when sinking starts, and
     * on helm-vacancy recovery.
     */
    private @Nullable UUID motionAuthorityId;
    /**
     * Long.MIN_VALUE is the "no accepted intent" sentinel, which makes the authority inactive in
     * tickServerMotion.
     */
    private long lastAcceptedControlTick = Long.MIN_VALUE;
    /**
     * Set once a controlling helm rider is seen. While it is set, a traveling hull whose helm
     * becomes empty lowers its sails and tries to anchor where it is.
     */
    private boolean physicalHelmVacancyRecoveryArmed;
    private SailSetting sailSetting = SailSetting.LOWERED;
    /**
     * Once initialized, a traveling hull's Y is forced to this value before and after motion each
     * tick, so vertical drift never builds up.
     */
    private boolean travelingWaterlineInitialized;
    private double travelingWaterlineY;
    /**
     * Set on load for BRIG hulls whose saved immersion revision is below 1. The next safe
     * departure then lowers the origin by one block.
     */
    private boolean legacyImmersionShiftPending;
    private float observedSpeed;
    /**
     * Reused by hasNavigableFluidContact to avoid allocating a position per scanned cell.
     */
    private final BlockPos.MutableBlockPos fluidContactPosition = new BlockPos.MutableBlockPos();
    /**
     * Set by tickServerMotion when a positive target speed applies to a BRIG or GALLEON hull. The
     * next tick uses it to carry the propulsion velocity through super.tick().
     */
    private boolean controlledPropulsion;
    /**
     * Horizontal velocity captured before super.tick(). It is consumed by the first self-move in
     * move() and cleared in a finally block so it never outlives that tick.
     */
    private Vec3 undampedPropulsion;
    private BrigCompositionLifecycle.Status lastAnchorAttemptStatus = BrigCompositionLifecycle.Status.NOT_MATERIALIZED;
    private float hullHealth = DEFAULT_MAX_HULL_HEALTH;
    private boolean sinking;
    private int sinkingTicks;
    private boolean sinkingTargetInitialized;
    private int sinkingTargetY;
    private ShipLossCause lossCause = ShipLossCause.EXPLOSION;
    private BrigCompositionLifecycle.Status lastSinkTransitionStatus = BrigCompositionLifecycle.Status.NOT_MATERIALIZED;
    private @Nullable ResourceKey<LootTable> lootTable;
    private long lootTableSeed;
    /**
     * Guards against handing cargo out twice, whether through the wreck transfer or the drop on
     * destroying removal. It is persisted as "RoveBrigCargoTransferred", and loading it as true
     * clears the container.
     */
    private boolean cargoDropped;
    private final ScuttleConfirmation scuttleConfirmation = new ScuttleConfirmation();
    /**
     * Ensures the helm gets the low-hull warning only once per descent; repairHull clears it when
     * health climbs back above the threshold.
     */
    private boolean lowHullWarningSent;

    public RoveBrigEntity(EntityType<? extends RoveBrigEntity> type, Level level, Supplier<Item> dropItem,
                          Item ammunitionItem) {
        this(type, level, dropItem, ammunitionItem, ArmedShipHullProfile.BRIG);
    }

    /**
     * The runtime profile is looked up by the lowercased profile name, so BRIG queries
     * "rove:brig". When a profile and its definition exist, the engine supplies locomotion,
     * storage, weapons, station authority and placement. Otherwise the built-in locomotion model,
     * a fresh station authority and a standalone placement adapter are used, and weapons stay
     * null.
     */
    public RoveBrigEntity(EntityType<? extends RoveBrigEntity> type, Level level, Supplier<Item> dropItem,
                          Item ammunitionItem, ArmedShipHullProfile hullProfile) {
        super(type, level, dropItem);
        this.hullProfile = Objects.requireNonNull(hullProfile, "armed ship hull profile");
        RuntimeLocomotionProfile runtimeLocomotion = PlatformRuntimeCatalog.currentFleet()
                .currentOrLegacy("rove:" + hullProfile.name().toLowerCase(Locale.ROOT));
        RuntimeShipDefinition runtimeDefinition = runtimeLocomotion == null ? null
                : PlatformRuntimeCatalog.currentFleet().requireDefinition(runtimeLocomotion.shipId());
        runtimeEngine = runtimeDefinition == null ? null : RuntimeComponentEngine.create(
                this, runtimeLocomotion, runtimeDefinition, LocomotionProviderRegistry.defaults(),
                ArmedHullAuthorityAdapter::create,
                definition -> ArmedHullPlacementAdapter.create(this, hullProfile, definition)
        );
        locomotion = runtimeEngine == null ? new BrigLocomotionModel() : runtimeEngine.locomotion();
        storageAdapter = runtimeEngine == null ? null : ArmedRuntimeStorageAdapter.current(
                runtimeEngine.definition(), hullProfile, runtimeEngine.storage()
        );
        weaponControl = runtimeEngine == null ? null
                : new RuntimeWeaponControl(runtimeEngine.definition().weapons());
        weaponFireControl = runtimeEngine == null ? null : new RuntimeWeaponFireControl<>(
                runtimeEngine.definition().weapons()
        );
        // Starts from the profile baseline; readAdditionalSaveData replaces it when a saved
        // snapshot exists.
        buildSnapshot = BrigBuildSnapshot.baseline(hullProfile);
        stationAuthority = runtimeEngine == null ? new BrigStationAuthority() : runtimeEngine.authority();
        compositionLifecycle = runtimeEngine == null ? ArmedHullPlacementAdapter.create(this, hullProfile, null)
                : runtimeEngine.placement();
        hullHealth = hullProfile.maximumHullHealth();
        cargo = new BrigCargoStore(ammunitionItem, hullProfile);
        // The superclass constructor has already defined the synced data, so this pushes the
        // profile's real hull maximum and the other initial values into it.
        syncPresentationState();
    }

    /**
     * Throws when the hull has no runtime engine. On the client, the local control is first
     * overwritten from the synced group and elevations, so callers there see server values.
     */
    @Override
    public RuntimeWeaponControl runtimeWeaponControl() {
        if (weaponControl == null) {
            throw new IllegalStateException("archived hull has no runtime weapon control");
        }
        if (level().isClientSide()) {
            restoreWeaponControlFromSyncedData();
        }
        return weaponControl;
    }

    /**
     * Decodes the synced integers; any group value other than 1 reads as port, and millidegrees
     * divide back to degrees, so 12500 becomes 12.5.
     */
    @Override
    public RuntimeWeaponControl.Snapshot synchronizedWeaponControlSnapshot() {
        return new RuntimeWeaponControl.Snapshot(
                entityData.get(WEAPON_GROUP) == 1 ? "starboard" : "port",
                entityData.get(PORT_ELEVATION_MILLIDEGREES) / 1000.0D,
                entityData.get(STARBOARD_ELEVATION_MILLIDEGREES) / 1000.0D
        );
    }

    @Override
    public List<RuntimeWeaponDefinition> runtimeWeapons() {
        return runtimeEngine == null ? List.of() : runtimeEngine.definition().weapons();
    }

    @Override
    public RuntimeWeaponFireControl.SalvoResult lastSalvoResult() {
        return lastSalvoResult;
    }

    /**
     * Only the helm occupant with control authority may toggle, and the synced data changes only
     * when the toggle itself succeeds.
     */
    @Override
    public boolean toggleActiveFireGroup(Player controller) {
        if (weaponControl == null || !hasWeaponControlAuthority(controller) || !weaponControl.toggleGroup()) {
            return false;
        }
        syncWeaponControlData();
        return true;
    }

    @Override
    public boolean adjustActiveWeaponElevation(Player controller, double deltaDegrees) {
        return weaponControl != null
                && adjustWeaponGroupElevation(controller, weaponControl.activeGroup(), deltaDegrees);
    }

    /**
     * The helm may adjust only the currently active group, while a player seated at a weapon of
     * that group may adjust it directly. The adjustment itself can still refuse, and in that case
     * nothing is synced and false is returned.
     */
    @Override
    public boolean adjustWeaponGroupElevation(Player controller, WeaponFireGroup group, double deltaDegrees) {
        boolean helmAuthorized = weaponControl != null && hasWeaponControlAuthority(controller)
                && weaponControl.activeGroup() == group;
        if (weaponControl == null || !(helmAuthorized || hasOccupiedWeaponInGroup(controller, group))
                || !RuntimeWeaponGroupAdjustment.adjust(weaponControl, runtimeWeapons(), group, deltaDegrees)) {
            return false;
        }
        syncWeaponControlData();
        return true;
    }

    /**
     * Requires a server player who is the controlling passenger and who is also recorded by the
     * runtime station registry as the helm occupant, so both station systems must agree.
     */
    private boolean hasWeaponControlAuthority(Player controller) {
        return controller instanceof ServerPlayer serverPlayer
                && runtimeEngine != null
                && hasControlAuthority(serverPlayer)
                && runtimeEngine.stations().occupant(runtimeEngine.stations().requireHelm().stationId())
                .filter(controller.getUUID()::equals)
                .isPresent();
    }

    public ArmedShipHullProfile hullProfile() {
        return hullProfile;
    }

    /**
     * Only anchors listed by this hull profile are allowed; the request binds this hull's UUID and
     * layout id.
     */
    public BrigChestBindings.AccessRequest chestAccessRequest(BrigChestBindings.Anchor anchor) {
        if (anchor == null || !hullProfile.chestAccessAnchors().contains(anchor)) {
            throw new IllegalArgumentException("profile-owned armed chest anchor required");
        }
        String layoutId = hullProfile.persistenceLayoutId();
        return new BrigChestBindings.AccessRequest(getUUID(), layoutId, anchor);
    }

    /**
     * The repair barrel has a fixed local cell per profile: (1, 8, 9) for GALLEON and (1, 5, -8)
     * otherwise. A world position matches only while the composition is materialized.
     */
    public boolean isRepairBarrelCell(BlockPos worldPosition) {
        BlockPos local = hullProfile == ArmedShipHullProfile.GALLEON ? new BlockPos(1, 8, 9)
                : new BlockPos(1, 5, -8);
        return compositionLifecycle.isMaterialized() && compositionWorldPosition(local).equals(worldPosition);
    }

    /**
     * Station slots default to -1 (vacant) and the hull default is replaced by the profile maximum
     * once syncPresentationState runs.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        super.defineSynchedData(entityData);
        entityData.define(SAIL_STAGE, 0);
        entityData.define(SAIL_DEPLOYED, false);
        entityData.define(OBSERVED_SPEED, 0.0F);
        entityData.define(CANNONBALL_COUNT, 0);
        entityData.define(ANCHORED, false);
        entityData.define(HULL_HEALTH, DEFAULT_MAX_HULL_HEALTH);
        entityData.define(SINKING, false);
        entityData.define(SINKING_TICKS, 0);
        entityData.define(WEAPON_GROUP, 0);
        entityData.define(PORT_ELEVATION_MILLIDEGREES, 0);
        entityData.define(STARBOARD_ELEVATION_MILLIDEGREES, 0);
        for (EntityDataAccessor<Integer> stationEntityId : STATION_ENTITY_IDS) {
            entityData.define(stationEntityId, -1);
        }
    }

    protected boolean isLocalClientAuthoritative() {
        return false;
    }

    public boolean isClientAuthoritative() {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    /**
     * Keeps the client's blocksBuilding flag opposite to the synced anchored flag, so placing
     * blocks inside an anchored hull's bounds is not blocked by the entity.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (ANCHORED.equals(key)) {
            blocksBuilding = !entityData.get(ANCHORED);
        }
    }

    // A materialized hull is a walkable construction, not a mixed fluid/solid obstacle.
    @Override
    public boolean isPickable() {
        return !isAnchored() && super.isPickable();
    }

    /**
     * These collision and push overrides all turn off while anchored, leaving the placed blocks as
     * the only obstacle.
     */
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
        if (!isAnchored()) {
            super.push(other);
        }
    }

    /**
     * A fixed rider height; actual seat positions come from the per-station anchors in
     * getPassengerAttachmentPoint.
     */
    @Override
    protected double rideHeight(EntityDimensions dimensions) {
        return 3.0D;
    }

    /**
     * One passenger per active station of the profile.
     */
    @Override
    protected int getMaxPassengers() {
        return hullProfile.activeStations().size();
    }

    /**
     * Clients accept any player and leave the decision to the server. On the server, a player may
     * board only with a station already assigned or while the helm is free, in which case
     * addPassenger gives them the helm. Nobody boards a sinking hull.
     */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        if (isSinking() || !(passenger instanceof Player)) {
            return false;
        }
        return (level().isClientSide()
                || stationAssignments.containsKey(passenger.getUUID())
                || stationAuthority.occupant(BrigStation.HELM).isEmpty())
                && super.canAddPassenger(passenger);
    }

    /**
     * The synced helm entity id is checked first, which works on both sides. The server then falls
     * back to the authority's helm UUID for moments when the synced id is stale, such as inside
     * addPassenger before updateStationSync has run.
     */
    @Override
    public @Nullable LivingEntity getControllingPassenger() {
        int helmEntityId = synchronizedStationEntityId(BrigStation.HELM);
        for (Entity passenger : getPassengers()) {
            if (passenger.getId() == helmEntityId && passenger instanceof LivingEntity living) {
                return living;
            }
        }
        if (!level().isClientSide()) {
            UUID helmId = stationAuthority.occupant(BrigStation.HELM).orElse(null);
            for (Entity passenger : getPassengers()) {
                if (passenger.getUUID().equals(helmId) && passenger instanceof LivingEntity living) {
                    return living;
                }
            }
        }
        return null;
    }

    /**
     * The station anchor is rotated by the negated yaw. At yaw 90, a local anchor (0, y, 2)
     * becomes (-2, y, 0). The helm gets a standing adjustment from HelmRiderPresentation.
     */
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions,
                                               float scale) {
        BrigStation station = stationForPassenger(passenger);
        BrigStation.LocalAnchor anchor = hullProfile.passengerAnchor(station);
        Vec3 authoredAttachment = new Vec3(anchor.x(), anchor.vertical(), anchor.longitudinal())
                .yRot(-getYRot() * Mth.DEG_TO_RAD);
        return HelmRiderPresentation.standingAttachment(authoredAttachment, station == BrigStation.HELM);
    }

    /**
     * Limits the rider's look to 105 degrees either side of the station's forward yaw, shifting
     * yRotO by the same amount so interpolation does not jump. With forward 90 and rider yaw -100,
     * the relative angle wraps to 170, is clamped to 105, and the yaw becomes -165.
     */
    @Override
    protected void clampRotation(Entity passenger) {
        float forwardYaw = stationForwardYaw(stationForPassenger(passenger));
        passenger.setYBodyRot(forwardYaw);
        float relativeYaw = Mth.wrapDegrees(passenger.getYRot() - forwardYaw);
        float clampedYaw = Mth.clamp(relativeYaw, -105.0F, 105.0F);
        passenger.yRotO += clampedYaw - relativeYaw;
        passenger.setYRot(passenger.getYRot() + clampedYaw - relativeYaw);
        passenger.setYHeadRot(passenger.getYRot());
    }

    /**
     * Port cannons face 90 degrees to the hull's left of its yaw and starboard cannons -90. Every
     * other station uses the profile's helm offset, and the result is wrapped to -180 to 180.
     */
    private float stationForwardYaw(BrigStation station) {
        float yRot = getYRot();
        float forwardOffset;
        switch (station) {
            case CANNON_PORT_1, CANNON_PORT_2, CANNON_PORT_3 -> forwardOffset = 90.0F;
            case CANNON_STARBOARD_1, CANNON_STARBOARD_2, CANNON_STARBOARD_3 -> forwardOffset = -90.0F;
            default -> forwardOffset = hullProfile.helmForwardYawOffset();
        }
        return Mth.wrapDegrees(yRot + forwardOffset);
    }

    private void faceStationForward(Entity passenger) {
        float forwardYaw = stationForwardYaw(stationForPassenger(passenger));
        passenger.setYRot(forwardYaw);
        passenger.yRotO = forwardYaw;
        passenger.setYBodyRot(forwardYaw);
        passenger.setYHeadRot(forwardYaw);
    }

    /**
     * Any leftover exit point for this player is dropped first. An unassigned player is then given
     * the helm when occupy accepts; if it refuses, the player rides without a station and the next
     * reconcile ejects them. Facing is set after super.addPassenger so the rider starts looking
     * forward.
     */
    @Override
    protected void addPassenger(Entity passenger) {
        if (!level().isClientSide()) {
            pendingCannonDismounts.forget(passenger.getUUID());
        }
        if (!level().isClientSide() && passenger instanceof Player
                && !stationAssignments.containsKey(passenger.getUUID())) {
            UUID playerId = passenger.getUUID();
            if (stationAuthority.occupy(BrigStation.HELM, playerId)) {
                stationAssignments.put(playerId, BrigStation.HELM);
            }
        }
        super.addPassenger(passenger);
        faceStationForward(passenger);
        if (!level().isClientSide()) {
            updateStationSync();
        }
    }

    /**
     * The exit point is worked out before super.removePassenger, while the assignment still exists
     * for the station lookup. Gunners exit one block above where they stand, while others use the
     * station-based dismount search. Only after the rider is gone is the station released and the
     * sync updated.
     */
    @Override
    protected void removePassenger(Entity passenger) {
        if (!level().isClientSide()) {
            pendingCannonDismounts.forget(passenger.getUUID());
            BrigStation station = stationAssignments.get(passenger.getUUID());
            if (station == BrigStation.HELM) {
                scuttleConfirmation.resetFor(passenger.getUUID());
            }
            if (station != null && station.role() == BrigStation.Role.GUNNERY) {
                pendingCannonDismounts.remember(passenger.getUUID(),
                        passenger.position().add(0.0D, 1.0D, 0.0D), level().getGameTime());
            } else if (station != null && passenger instanceof LivingEntity living) {
                pendingCannonDismounts.remember(passenger.getUUID(), getDismountLocationForPassenger(living), level().getGameTime());
            }
        }
        super.removePassenger(passenger);
        if (!level().isClientSide()) {
            BrigStation station = stationAssignments.remove(passenger.getUUID());
            if (station != null) {
                stationAuthority.release(station, passenger.getUUID());
            }
            updateStationSync();
        }
    }

    /**
     * A point remembered by removePassenger in this same game tick wins. Otherwise the exit is
     * searched beside the station block when anchored, or beside the yaw-rotated station anchor
     * when underway. If there is no station or no free spot, the passenger's own position is
     * returned.
     */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        Vec3 cannonExit = pendingCannonDismounts.consume(passenger.getUUID(), level().getGameTime());
        if (cannonExit != null) {
            return cannonExit;
        }
        BrigStation station = exactDismountStation(passenger);
        if (station == null) {
            return passenger.position();
        }
        Vec3 safe;
        if (isAnchored()) {
            BlockPos stationBlock = stationInteractionBlock(station);
            safe = ShipDismounts.anchoredBeside(this, passenger, stationBlock);
        } else {
            BrigStation.LocalAnchor anchor = hullProfile.passengerAnchor(station);
            Vec3 stationWorld = position().add(new Vec3(anchor.x(), anchor.vertical(), anchor.longitudinal())
                    .yRot(-getYRot() * Mth.DEG_TO_RAD));
            safe = ShipDismounts.underwayBeside(this, passenger, stationWorld);
        }
        return safe != null ? safe : passenger.position();
    }

    /**
     * Uses the server assignment first, then the synced entity ids, which are the only source on
     * the client. Returns null when the passenger holds no station.
     */
    private @Nullable BrigStation exactDismountStation(Entity passenger) {
        BrigStation assigned = stationAssignments.get(passenger.getUUID());
        if (assigned != null) {
            return assigned;
        }
        for (BrigStation station : BrigStation.values()) {
            if (synchronizedStationEntityId(station) == passenger.getId()) {
                return station;
            }
        }
        return null;
    }

    public BrigCargoStore cargoStore() {
        return cargo;
    }

    public BrigBuildSnapshot buildSnapshot() {
        return buildSnapshot;
    }

    public long buildSnapshotRevision() {
        return buildSnapshotRevision;
    }

    /**
     * Syncs after the attempt so the anchored flag and related state reach clients whether the
     * attempt succeeded or not.
     */
    public BrigCompositionLifecycle.Result materializeComposition(ServerLevel level, BlockPos origin,
                                                                  int quarterTurns) {
        BrigCompositionLifecycle.Result result = compositionLifecycle.materialize(level, origin, quarterTurns);
        syncPresentationState();
        return result;
    }

    /**
     * The same as materializeComposition, but tells the lifecycle to fail after the given number
     * of block changes.
     */
    BrigCompositionLifecycle.Result materializeCompositionForTest(ServerLevel level, BlockPos origin,
                                                                  int quarterTurns, int failAfterChanges) {
        BrigCompositionLifecycle.Result result = compositionLifecycle.materialize(
                level, origin, quarterTurns, failAfterChanges);
        syncPresentationState();
        return result;
    }

    public BrigCompositionLifecycle.Result departComposition(ServerLevel level) {
        BrigCompositionLifecycle.Result result = compositionLifecycle.depart(level);
        syncPresentationState();
        return result;
    }

    /**
     * Only BRIG hulls with the flag still pending qualify, and never while sinking.
     */
    boolean needsLegacyImmersionShift() {
        return hullProfile == ArmedShipHullProfile.BRIG && legacyImmersionShiftPending && !isSinking();
    }

    /**
     * When the shift applies, the returned origin is one block lower and the entity is placed
     * there: an exact origin at Y 63 yields 62. Either way the waterline is recorded at the
     * returned Y.
     */
    BlockPos finishSafeDeparture(BlockPos exactOrigin) {
        BlockPos next = needsLegacyImmersionShift() ? exactOrigin.below() : exactOrigin;
        if (needsLegacyImmersionShift()) {
            finishSafeImmersionAt(next);
        }
        travelingWaterlineInitialized = true;
        travelingWaterlineY = next.getY();
        return next;
    }

    /**
     * Clears the pending shift, centers the entity on the block by adding 0.5 to X and Z, and
     * zeroes its velocity.
     */
    void finishSafeImmersionAt(BlockPos exactOrigin) {
        legacyImmersionShiftPending = false;
        travelingWaterlineInitialized = true;
        travelingWaterlineY = exactOrigin.getY();
        setPos(exactOrigin.getX() + 0.5D, exactOrigin.getY(), exactOrigin.getZ() + 0.5D);
        setDeltaMovement(Vec3.ZERO);
    }

    BrigCompositionLifecycle.Result departCompositionForTest(ServerLevel level, int failAfterChanges) {
        BrigCompositionLifecycle.Result result = compositionLifecycle.depart(level, failAfterChanges);
        syncPresentationState();
        return result;
    }

    public boolean isCompositionMaterialized() {
        return compositionLifecycle.isMaterialized();
    }

    /**
     * Clients have no lifecycle state, so they read the synced flag, while the server asks the
     * lifecycle directly.
     */
    public boolean isAnchored() {
        return level().isClientSide() ? entityData.get(ANCHORED) : compositionLifecycle.isMaterialized();
    }

    public int materializedCompositionCellCount() {
        return compositionLifecycle.ownedWorldCellCount();
    }

    public boolean ownsMaterializedCompositionCell(BlockPos worldPosition) {
        return compositionLifecycle.ownsWorldCell(worldPosition);
    }

    @Override
    public boolean ownsMaterializedCell(BlockPos worldPosition) {
        return ownsMaterializedCompositionCell(worldPosition);
    }

    /**
     * A cell counts as canonical only if this hull owns it and it maps to a baseline snapshot cell
     * rather than a player addition. The check scans every snapshot cell.
     */
    @Override
    public boolean ownsMaterializedCanonicalCell(BlockPos worldPosition) {
        if (!ownsMaterializedCompositionCell(worldPosition)) {
            return false;
        }
        for (BlockPos local : buildSnapshot.cells().keySet()) {
            if (!buildSnapshot.playerAdditions().containsKey(local)
                    && compositionWorldPosition(local).equals(worldPosition)) {
                return true;
            }
        }
        return false;
    }

    public BlockPos compositionWorldPosition(BlockPos localPosition) {
        return compositionLifecycle.toWorld(localPosition);
    }

    public boolean compositionStateMatches(BlockPos localPosition, BlockState actual) {
        return compositionLifecycle.expectedStateMatches(localPosition, actual);
    }

    public boolean compositionBuildVolumeContains(BlockPos worldPosition) {
        return compositionLifecycle.isInsideWorldBuildVolume(worldPosition);
    }

    /**
     * Requires a live, non-sinking hull in the same level, ridden by this entity as the
     * controlling passenger.
     */
    public boolean hasControlAuthority(Entity passenger) {
        return passenger != null && !isRemoved() && !isSinking() && passenger.level() == level()
                && passenger.getVehicle() == this && getControllingPassenger() == passenger;
    }

    @Override
    public boolean acceptsControlFrom(ServerPlayer player) {
        return hasControlAuthority(player);
    }

    /**
     * When a different player takes over, the accepted-tick sentinel is reset so the previous
     * controller's timing does not keep the new authority active.
     */
    @Override
    public void acceptControl(ServerPlayer player, ControlIntent intent, long serverGameTime) {
        if (!acceptsControlFrom(player) || intent == null) {
            return;
        }
        UUID playerId = player.getUUID();
        if (!playerId.equals(motionAuthorityId)) {
            motionAuthorityId = playerId;
            lastAcceptedControlTick = Long.MIN_VALUE;
        }
        acceptMotionControl(playerId, intent, serverGameTime);
    }

    /**
     * First come first served: granting the current holder again returns true, while any other
     * UUID is refused until the holder is revoked.
     */
    public boolean grantMotionAuthority(UUID authorityId) {
        if (authorityId == null || isRemoved() || sinking) {
            return false;
        }
        if (motionAuthorityId != null && !motionAuthorityId.equals(authorityId)) {
            return false;
        }
        motionAuthorityId = authorityId;
        return true;
    }

    /**
     * Only the current holder can revoke, and the accepted-tick sentinel is cleared with it.
     */
    public boolean revokeMotionAuthority(UUID authorityId) {
        if (authorityId == null || !authorityId.equals(motionAuthorityId)) {
            return false;
        }
        motionAuthorityId = null;
        lastAcceptedControlTick = Long.MIN_VALUE;
        return true;
    }

    /**
     * Rejects non-holders, sinking hulls and negative ticks. The last accepted tick moves only
     * when the mailbox itself accepts the intent.
     */
    public boolean acceptMotionControl(UUID authorityId, ControlIntent intent, long serverGameTime) {
        if (authorityId == null || !authorityId.equals(motionAuthorityId) || intent == null
                || sinking || serverGameTime < 0L) {
            return false;
        }
        if (!controls.accept(authorityId, intent, serverGameTime)) {
            return false;
        }
        lastAcceptedControlTick = serverGameTime;
        return true;
    }

    /**
     * Read from synced data so clients and server agree; on the server it matches the field only
     * after syncPresentationState.
     */
    public SailSetting sailSetting() {
        return SailSetting.restored(entityData.get(SAIL_STAGE), entityData.get(SAIL_DEPLOYED));
    }

    @Override
    public float observedSpeedBlocksPerTick() {
        return entityData.get(OBSERVED_SPEED);
    }

    public Optional<String> sailPresentationCompositionId() {
        return runtimeEngine == null ? Optional.empty()
                : runtimeEngine.locomotionProfile().presentationResources().find("sail_instances");
    }

    /**
     * Without a runtime engine, the fallback is the replacement ship class's target speed at reef
     * stage 4 with sails deployed.
     */
    @Override
    public double maximumSpeedBlocksPerTick() {
        return runtimeEngine == null
                ? hullProfile.replacementShipClass().targetSpeedBlocksPerTick(new SailSetting(4, true))
                : runtimeEngine.locomotionProfile().fullSpeedBlocksPerTick();
    }

    /**
     * Negative synced values read as zero.
     */
    @Override
    public int synchronizedCannonballCount() {
        return Math.max(0, entityData.get(CANNONBALL_COUNT));
    }

    /**
     * Sums cannonball stacks across every cargo slot; tick() copies the total into synced data.
     */
    private int countAboardCannonballs() {
        return RuntimeAmmunitionCount.sum(getContainerSize(), slot -> {
            ItemStack stack = getItem(slot);
            return !stack.isEmpty() && stack.is(RoveRegistries.CANNONBALL_ITEM.get()) ? stack.getCount() : 0;
        });
    }

    private void syncAboardCannonballCount() {
        entityData.set(CANNONBALL_COUNT, countAboardCannonballs());
    }

    public boolean hasMotionAuthority() {
        return motionAuthorityId != null;
    }

    @Override
    public float hullHealth() {
        return entityData.get(HULL_HEALTH);
    }

    @Override
    public float maximumHullHealth() {
        return hullProfile.maximumHullHealth();
    }

    public boolean isSinking() {
        return entityData.get(SINKING);
    }

    @Override
    public UUID roveHullId() {
        return getUUID();
    }

    @Override
    public boolean ownsMaterializedHullCell(BlockPos worldPosition) {
        return ownsMaterializedCompositionCell(worldPosition);
    }

    /**
     * Client calls are ignored, and server damage counts as an explosion loss.
     */
    @Override
    public void applyHullDamage(float amount) {
        if (level() instanceof ServerLevel serverLevel) {
            applyExplosionHullDamage(serverLevel, amount);
        }
    }

    /**
     * Clamps into range, so 60 on a 45 maximum becomes 45. Reaching zero starts sinking with the
     * DEBUG cause.
     */
    @Override
    public void setHullForDebug(float health) {
        if (!(level() instanceof ServerLevel serverLevel) || isRemoved() || isSinking()) {
            return;
        }
        hullHealth = Mth.clamp(health, 0.0F, maximumHullHealth());
        if (hullHealth <= 0.0F) {
            beginSinking(ShipLossCause.DEBUG);
        }
        syncPresentationState();
    }

    /**
     * Deals damage equal to the current health so the hull reaches zero with the SCUTTLE cause. If
     * departing the placed composition fails, health stays at one or above and no sink starts.
     */
    @Override
    public void initiateScuttle() {
        if (level() instanceof ServerLevel serverLevel && !isRemoved() && !isSinking()) {
            applyExplosionHullDamage(serverLevel, hullHealth, ShipLossCause.SCUTTLE);
        }
    }

    @Override
    public boolean acceptsScuttleFrom(ServerPlayer player) {
        return hasControlAuthority(player)
                && stationAssignments.get(player.getUUID()) == BrigStation.HELM
                && !isSinking();
    }

    /**
     * Each request from the helm advances a shared confirmation counter. WAITING and ADVANCED
     * reply with progress and the remaining count. On EXECUTE the scuttle is attempted; if the
     * hull still isn't sinking, the counter is reset and REJECTED is returned in place of the
     * EXECUTE result.
     */
    @Override
    public ScuttleConfirmation.Result acceptScuttle(ServerPlayer player, long serverGameTime) {
        if (!acceptsScuttleFrom(player)) {
            return new ScuttleConfirmation.Result(ScuttleConfirmation.Outcome.REJECTED, 0, 0L);
        }
        ScuttleConfirmation.Result result = scuttleConfirmation.request(player.getUUID(), serverGameTime);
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
        if (result.outcome() == ScuttleConfirmation.Outcome.EXECUTE && level() instanceof ServerLevel serverLevel) {
            initiateScuttle();
            if (!isSinking()) {
                scuttleConfirmation.reset();
                player.sendSystemMessage(Component.translatable("message.rove.scuttle.refused"));
                return new ScuttleConfirmation.Result(ScuttleConfirmation.Outcome.REJECTED, 0, 0L);
            } else {
                player.sendSystemMessage(Component.translatable("message.rove.scuttle.started"));
            }
        }
        return result;
    }

    /**
     * Rejects non-finite, zero or negative amounts and caps the result at the profile maximum.
     * With a maximum of 45, health 40 and amount 10, the hull reaches 45, and a full hull returns
     * false. Rising above the warning threshold re-arms the low-hull warning.
     */
    @Override
    public boolean repairHull(float amount) {
        if (isRemoved() || sinking || !Float.isFinite(amount) || amount <= 0.0F) {
            return false;
        }
        float repaired = Math.min(hullProfile.maximumHullHealth(), hullHealth + amount);
        if (repaired <= hullHealth) {
            return false;
        }
        hullHealth = repaired;
        if (hullHealth > HullDamagePolicy.LOW_HULL_WARNING) {
            lowHullWarningSent = false;
        }
        syncPresentationState();
        return true;
    }

    public BrigCompositionLifecycle.Status lastAnchorAttemptStatusForTest() {
        return lastAnchorAttemptStatus;
    }

    BrigCompositionLifecycle.Status lastSinkTransitionStatusForTest() {
        return lastSinkTransitionStatus;
    }

    int sinkingTicksForTest() {
        return sinkingTicks;
    }

    /**
     * Only an ACCEPTED edit bumps the revision and rebroadcasts the snapshot; other results leave
     * clients as they were.
     */
    public BrigBuildSnapshot.EditResult captureCompositionPlacement(BlockPos worldPosition,
                                                                    BlockState placedWorldState,
                                                                    BlockState replacedWorldState,
                                                                    BlockPos placedAgainst) {
        BrigBuildSnapshot.EditResult result = compositionLifecycle.capturePlacement(
                worldPosition, placedWorldState, replacedWorldState, placedAgainst);
        if (result == BrigBuildSnapshot.EditResult.ACCEPTED) {
            snapshotChanged();
        }
        return result;
    }

    public BrigBuildSnapshot.EditResult captureCompositionRemoval(BlockPos worldPosition,
                                                                  BlockState actualWorldState) {
        BrigBuildSnapshot.EditResult result = compositionLifecycle.captureRemoval(
                worldPosition, actualWorldState);
        if (result == BrigBuildSnapshot.EditResult.ACCEPTED) {
            snapshotChanged();
        }
        return result;
    }

    public BrigBuildSnapshot.EditResult captureOptionalFurnaceUpgrade(BlockPos worldPosition,
                                                                       BlockState previousWorldState,
                                                                       BlockState replacementWorldState,
                                                                       ItemStack applier) {
        BrigBuildSnapshot.EditResult result = compositionLifecycle.captureOptionalFurnaceUpgrade(
                worldPosition, previousWorldState, replacementWorldState, applier);
        if (result == BrigBuildSnapshot.EditResult.ACCEPTED) {
            snapshotChanged();
        }
        return result;
    }

    /**
     * The server builds an immutable map of local positions to states from the snapshot on each
     * call, while the client returns whatever it last received.
     */
    public Map<BlockPos, BlockState> renderSnapshotCells() {
        if (!level().isClientSide()) {
            Map<BlockPos, BlockState> cells = new LinkedHashMap<>();
            buildSnapshot.cells().forEach((position, cell) -> cells.put(position, cell.state()));
            return Map.copyOf(cells);
        }
        return clientRenderSnapshot;
    }

    public boolean clientRenderSnapshotReady() {
        return !level().isClientSide() || clientSnapshotRevision >= 0L;
    }

    /**
     * Payloads older than the current revision are dropped, while an equal revision replaces the
     * map again. Positions are made immutable before they are stored.
     */
    public void applyClientRenderSnapshot(long revision, List<BrigSnapshotPayload.Cell> cells) {
        if (!level().isClientSide() || revision < clientSnapshotRevision) {
            return;
        }
        Map<BlockPos, BlockState> replacement = new LinkedHashMap<>();
        for (BrigSnapshotPayload.Cell cell : cells) {
            replacement.put(cell.localPosition().immutable(), cell.state());
        }
        clientRenderSnapshot = Map.copyOf(replacement);
        clientSnapshotRevision = revision;
    }

    public void sendSnapshotTo(ServerPlayer player) {
        sendSnapshotTo(player, BrigSnapshotPayload.from(this));
    }

    /**
     * Skips players whose connection lacks the snapshot channel, so the payload is never sent to a
     * client that cannot decode it.
     */
    private void sendSnapshotTo(ServerPlayer player, BrigSnapshotPayload payload) {
        if (level().isClientSide() || player == null
                || !NetworkRegistry.hasChannel(player.connection, BrigSnapshotPayload.TYPE.id())) {
            return;
        }
        PacketDistributor.sendToPlayer(player, payload);
    }

    void snapshotOverlayUpgraded() {
        compositionLifecycle.snapshotOverlayUpgraded();
        snapshotChanged();
    }

    /**
     * Sends one payload to every player tracking the chunk that holds the entity. Block X -17
     * shifts right by 4 to chunk -2.
     */
    private void snapshotChanged() {
        buildSnapshotRevision++;
        if (level() instanceof ServerLevel serverLevel) {
            BrigSnapshotPayload payload = BrigSnapshotPayload.from(this);
            for (ServerPlayer player : serverLevel.getChunkSource().chunkMap.getPlayers(
                    new ChunkPos(blockPosition().getX() >> 4, blockPosition().getZ() >> 4), false)) {
                sendSnapshotTo(player, payload);
            }
        }
    }

    /**
     * Must run after any server field change that clients display; hullHealth(), isSinking() and
     * sailSetting() read these synced copies.
     */
    private void syncPresentationState() {
        entityData.set(SAIL_STAGE, sailSetting.reefStage());
        entityData.set(SAIL_DEPLOYED, sailSetting.deployed());
        entityData.set(OBSERVED_SPEED, observedSpeed);
        entityData.set(ANCHORED, compositionLifecycle.isMaterialized());
        entityData.set(HULL_HEALTH, hullHealth);
        entityData.set(SINKING, sinking);
        entityData.set(SINKING_TICKS, sinkingTicks);
    }

    /**
     * Returns false until the snapshot overlay identity is accepted, and true with nothing to do
     * when not materialized. Every baseline chest or barrel must still be owned and match its
     * expected state; a single mismatch aborts the whole adoption with false.
     */
    boolean adoptPhysicalCargo(ServerLevel serverLevel) {
        if (!buildSnapshot.overlayIdentityAccepted()) {
            return false;
        }
        if (!compositionLifecycle.isMaterialized()) {
            return true;
        }
        List<BlockPos> physical = new ArrayList<>();
        for (Map.Entry<BlockPos, BrigBuildSnapshot.Cell> entry : buildSnapshot.cells().entrySet()) {
            if (buildSnapshot.playerAdditions().containsKey(entry.getKey())) {
                continue;
            }
            BlockState expected = entry.getValue().state();
            if (!expected.is(Blocks.CHEST) && !expected.is(Blocks.BARREL)) {
                continue;
            }
            BlockPos world = compositionLifecycle.toWorld(entry.getKey());
            if (compositionLifecycle.ownsWorldCell(world)
                    && compositionLifecycle.expectedStateMatches(entry.getKey(), serverLevel.getBlockState(world))) {
                physical.add(world);
            } else {
                return false;
            }
        }
        return ShipPhysicalCargoAdoption.adopt(serverLevel, physical, this);
    }

    /**
     * The menu still opens when adoption is pending; the player is only told that adoption has not
     * happened yet.
     */
    private void prepareCargoAccess(Player player) {
        if (level() instanceof ServerLevel serverLevel && !adoptPhysicalCargo(serverLevel)) {
            player.sendSystemMessage(Component.translatable("message.rove.cargo.adoption_pending"));
        }
    }

    /**
     * Requires the owned repair cell to hold a barrel in exactly the state the composition expects
     * at the profile's repair position.
     */
    public boolean isRepairBarrelStateValid(BlockPos worldPosition) {
        if (worldPosition == null || !isRepairBarrelCell(worldPosition)
                || !ownsMaterializedCompositionCell(worldPosition)) {
            return false;
        }
        BlockState repairState = level().getBlockState(worldPosition);
        BlockPos repairLocal = hullProfile == ArmedShipHullProfile.GALLEON ? new BlockPos(1, 8, 9)
                : new BlockPos(1, 5, -8);
        return repairState.is(Blocks.BARREL)
                && compositionLifecycle.expectedStateMatches(repairLocal, repairState);
    }

    /**
     * Checks player, level, spectator state, ownership, interaction rights and reach before
     * validating the barrel state. The menu itself opens only on the server.
     */
    public InteractionResult openRepairStorage(Player player, BlockPos worldPosition) {
        if (player == null || worldPosition == null || !isAlive() || isSinking()
                || player.level() != level() || player.isSpectator()
                || !isRepairBarrelCell(worldPosition)
                || !ownsMaterializedCompositionCell(worldPosition)
                || !(level() instanceof ServerLevel serverLevel)
                || !player.mayInteract(serverLevel, worldPosition)
                || player.distanceToSqr(Vec3.atCenterOf(worldPosition)) > MAX_CHEST_ACCESS_DISTANCE_SQUARED) {
            return InteractionResult.FAIL;
        }
        if (!isRepairBarrelStateValid(worldPosition)) {
            return InteractionResult.FAIL;
        }
        prepareCargoAccess(player);
        if (!level().isClientSide()) {
            player.openMenu(this);
            gameEvent(GameEvent.CONTAINER_OPEN, player);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * The client always passes, so the whole decision is made on the server.
     */
    public InteractionResult openChest(Player player, BrigChestBindings.AccessRequest request) {
        if (level().isClientSide()) {
            return InteractionResult.PASS;
        }
        if (!isChestAccessValid(player, request)) {
            return InteractionResult.FAIL;
        }
        prepareCargoAccess(player);
        if (!level().isClientSide()) {
            player.openMenu(this);
            gameEvent(GameEvent.CONTAINER_OPEN, player);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Authorization goes through the storage adapter when a runtime engine exists, and through the
     * cargo store otherwise. The anchor cell must then be owned, be a chest or barrel in its
     * expected state, be interactable, and be within reach.
     */
    public boolean isChestAccessValid(Player player, BrigChestBindings.AccessRequest request) {
        if (player == null || request == null || !isAlive() || isSinking() || player.isSpectator()
                || player.level() != level() || !(level() instanceof ServerLevel serverLevel)
                || !compositionLifecycle.isMaterialized()
                || (storageAdapter == null ? !cargo.authorizes(getUUID(), request)
                : storageAdapter.grant(this, getUUID(), request).isEmpty())) {
            return false;
        }
        BrigChestBindings.Anchor anchor = request.anchor();
        BlockPos local = new BlockPos(anchor.localX(), anchor.localY(), anchor.localZ());
        BlockPos world = compositionLifecycle.toWorld(local);
        BlockState state = serverLevel.getBlockState(world);
        return compositionLifecycle.ownsWorldCell(world)
                && (state.is(Blocks.CHEST) || state.is(Blocks.BARREL))
                && compositionLifecycle.expectedStateMatches(local, state)
                && player.mayInteract(serverLevel, world)
                && player.distanceToSqr(Vec3.atCenterOf(world)) <= MAX_CHEST_ACCESS_DISTANCE_SQUARED;
    }

    public Vec3 localAnchorCenter(BrigChestBindings.Anchor anchor) {
        return Vec3.atCenterOf(chestAnchorBlock(anchor));
    }

    /**
     * When materialized, the lifecycle transform is used. Otherwise yaw is rounded to quarter
     * turns: at yaw 90, local (2, y, 3) maps to offset (-3, y, 2), and yaw -90 rounds to -1, which
     * floorMod turns into 3.
     */
    public BlockPos chestAnchorBlock(BrigChestBindings.Anchor anchor) {
        if (compositionLifecycle.isMaterialized()) {
            return compositionLifecycle.toWorld(new BlockPos(anchor.localX(), anchor.localY(), anchor.localZ()));
        }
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
        return BlockPos.containing(getX(), getY(), getZ()).offset(rotatedX, anchor.localY(), rotatedZ);
    }

    /**
     * Null when no profile anchor maps to the position under the current placement or yaw.
     */
    public BrigChestBindings.@Nullable Anchor chestAnchorAt(BlockPos worldPosition) {
        for (BrigChestBindings.Anchor anchor : hullProfile.chestAccessAnchors()) {
            if (chestAnchorBlock(anchor).equals(worldPosition)) {
                return anchor;
            }
        }
        return null;
    }

    /**
     * Only anchored hulls expose station blocks; the profile's access map is scanned in order.
     */
    public BrigStation stationAt(BlockPos worldPosition) {
        if (worldPosition == null || !isAnchored()) {
            return null;
        }
        for (Map.Entry<BrigStation, BlockPos> entry : hullProfile.stationAccess().entrySet()) {
            if (stationInteractionBlock(entry.getKey()).equals(worldPosition)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * An unknown station or one without an access cell falls back to the entity's own block.
     * Otherwise the same quarter-turn rotation as chestAnchorBlock is applied while traveling.
     */
    public BlockPos stationInteractionBlock(BrigStation station) {
        BlockPos local = station == null ? null : hullProfile.stationAccess().get(station);
        if (local == null) {
            return blockPosition();
        }
        if (compositionLifecycle.isMaterialized()) {
            return compositionLifecycle.toWorld(local);
        }
        int quarterTurns = Math.floorMod(Math.round(getYRot() / 90.0F), 4);
        int rotatedX = switch (quarterTurns) {
            case 1 -> -local.getZ();
            case 2 -> -local.getX();
            case 3 -> local.getZ();
            default -> local.getX();
        };
        int rotatedZ = switch (quarterTurns) {
            case 1 -> local.getX();
            case 2 -> -local.getZ();
            case 3 -> -local.getX();
            default -> local.getZ();
        };
        return blockPosition().offset(rotatedX, local.getY(), rotatedZ);
    }

    /**
     * A null or foreign level gets an empty report that is neither valid nor materialized.
     */
    ShipIntegrityReport inspectMaterializedIntegrity(ServerLevel serverLevel) {
        if (serverLevel == null || level() != serverLevel) {
            return new ShipIntegrityReport(false, false, 0, 0, BlockPos.ZERO);
        }
        return compositionLifecycle.inspectMaterializedIntegrity(serverLevel);
    }

    /**
     * The client answers SUCCESS without a message; only the server runs the inspection and
     * reports mismatched cells.
     */
    public InteractionResult inspectIntegrityAtHelm(Player player, BrigStation station) {
        if (player == null || station != BrigStation.HELM || !isAlive() || player.level() != level()
                || !isAnchored()
                || player.distanceToSqr(Vec3.atCenterOf(stationInteractionBlock(station))) > MAX_STATION_ACCESS_DISTANCE_SQUARED) {
            return InteractionResult.FAIL;
        }
        if (level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(level() instanceof ServerLevel serverLevel)) {
            return InteractionResult.FAIL;
        }
        ShipIntegrityReport report = inspectMaterializedIntegrity(serverLevel);
        player.sendSystemMessage(integrityMessage(report));
        return InteractionResult.SUCCESS;
    }

    private static Component integrityMessage(ShipIntegrityReport report) {
        return report.identityValid() && report.materialized()
                ? Component.translatable("message.rove.integrity.complete", report.mismatchedCells())
                : Component.translatable("message.rove.integrity.unavailable");
    }

    /**
     * Order matters here. Authority is claimed and the assignment recorded before startRiding,
     * because canAddPassenger admits assigned players and addPassenger then skips the helm
     * default. A failed ride rolls back both and resyncs.
     */
    public InteractionResult tryOccupyStation(Player player, BrigStation station) {
        if (player == null || station == null || !hullProfile.activeStations().contains(station)
                || !isAlive() || isSinking() || player.level() != level()
                || !compositionLifecycle.isMaterialized()
                || player.distanceToSqr(Vec3.atCenterOf(stationInteractionBlock(station))) > MAX_STATION_ACCESS_DISTANCE_SQUARED) {
            return InteractionResult.FAIL;
        }
        if (level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        BrigStation existing = stationAssignments.get(player.getUUID());
        if (existing == station && player.getVehicle() == this) {
            return InteractionResult.SUCCESS;
        }
        // Refuses a player already holding another station here, or one riding some other vehicle.
        if (existing != null || player.isPassenger() && player.getVehicle() != this) {
            return InteractionResult.FAIL;
        }
        UUID playerId = player.getUUID();
        if (!stationAuthority.occupy(station, playerId)) {
            return InteractionResult.FAIL;
        }
        stationAssignments.put(playerId, station);
        if (!player.startRiding(this, true, false)) {
            stationAssignments.remove(playerId);
            stationAuthority.release(station, playerId);
            updateStationSync();
            return InteractionResult.FAIL;
        }
        updateStationSync();
        return InteractionResult.SUCCESS;
    }

    public Optional<UUID> stationOccupant(BrigStation station) {
        return stationAuthority.occupant(station);
    }

    /**
     * Returns -1 for a null station as well as for a vacant one.
     */
    public int synchronizedStationEntityId(BrigStation station) {
        return station == null ? -1 : entityData.get(STATION_ENTITY_IDS.get(station.ordinal()));
    }

    /**
     * Maps a runtime station id to its BrigStation through the authority, and returns -1 when
     * unmapped.
     */
    @Override
    public int synchronizedStationOccupantEntityId(String stationId) {
        return stationAuthority.runtimeStation(stationId)
                .map(this::synchronizedStationEntityId)
                .orElse(-1);
    }

    /**
     * The server reads the assignment map, while the client matches the player's entity id against
     * the synced slots.
     */
    public Optional<BrigStation> stationOf(Player player) {
        if (player == null) {
            return Optional.empty();
        }
        if (!level().isClientSide()) {
            return Optional.ofNullable(stationAssignments.get(player.getUUID()));
        }
        for (BrigStation station : BrigStation.values()) {
            if (synchronizedStationEntityId(station) == player.getId()) {
                return Optional.of(station);
            }
        }
        return Optional.empty();
    }

    /**
     * Defaults to HELM when no station is known, so seating and facing always resolve to some
     * anchor.
     */
    private BrigStation stationForPassenger(Entity passenger) {
        if (!level().isClientSide()) {
            BrigStation assigned = stationAssignments.get(passenger.getUUID());
            if (assigned != null) {
                return assigned;
            }
        }
        for (BrigStation station : BrigStation.values()) {
            if (synchronizedStationEntityId(station) == passenger.getId()) {
                return station;
            }
        }
        return BrigStation.HELM;
    }

    /**
     * Skips all work for an empty hull. Otherwise any passenger that is not an assigned player is
     * ejected, and any assignment whose player no longer rides is released. The passenger list is
     * copied because stopRiding changes it.
     */
    private void reconcileStationAssignments() {
        if (getPassengers().isEmpty() && stationAssignments.isEmpty()
                && !hasSynchronizedStationOccupant()) {
            return;
        }
        Set<UUID> present = new LinkedHashSet<>();
        for (Entity passenger : List.copyOf(getPassengers())) {
            if (passenger instanceof Player && stationAssignments.containsKey(passenger.getUUID())) {
                present.add(passenger.getUUID());
            } else {
                passenger.stopRiding();
            }
        }
        for (Map.Entry<UUID, BrigStation> entry : List.copyOf(stationAssignments.entrySet())) {
            if (!present.contains(entry.getKey())) {
                stationAuthority.release(entry.getValue(), entry.getKey());
                stationAssignments.remove(entry.getKey());
            }
        }
        updateStationSync();
    }

    private boolean hasSynchronizedStationOccupant() {
        for (EntityDataAccessor<Integer> station : STATION_ENTITY_IDS) {
            if (entityData.get(station) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A station whose recorded occupant is not currently riding syncs as -1.
     */
    private void updateStationSync() {
        if (level().isClientSide()) {
            return;
        }
        for (BrigStation station : BrigStation.values()) {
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
     * Saves either the loot-table reference or the shared cargo, never both. The immersion
     * revision is written as 0 while the shift is pending and 1 afterwards.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("RoveBrigSchema", PERSISTENCE_SCHEMA);
        output.putString("RoveBrigLayout", hullProfile.persistenceLayoutId());
        if (lootTable != null) {
            addChestVehicleSaveData(output);
        } else {
            ShipCargoPersistence.save(output.child("RoveSharedCargo"), this);
        }
        output.putLong("RoveBrigBuildSnapshotRevision", buildSnapshotRevision);
        buildSnapshot.save(output.child("RoveBrigBuildSnapshot"));
        compositionLifecycle.save(output.child("RoveBrigCompositionLifecycle"));
        output.putInt("RoveBrigSailStage", sailSetting.reefStage());
        output.putBoolean("RoveBrigSailDeployed", sailSetting.deployed());
        output.putBoolean("RoveBrigWaterlineInitialized", travelingWaterlineInitialized);
        output.putDouble("RoveBrigWaterlineY", travelingWaterlineY);
        output.putInt("RoveBrigImmersionRevision", legacyImmersionShiftPending ? 0 : 1);
        output.putFloat("RoveBrigHullHealth", hullHealth);
        output.putBoolean("RoveBrigSinking", sinking);
        output.putInt("RoveBrigSinkingTicks", sinkingTicks);
        output.putBoolean("RoveBrigSinkingTargetInitialized", sinkingTargetInitialized);
        output.putInt("RoveBrigSinkingTargetY", sinkingTargetY);
        output.putBoolean("RoveBrigCargoTransferred", cargoDropped);
        output.putString("RoveBrigLossCause", lossCause.name());
        output.putBoolean("RoveBrigVacancyRecoveryArmed", physicalHelmVacancyRecoveryArmed);
        if (weaponControl != null && weaponFireControl != null) {
            RuntimeWeaponPersistence.save(output.child("RoveBrigWeaponControl"), weaponControl, weaponFireControl);
        }
        stationAuthority.save(output.child("RoveBrigStations"));
    }

    public void reconcileBedRespawn(ServerPlayer player) {
        compositionLifecycle.reconcileBedRespawn(player);
    }

    public void captureBedRespawn(ServerPlayer player) {
        compositionLifecycle.captureBedRespawn(player);
    }

    /**
     * Every field is reset to its default first, so missing keys, a rejected schema or a
     * mismatched layout all leave a fresh hull rather than stale state.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        compositionLifecycle.reset();
        buildSnapshot = BrigBuildSnapshot.baseline(hullProfile);
        buildSnapshotRevision = 0L;
        motionAuthorityId = null;
        lastAcceptedControlTick = Long.MIN_VALUE;
        physicalHelmVacancyRecoveryArmed = false;
        sailSetting = SailSetting.LOWERED;
        travelingWaterlineInitialized = false;
        travelingWaterlineY = getY();
        legacyImmersionShiftPending = false;
        observedSpeed = 0.0F;
        hullHealth = hullProfile.maximumHullHealth();
        sinking = false;
        sinkingTicks = 0;
        sinkingTargetInitialized = false;
        cargoDropped = false;
        resetRuntimeWeaponState();
        stationAuthority.clear();
        stationAssignments.clear();
        pendingCannonDismounts.clear();
        pendingFireRequests.clear();
        pendingHelmFireRequests.clear();
        // -1 means the key is absent, which takes the reset path.
        int persistedSchema = input.getIntOr("RoveBrigSchema", -1);
        if ((persistedSchema != 1 && persistedSchema != 2 && persistedSchema != 3
                && persistedSchema != 4 && persistedSchema != 5 && persistedSchema != PERSISTENCE_SCHEMA)
                || !hullProfile.persistenceLayoutId().equals(input.getStringOr("RoveBrigLayout", ""))) {
            cargo.resetItemStacks();
        } else {
            // Shared cargo, when present, drops any loot-table reference and replaces the stacks.
            // An invalid payload is logged and leaves the cargo empty.
            if (input.child("RoveSharedCargo").isPresent()) {
                lootTable = null;
                lootTableSeed = 0L;
                cargo.resetItemStacks();
                try {
                    ShipCargoPersistence.load(input.child("RoveSharedCargo").orElseThrow(), this);
                } catch (IllegalStateException exception) {
                    RoveMod.LOGGER.warn("Discarding invalid shared Brig cargo persistence", exception);
                }
            } else {
                readChestVehicleSaveData(input);
            }
            buildSnapshotRevision = Math.max(0L, input.getLongOr("RoveBrigBuildSnapshotRevision", 0L));
            // Only BRIG hulls saved with an immersion revision below 1 get the pending shift.
            legacyImmersionShiftPending = hullProfile == ArmedShipHullProfile.BRIG
                    && input.getIntOr("RoveBrigImmersionRevision", 0) < 1;
            input.child("RoveBrigBuildSnapshot")
                    .ifPresent(child -> buildSnapshot = BrigBuildSnapshot.load(child, hullProfile));
            input.child("RoveBrigCompositionLifecycle").ifPresent(compositionLifecycle::load);
            sailSetting = SailSetting.restored(
                    input.getIntOr("RoveBrigSailStage", 0),
                    input.getBooleanOr("RoveBrigSailDeployed", false)
            );
            // A materialized hull always resumes with lowered sails and its waterline at the
            // placed origin, whatever was saved for the traveling state.
            if (compositionLifecycle.isMaterialized()) {
                sailSetting = SailSetting.LOWERED;
                travelingWaterlineInitialized = true;
                travelingWaterlineY = compositionLifecycle.origin().getY();
            } else {
                travelingWaterlineInitialized = input.getBooleanOr("RoveBrigWaterlineInitialized", false);
                double restoredWaterlineY = input.getDoubleOr("RoveBrigWaterlineY", getY());
                travelingWaterlineY = Double.isFinite(restoredWaterlineY) ? restoredWaterlineY : getY();
            }
            float restoredHullHealth = input.getFloatOr(
                    "RoveBrigHullHealth", hullProfile.maximumHullHealth()
            );
            // Non-finite values become the maximum, and the result is clamped into the range from
            // zero to the maximum.
            hullHealth = Math.clamp(Float.isFinite(restoredHullHealth)
                    ? restoredHullHealth : hullProfile.maximumHullHealth(),
                    0.0F, hullProfile.maximumHullHealth());
            try {
                lossCause = ShipLossCause.valueOf(input.getStringOr("RoveBrigLossCause", "EXPLOSION"));
            } catch (IllegalArgumentException ignored) {
                lossCause = ShipLossCause.EXPLOSION;
            }
            // A saved sinking flag is honored only when health is zero, and sinking ticks are kept
            // only then.
            sinking = input.getBooleanOr("RoveBrigSinking", false) && hullHealth <= 0.0F;
            sinkingTicks = sinking ? Math.max(0, input.getIntOr("RoveBrigSinkingTicks", 0)) : 0;
            sinkingTargetY = input.getIntOr("RoveBrigSinkingTargetY", getBlockY());
            // The saved target is kept only when it lies between the level's minimum Y and the
            // current Y; otherwise tickSinking searches again.
            sinkingTargetInitialized = sinking
                    && input.getBooleanOr("RoveBrigSinkingTargetInitialized", false)
                    && sinkingTargetY >= level().getMinY()
                    && sinkingTargetY <= getY();
            cargoDropped = input.getBooleanOr("RoveBrigCargoTransferred", false);
            // Cargo that was already handed out is cleared, so it cannot appear a second time.
            if (cargoDropped) {
                clearChestVehicleContent();
            }
            // Station occupants are restored only for stations this profile activates; an
            // unreadable block clears the authority.
            if (persistedSchema >= 4) {
                input.child("RoveBrigStations").ifPresent(child -> {
                    if (!stationAuthority.load(child)) {
                        stationAuthority.clear();
                    }
                });
                for (Map.Entry<String, UUID> entry : stationAuthority.snapshotByStableId().entrySet()) {
                    BrigStation.byStableId(entry.getKey()).filter(hullProfile.activeStations()::contains)
                            .ifPresent(station -> stationAssignments.put(entry.getValue(), station));
                }
            }
            if (persistedSchema >= 5) {
                physicalHelmVacancyRecoveryArmed = input.getBooleanOr("RoveBrigVacancyRecoveryArmed", false);
            }
            if (persistedSchema >= 6 && weaponControl != null && weaponFireControl != null) {
                input.child("RoveBrigWeaponControl").ifPresent(weaponState -> {
                    if (!RuntimeWeaponPersistence.load(weaponState, weaponControl, weaponFireControl)) {
                        resetRuntimeWeaponState();
                    }
                });
                syncWeaponControlData();
            }
            // A sinking hull resumes with no motion authority. A non-sinking hull saved at zero
            // health is raised to one so it floats in a valid state.
            if (sinking) {
                sailSetting = SailSetting.LOWERED;
                motionAuthorityId = null;
                lastAcceptedControlTick = Long.MIN_VALUE;
            } else if (hullHealth <= 0.0F) {
                hullHealth = 1.0F;
            }
        }
        syncPresentationState();
        updateStationSync();
    }

    /**
     * Returns both groups to zero elevation with port active, clears cooldowns and the last salvo,
     * then resyncs.
     */
    private void resetRuntimeWeaponState() {
        if (weaponControl != null && weaponFireControl != null) {
            weaponControl.restore(new RuntimeWeaponControl.Snapshot("port", 0.0D, 0.0D));
            weaponFireControl.restoreCooldowns(Map.of());
        }
        lastSalvoResult = new RuntimeWeaponFireControl.SalvoResult(WeaponFireGroup.PORT, List.of());
        syncWeaponControlData();
    }

    /**
     * Elevations are rounded to whole millidegrees, so 12.3456 degrees syncs as 12346.
     */
    private void syncWeaponControlData() {
        if (weaponControl == null) {
            return;
        }
        RuntimeWeaponControl.Snapshot snapshot = weaponControl.snapshot();
        entityData.set(WEAPON_GROUP, "starboard".equals(snapshot.activeGroupId()) ? 1 : 0);
        entityData.set(PORT_ELEVATION_MILLIDEGREES, (int) Math.round(snapshot.portElevationDegrees() * 1000.0D));
        entityData.set(STARBOARD_ELEVATION_MILLIDEGREES,
                (int) Math.round(snapshot.starboardElevationDegrees() * 1000.0D));
    }

    private void restoreWeaponControlFromSyncedData() {
        if (weaponControl == null) {
            return;
        }
        weaponControl.restore(synchronizedWeaponControlSnapshot());
    }

    /**
     * For self-moves on a tick where propulsion was captured, the horizontal part of the movement
     * is replaced with the captured velocity, keeping the computed vertical part. The capture is
     * consumed on first use.
     */
    @Override
    public void move(MoverType type, Vec3 movement) {
        if (type == MoverType.SELF && undampedPropulsion != null) {
            movement = new Vec3(undampedPropulsion.x, movement.y, undampedPropulsion.z);
            undampedPropulsion = null;
            setDeltaMovement(movement);
        }
        super.move(type, movement);
    }

    /**
     * Stale dismount points are expired first. A sinking hull skips boat physics and only sinks.
     * Otherwise the entity re-anchors, runs the boat tick with the captured propulsion, then
     * applies motion, furnaces, waterline and station reconciliation before syncing.
     */
    @Override
    public void tick() {
        if (isRemoved()) {
            return;
        }
        if (!level().isClientSide()) {
            pendingCannonDismounts.expireExcept(level().getGameTime());
        }
        // Only baseTick runs here, so boat buoyancy and movement never act on a sinking hull.
        if (isSinking() && level() instanceof ServerLevel serverLevel) {
            baseTick();
            tickSinking(serverLevel);
            syncPresentationState();
            return;
        }
        // Snapping to the placed origin before super.tick() starts the physics from the anchored
        // pose.
        if (compositionLifecycle.isMaterialized()) {
            compositionLifecycle.reanchorEntity();
        }
        // Propulsion is captured only on the server, while traveling and touching navigable fluid.
        undampedPropulsion = controlledPropulsion && level() instanceof ServerLevel
                && !isAnchored() && hasNavigableFluidContact()
                ? getDeltaMovement() : null;
        try {
            super.tick();
        } finally {
            undampedPropulsion = null;
        }
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // The synced ammunition count is refreshed every server tick from the cargo contents.
        syncAboardCannonballCount();
        // Damage taken during super.tick() may have started sinking, so the sink runs at once.
        if (sinking) {
            tickSinking(serverLevel);
            syncPresentationState();
            return;
        }
        // The hull is pinned again after physics: to the composition when anchored, or to the
        // waterline Y when traveling.
        if (compositionLifecycle.isMaterialized()) {
            compositionLifecycle.reanchorEntity();
        } else if (travelingWaterlineInitialized) {
            setPos(getX(), travelingWaterlineY, getZ());
        }
        tickServerMotion(serverLevel);
        // An anchored hull keeps its waterline at the placed origin, with lowered sails and zero
        // observed speed.
        if (compositionLifecycle.isMaterialized()) {
            compositionLifecycle.reconcileVirtualFurnaces(serverLevel);
            travelingWaterlineInitialized = true;
            travelingWaterlineY = compositionLifecycle.origin().getY();
            sailSetting = SailSetting.LOWERED;
            observedSpeed = 0.0F;
        } else if (travelingWaterlineInitialized) {
            // Vertical velocity is dropped while the horizontal velocity from tickServerMotion is
            // kept.
            Vec3 movement = getDeltaMovement();
            setPos(getX(), travelingWaterlineY, getZ());
            setDeltaMovement(movement.x, 0.0D, movement.z);
        }
        reconcileStationAssignments();
        syncPresentationState();
    }

    /**
     * Ordinary entity damage never harms the hull; hull damage arrives only through
     * applyHullDamage and scuttling.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    private boolean applyExplosionHullDamage(ServerLevel level, float amount) {
        return applyExplosionHullDamage(level, amount, ShipLossCause.EXPLOSION);
    }

    /**
     * Returns true for an already removed hull and false for rejected input. Lethal damage on a
     * materialized hull first tries to depart: if that fails, health is held at one or above and
     * false is returned. From 45, an amount of 10 leaves 35 and adds 20 to the shake damage, which
     * is capped at 40.
     */
    private boolean applyExplosionHullDamage(ServerLevel level, float amount, ShipLossCause cause) {
        if (isRemoved()) {
            return true;
        }
        if (sinking || isInvulnerableToBase(level.damageSources().generic())
                || !Float.isFinite(amount) || amount <= 0.0F) {
            return false;
        }
        float nextHealth = Math.max(0.0F, hullHealth - amount);
        if (!lowHullWarningSent && HullDamagePolicy.reachesWarning(hullHealth, nextHealth)
                && getControllingPassenger() instanceof ServerPlayer helm) {
            helm.sendSystemMessage(Component.literal("Hull critical: 5/" + Math.round(maximumHullHealth())));
            lowHullWarningSent = true;
        }
        if (nextHealth <= 0.0F && compositionLifecycle.isMaterialized()) {
            // Return the materialized cells to the snapshot before the hull sinks.
            BrigCompositionLifecycle.Result cleanup = compositionLifecycle.depart(level);
            lastSinkTransitionStatus = cleanup.status();
            if (!cleanup.succeeded()) {
                hullHealth = Math.max(1.0F, hullHealth);
                syncPresentationState();
                return false;
            }
            // Continue as a traveling hull from the departed position.
            travelingWaterlineInitialized = true;
            travelingWaterlineY = cleanup.position().getY();
        }
        setHurtDir(-getHurtDir());
        setHurtTime(10);
        setDamage(Math.min(40.0F, getDamage() + amount * 2.0F));
        markHurt();
        gameEvent(GameEvent.ENTITY_DAMAGE, null);
        hullHealth = nextHealth;
        if (hullHealth <= 0.0F) {
            beginSinking(cause);
        }
        syncPresentationState();
        return true;
    }

    /**
     * A materialized hull must depart first; if that fails, health is held at one or above and
     * nothing else changes. Otherwise all motion, fire queues and scuttle progress are cleared and
     * every passenger is ejected.
     */
    private void beginSinking(ShipLossCause cause) {
        if (isRemoved() || sinking) {
            return;
        }
        if (level() instanceof ServerLevel serverLevel && compositionLifecycle.isMaterialized()) {
            BrigCompositionLifecycle.Result departure = compositionLifecycle.depart(serverLevel);
            lastSinkTransitionStatus = departure.status();
            if (!departure.succeeded()) {
                hullHealth = Math.max(1.0F, hullHealth);
                syncPresentationState();
                return;
            }
            travelingWaterlineInitialized = true;
            travelingWaterlineY = departure.position().getY();
        }
        scuttleConfirmation.reset();
        lossCause = cause;
        sinking = true;
        sinkingTicks = 0;
        sinkingTargetInitialized = false;
        sailSetting = SailSetting.LOWERED;
        observedSpeed = 0.0F;
        motionAuthorityId = null;
        lastAcceptedControlTick = Long.MIN_VALUE;
        pendingFireRequests.clear();
        pendingHelmFireRequests.clear();
        setDeltaMovement(Vec3.ZERO);
        ejectPassengers();
        syncPresentationState();
    }

    /**
     * A still-materialized hull releases its wreck at once. Otherwise the seabed target is found
     * once, and the hull descends toward it each tick. When the target is reached and at least the
     * minimum duration has passed, a wreck is placed there and released.
     */
    private void tickSinking(ServerLevel level) {
        if (compositionLifecycle.isMaterialized()) {
            setDeltaMovement(Vec3.ZERO);
            releaseTerminalWreck(level);
            return;
        }
        // Capped before incrementing, so the counter stops at Integer.MAX_VALUE instead of
        // wrapping.
        sinkingTicks = Math.min(Integer.MAX_VALUE - 1, sinkingTicks) + 1;
        int turns = Math.floorMod(Math.round(getYRot() / 90.0F), 4);
        if (!sinkingTargetInitialized) {
            OptionalInt target = ShipSeabedPlacement.findAnchorY(
                    level, blockPosition(), turns, buildSnapshot.cells().keySet());
            // No seabed found yet: the hull waits in place and searches again next tick.
            if (target.isEmpty()) {
                setDeltaMovement(Vec3.ZERO);
                return;
            }
            sinkingTargetY = target.getAsInt();
            sinkingTargetInitialized = true;
        }
        // Descends by DESCENT_PER_TICK without passing the target: if the step would land below
        // the target, the hull stops on the target Y.
        double nextY = Math.max(sinkingTargetY, getY() - ShipSeabedPlacement.DESCENT_PER_TICK);
        setPos(getX(), nextY, getZ());
        setDeltaMovement(Vec3.ZERO);
        if (nextY <= sinkingTargetY && sinkingTicks >= SINKING_DURATION_TICKS) {
            BlockPos anchor = new BlockPos(getBlockX(), sinkingTargetY, getBlockZ());
            BrigCompositionLifecycle.Result result = compositionLifecycle.materializeWreck(level, anchor, turns);
            lastAnchorAttemptStatus = result.status();
            if (result.succeeded()) {
                releaseTerminalWreck(level);
            }
        }
    }

    boolean releaseTerminalSelectiveForTest(ServerLevel level, Runnable callback) {
        return compositionLifecycle.releaseTerminalSelective(
                level, ShipWreckCleanup::removeFromWreck, callback);
    }

    /**
     * The refund gathers fitted blocks, furnace-upgrade appliers, scuttle refunds (once, when
     * scuttled) and workstation contents. Transfer into wreck storage is tried first, with an
     * overflow position used only if that fails. The transfer commits inside the release callback,
     * removing the entity through super.remove so this class's remove and drop path are skipped.
     */
    private boolean releaseTerminalWreck(ServerLevel level) {
        List<BlockPos> storage = compositionLifecycle.wreckStoragePositions(level);
        List<ItemStack> refund = new ArrayList<>();
        List<ItemStack> fittedBlocks = compositionLifecycle.fittedBlockRefunds();
        if (fittedBlocks == null) {
            return false;
        }
        refund.addAll(fittedBlocks);
        refund.addAll(buildSnapshot.optionalFurnaceUpgradeAppliers());
        if (lossCause == ShipLossCause.SCUTTLE && !cargoDropped) {
            refund.addAll(ShipScuttleRefunds.forShip(hullProfile.replacementShipClass()));
        }
        // Workstation contents must be readable before any transfer is prepared.
        List<ItemStack> workstationContents = compositionLifecycle.workstationContents(level);
        if (workstationContents == null) {
            return false;
        }
        refund.addAll(workstationContents);
        ShipWreckCargoTransfer.Transfer prepared =
                ShipWreckCargoTransfer.prepare(level, storage, this, refund);
        ShipWreckCargoTransfer.Transfer transfer = prepared == null && !refund.isEmpty()
                ? ShipWreckCargoTransfer.prepareWithOverflow(
                level, storage, this, refund, compositionLifecycle.wreckOverflowPosition(level))
                : prepared;
        if (transfer == null) {
            return false;
        }
        return compositionLifecycle.releaseTerminalSelective(
                level, ShipWreckCleanup::removeFromWreck, () -> {
                    transfer.commit(() -> super.remove(RemovalReason.KILLED));
                    cargoDropped = true;
                });
    }

    /**
     * Resolves the physical controller and vacancy recovery, then the active authority and its
     * intent. Sails and fire follow, then locomotion sets yaw and horizontal velocity.
     */
    private void tickServerMotion(ServerLevel level) {
        long now = level.getGameTime();
        ServerPlayer occupiedController = getControllingPassenger() instanceof ServerPlayer player
                && hasControlAuthority(player) ? player : null;
        if (occupiedController != null) {
            physicalHelmVacancyRecoveryArmed = true;
        }
        // Once a helm rider has left a traveling hull, the hull lowers its sails, drops authority
        // and tries to anchor where it floats.
        if (occupiedController == null && physicalHelmVacancyRecoveryArmed
                && !compositionLifecycle.isMaterialized() && travelingWaterlineInitialized) {
            sailSetting = SailSetting.LOWERED;
            motionAuthorityId = null;
            lastAcceptedControlTick = Long.MIN_VALUE;
            tryMaterializeAtCurrentLocation(level);
        }
        // The authority stays active for the expiry window: last accepted at 100 is active through
        // tick 140 and inactive at 141.
        UUID activeAuthority = motionAuthorityId != null
                && lastAcceptedControlTick != Long.MIN_VALUE
                && now >= lastAcceptedControlTick
                && now - lastAcceptedControlTick <= CONTROL_EXPIRY_TICKS ? motionAuthorityId : null;
        ControlIntent intent = controls.current(activeAuthority, now, CONTROL_EXPIRY_TICKS);
        // Commands take effect only from the rider who is both the active authority and the
        // controlling passenger; otherwise controller is null.
        ServerPlayer controller = getControllingPassenger() instanceof ServerPlayer player
                && activeAuthority != null && activeAuthority.equals(player.getUUID())
                && hasControlAuthority(player) ? player : null;
        applySailCommand(level, controller, intent.sailCommand());
        if (intent.fireCannon() && controller != null) {
            queueHelmFire(level, controller, now);
        }
        processQueuedFireRequests(level, now);
        controls.retainContinuous(intent);
        // Speed is requested only while traveling under active authority in navigable fluid, from
        // the runtime profile when present or the replacement class otherwise.
        double targetSpeed = activeAuthority != null && !compositionLifecycle.isMaterialized()
                && hasNavigableFluidContact()
                ? runtimeEngine == null
                ? hullProfile.replacementShipClass().targetSpeedBlocksPerTick(sailSetting)
                : runtimeEngine.locomotionProfile().targetSpeed(sailSetting) : 0.0D;
        controlledPropulsion = targetSpeed > 0.0D && (hullProfile == ArmedShipHullProfile.BRIG
                || hullProfile == ArmedShipHullProfile.GALLEON);
        Vec3 movement = getDeltaMovement();
        // The step starts from the current horizontal speed and yaw.
        LocomotionModel.MotionStep step = locomotion.step(new LocomotionModel.MotionState(
                        Math.hypot(movement.x, movement.z), getYRot()),
                intent, targetSpeed);
        setYRot(step.yawDegrees());
        double radians = Math.toRadians(step.yawDegrees());
        double authoredForward = hullProfile.motionForwardSign();
        // Yaw 0 moves toward negative Z and yaw 90 toward positive X, scaled by the profile's
        // forward sign.
        setDeltaMovement(Math.sin(radians) * step.forwardSpeedBlocksPerTick() * authoredForward,
                movement.y,
                -Math.cos(radians) * step.forwardSpeedBlocksPerTick() * authoredForward);
        observedSpeed = (float) step.forwardSpeedBlocksPerTick();
        setPaddleState(false, false);
    }

    /**
     * Refuses requests dated in the future, from other levels or from non-riders. The weapon must
     * be the single weapon of the requester's station and the requester must still be an active
     * requester for it.
     */
    @Override
    public boolean queueRuntimeWeaponFire(ServerLevel level, ServerPlayer controller, String weaponId,
                                          long requestTick) {
        if (level == null || controller == null || weaponId == null
                || level != level() || requestTick < 0L || requestTick > level.getGameTime()
                || controller.getVehicle() != this) {
            return false;
        }
        return weaponForOccupiedStation(controller.getUUID())
                .filter(weapon -> weapon.weaponId().equals(weaponId))
                .filter(weapon -> isActiveRuntimeWeaponRequester(controller, weapon))
                .map(weapon -> queueFireRequest(weapon.weaponId(), controller.getUUID(), requestTick))
                .orElse(false);
    }

    /**
     * Only the helm-assigned rider with control authority and runtime weapons can queue, and a
     * repeat for the same tick returns false.
     */
    private boolean queueHelmFire(ServerLevel level, ServerPlayer controller, long requestTick) {
        if (level == null || controller == null || level != level() || requestTick < 0L
                || weaponControl == null || weaponFireControl == null
                || !hasControlAuthority(controller)
                || stationAssignments.get(controller.getUUID()) != BrigStation.HELM) {
            return false;
        }
        return pendingHelmFireRequests.computeIfAbsent(requestTick, ignored -> new LinkedHashSet<>())
                .add(controller.getUUID());
    }

    /**
     * Returns false when the same player already asked for the same weapon on that tick.
     */
    private boolean queueFireRequest(String weaponId, UUID controllerId, long requestTick) {
        Map<String, LinkedHashSet<UUID>> tickRequests =
                pendingFireRequests.computeIfAbsent(requestTick, ignored -> new LinkedHashMap<>());
        return tickRequests.computeIfAbsent(weaponId, ignored -> new LinkedHashSet<>()).add(controllerId);
    }

    /**
     * Due ticks are handled oldest first. For each tick, the first valid helm requester fires the
     * selected salvo, adding itself as requester for every salvo weapon. Those weapons are then
     * removed so the remaining individual requests fire once each in runtime weapon order.
     */
    public void processQueuedFireRequests(ServerLevel level, long serverTick) {
        if (level == null || level != level() || serverTick < 0L || runtimeEngine == null || weaponControl == null
                || weaponFireControl == null) {
            return;
        }
        if (pendingFireRequests.isEmpty() && pendingHelmFireRequests.isEmpty()) {
            return;
        }
        SortedSet<Long> dueTicks = new TreeSet<>();
        pendingFireRequests.keySet().stream().filter(tick -> tick <= serverTick).forEach(dueTicks::add);
        pendingHelmFireRequests.keySet().stream().filter(tick -> tick <= serverTick).forEach(dueTicks::add);
        for (long requestTick : dueTicks) {
            Map<String, LinkedHashSet<UUID>> requests = pendingFireRequests.remove(requestTick);
            // Copied so salvo requests can be added and removed without touching the removed queue
            // entry.
            requests = requests == null ? new LinkedHashMap<>() : new LinkedHashMap<>(requests);
            Set<UUID> helmRequests = pendingHelmFireRequests.remove(requestTick);
            UUID helmRequester = helmRequests == null ? null : helmRequests.stream()
                    .filter(id -> level.getPlayerByUUID(id) instanceof ServerPlayer player
                            && hasWeaponControlAuthority(player))
                    .findFirst()
                    .orElse(null);
            if (helmRequester != null) {
                for (RuntimeWeaponDefinition weapon : weaponControl.selectedSalvo().weapons()) {
                    requests.computeIfAbsent(weapon.weaponId(), ignored -> new LinkedHashSet<>()).add(helmRequester);
                }
                Map<String, ServerPlayer> controllers = resolvedWeaponControllers(level, requests);
                ServerPlayer helm = level.getPlayerByUUID(helmRequester) instanceof ServerPlayer player
                        ? player : null;
                lastSalvoResult = weaponFireControl.fireSelected(
                        weaponControl, helm, serverTick, runtimeTransactionPort(level, controllers));
                playAcceptedFireSounds(level, lastSalvoResult.firedCount());
                for (RuntimeWeaponDefinition weapon : weaponControl.selectedSalvo().weapons()) {
                    requests.remove(weapon.weaponId());
                }
            }
            for (RuntimeWeaponDefinition weapon : runtimeWeapons()) {
                Set<UUID> requesters = requests.get(weapon.weaponId());
                if (requesters == null || requesters.isEmpty()) {
                    continue;
                }
                Map<String, ServerPlayer> controllers =
                        resolvedWeaponControllers(level, Map.of(weapon.weaponId(), requesters));
                RuntimeWeaponFireControl.MemberResult result = weaponFireControl.fireWeapon(
                        weapon.weaponId(), weaponControl.elevationDegrees(weapon.fireGroup()),
                        controllers.get(weapon.weaponId()), serverTick,
                        runtimeTransactionPort(level, controllers));
                if (result.rejection() == RuntimeWeaponFireControl.Rejection.NONE) {
                    playAcceptedFireSounds(level, 1);
                }
            }
        }
    }

    /**
     * Fires one weapon immediately for the given controller, outside the queue, and returns
     * UNKNOWN_WEAPON when there is no engine or no such weapon.
     */
    RuntimeWeaponFireControl.MemberResult fireRuntimeWeapon(ServerLevel level, ServerPlayer controller,
                                                            String weaponId, long serverTick) {
        if (runtimeEngine == null || weaponControl == null || weaponFireControl == null) {
            return new RuntimeWeaponFireControl.MemberResult(
                    weaponId, RuntimeWeaponFireControl.Rejection.UNKNOWN_WEAPON);
        }
        RuntimeWeaponDefinition weapon;
        try {
            weapon = runtimeEngine.requireWeapon(weaponId);
        } catch (IllegalArgumentException unknown) {
            return new RuntimeWeaponFireControl.MemberResult(
                    weaponId, RuntimeWeaponFireControl.Rejection.UNKNOWN_WEAPON);
        }
        Map<String, Set<UUID>> request = Map.of(weaponId, Set.of(controller.getUUID()));
        Map<String, ServerPlayer> controllers = resolvedWeaponControllers(level, request);
        RuntimeWeaponFireControl.MemberResult result = weaponFireControl.fireWeapon(
                weaponId, weaponControl.elevationDegrees(weapon.fireGroup()), controller, serverTick,
                runtimeTransactionPort(level, controllers));
        if (result.rejection() == RuntimeWeaponFireControl.Rejection.NONE) {
            playAcceptedFireSounds(level, 1);
        }
        return result;
    }

    public long weaponNextAllowedTick(String weaponId) {
        return weaponFireControl == null || weaponId == null ? 0L : weaponFireControl.cooldownReadyTick(weaponId);
    }

    /**
     * A station tied to zero weapons or to more than one yields no weapon.
     */
    private Optional<RuntimeWeaponDefinition> weaponForOccupiedStation(UUID playerId) {
        if (runtimeEngine == null) {
            return Optional.empty();
        }
        Optional<String> stationId = runtimeEngine.stations().stationId(playerId);
        if (stationId.isEmpty()) {
            return Optional.empty();
        }
        List<RuntimeWeaponDefinition> matches = runtimeEngine.weaponsForStation(stationId.orElseThrow());
        return matches.size() == 1 ? Optional.of(matches.getFirst()) : Optional.empty();
    }

    /**
     * For each requested weapon, its own station's occupant is chosen if they asked, otherwise the
     * helm occupant if they asked. The choice is kept only if that player is online and still an
     * active requester.
     */
    private Map<String, ServerPlayer> resolvedWeaponControllers(ServerLevel level,
                                                                Map<String, ? extends Set<UUID>> requests) {
        if (runtimeEngine == null) {
            return Map.of();
        }
        Map<String, ServerPlayer> controllers = new LinkedHashMap<>();
        String helmStationId = runtimeEngine.stations().requireHelm().stationId();
        UUID helmOccupant = runtimeEngine.stations().occupant(helmStationId).orElse(null);
        for (RuntimeWeaponDefinition weapon : runtimeWeapons()) {
            Set<UUID> requesters = requests.get(weapon.weaponId());
            if (requesters == null || requesters.isEmpty()) {
                continue;
            }
            UUID assigned = runtimeEngine.stations().occupant(weapon.stationId()).orElse(null);
            UUID selected = assigned != null && requesters.contains(assigned) ? assigned : null;
            if (selected == null && helmOccupant != null && requesters.contains(helmOccupant)) {
                selected = helmOccupant;
            }
            if (selected != null && level.getPlayerByUUID(selected) instanceof ServerPlayer controller
                    && isActiveRuntimeWeaponRequester(controller, weapon)) {
                controllers.put(weapon.weaponId(), controller);
            }
        }
        return Map.copyOf(controllers);
    }

    /**
     * A player qualifies at the weapon's own station, or at the helm while being the controlling
     * passenger.
     */
    private boolean isActiveRuntimeWeaponRequester(ServerPlayer controller, RuntimeWeaponDefinition weapon) {
        if (runtimeEngine == null || controller == null || controller.level() != level()
                || controller.getVehicle() != this || isRemoved() || sinking) {
            return false;
        }
        String stationId = runtimeEngine.stations().stationId(controller.getUUID()).orElse(null);
        return weapon.stationId().equals(stationId)
                || (runtimeEngine.stations().requireHelm().stationId().equals(stationId)
                && getControllingPassenger() == controller);
    }

    /**
     * The port answers fire-control questions from the resolved controllers. Only weapons with
     * zero traverse and an elevation inside their range pass the safety check.
     */
    private RuntimeWeaponFireControl.TransactionPort<ServerPlayer> runtimeTransactionPort(
            ServerLevel level, Map<String, ServerPlayer> controllers) {
        return new RuntimeWeaponFireControl.TransactionPort<>() {
            @Override
            public boolean authorized(RuntimeWeaponDefinition weapon, ServerPlayer ignored) {
                return controllers.containsKey(weapon.weaponId());
            }

            @Override
            public boolean safe(RuntimeWeaponDefinition weapon, double elevationDegrees, ServerPlayer ignored) {
                return weapon.traverse().isZero() && weapon.elevation().contains(elevationDegrees);
            }

            @Override
            public Optional<RuntimeWeaponFireControl.HeldRound> reserve(RuntimeWeaponDefinition weapon,
                                                                        ServerPlayer ignored) {
                ServerPlayer controller = controllers.get(weapon.weaponId());
                return controller == null ? Optional.empty() : reserveRuntimeRound(controller);
            }

            @Override
            public Optional<RuntimeWeaponFireControl.ProvisionalProjectile> spawn(RuntimeWeaponDefinition weapon,
                                                                                  double elevationDegrees,
                                                                                  ServerPlayer ignored) {
                ServerPlayer controller = controllers.get(weapon.weaponId());
                if (controller == null || !isActiveRuntimeWeaponRequester(controller, weapon)) {
                    return Optional.empty();
                }
                ManualCannonConfig cannonConfig = ManualCannonConfig.decode(weapon);
                RuntimeWeaponWorldGeometry.FiringSolution solution =
                        RuntimeWeaponWorldGeometry.solve(position(), getYRot(), getBoundingBox(),
                                weapon, elevationDegrees);
                // The projectile records the source hull and inherits the ship's velocity. Its
                // handle discards it if the fire transaction is rolled back.
                RoveCannonballEntity projectile = new RoveCannonballEntity(level, controller);
                projectile.setSourceShipId(getUUID());
                projectile.setLifetimeTicks(cannonConfig.projectileLifetimeTicks());
                projectile.setPos(solution.muzzleWorld());
                Vec3 direction = solution.directionWorld();
                projectile.shoot(direction.x, direction.y, direction.z,
                        (float) cannonConfig.launchPower(), (float) cannonConfig.inaccuracy());
                projectile.setDeltaMovement(projectile.getDeltaMovement().add(getDeltaMovement()));
                return level.addFreshEntity(projectile)
                        ? Optional.of(projectile::discard) : Optional.empty();
            }
        };
    }

    /**
     * Ammunition comes first from ship cargo, then free for players with infinite materials, then
     * from the controller's inventory. A commit takes one round only if the slot still holds
     * cannonballs at the count seen when the round was reserved. Each handle resolves once, and
     * any later commit returns false.
     */
    private Optional<RuntimeWeaponFireControl.HeldRound> reserveRuntimeRound(ServerPlayer controller) {
        int shipSlot = findAmmunition(cargo);
        if (shipSlot >= 0) {
            int reservedCount = cargo.getItem(shipSlot).getCount();
            return Optional.of(new RuntimeWeaponFireControl.HeldRound() {
                private boolean resolved;

                @Override
                public boolean commit() {
                    ItemStack current = cargo.getItem(shipSlot);
                    if (resolved || !current.is(RoveRegistries.CANNONBALL_ITEM.get())
                            || current.getCount() != reservedCount) {
                        resolved = true;
                        return false;
                    }
                    current.shrink(1);
                    cargo.setChanged();
                    resolved = true;
                    return true;
                }

                @Override
                public void cancel() {
                    resolved = true;
                }
            });
        }
        if (controller.hasInfiniteMaterials()) {
            return Optional.of(new RuntimeWeaponFireControl.HeldRound() {
                private boolean resolved;

                @Override
                public boolean commit() {
                    if (resolved) {
                        return false;
                    }
                    resolved = true;
                    return true;
                }

                @Override
                public void cancel() {
                    resolved = true;
                }
            });
        }
        Inventory inventory = controller.getInventory();
        int playerSlot = findAmmunition(inventory);
        if (playerSlot < 0) {
            return Optional.empty();
        }
        int reservedCount = inventory.getItem(playerSlot).getCount();
        return Optional.of(new RuntimeWeaponFireControl.HeldRound() {
            private boolean resolved;

            @Override
            public boolean commit() {
                ItemStack current = inventory.getItem(playerSlot);
                if (resolved || !current.is(RoveRegistries.CANNONBALL_ITEM.get())
                        || current.getCount() != reservedCount) {
                    resolved = true;
                    return false;
                }
                current.shrink(1);
                inventory.setChanged();
                resolved = true;
                return true;
            }

            @Override
            public void cancel() {
                resolved = true;
            }
        });
    }

    /**
     * Returns the first slot holding cannonballs, or -1 when none do.
     */
    private static int findAmmunition(Container inventory) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && stack.is(RoveRegistries.CANNONBALL_ITEM.get())) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Plays one explosion sound per accepted shot.
     */
    private void playAcceptedFireSounds(ServerLevel level, int count) {
        for (int index = 0; index < count; index++) {
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 0.8F, 1.15F);
        }
    }

    /**
     * Deploying sails while anchored must depart first: failure is reported and the setting is
     * left unchanged. A reconciled departure is reported along with the erased blocks. Lowering
     * the sails while traveling then tries to anchor at once.
     */
    private void applySailCommand(ServerLevel level, @Nullable ServerPlayer controller,
                                  ControlIntent.SailCommand command) {
        if (command == ControlIntent.SailCommand.NONE) {
            return;
        }
        SailSetting next = switch (command) {
            case NONE -> sailSetting;
            case INCREASE -> sailSetting.increase();
            case DECREASE -> sailSetting.decrease();
            default -> sailSetting;
        };
        if (compositionLifecycle.isMaterialized() && next.deployed()) {
            // Leave the anchored composition before the sails deploy.
            BrigCompositionLifecycle.Result departure = compositionLifecycle.depart(level);
            if (departure.status() == BrigCompositionLifecycle.Status.SUCCESS_RECONCILED) {
                LifecycleTransitionDiagnostics.reportDepartureReconciliation(
                        this, controller, departure.erasedBlocks(),
                        compositionLifecycle.lastDepartureReconciliationPosition());
            }
            if (!departure.succeeded()) {
                LifecycleTransitionDiagnostics.reportDepartureFailure(
                        this, controller, departure.status(), departure.position());
                return;
            }
            travelingWaterlineInitialized = true;
            travelingWaterlineY = departure.position().getY();
        }
        sailSetting = next;
        if (!sailSetting.deployed() && !compositionLifecycle.isMaterialized()) {
            tryMaterializeAtCurrentLocation(level);
        }
    }

    /**
     * The requested origin uses the floored waterline when known, so a waterline of 62.7 requests
     * Y 62. Success records the placed Y, disarms vacancy recovery and stops all motion.
     */
    private boolean tryMaterializeAtCurrentLocation(ServerLevel level) {
        int quarterTurns = Math.floorMod(Math.round(getYRot() / 90.0F), 4);
        int waterlineY = travelingWaterlineInitialized
                ? (int) Math.floor(travelingWaterlineY)
                : BlockPos.containing(position()).getY();
        BlockPos requested = new BlockPos(
                BlockPos.containing(position()).getX(), waterlineY,
                BlockPos.containing(position()).getZ()
        );
        BrigCompositionLifecycle.Result result = compositionLifecycle.materialize(
                level, requested, quarterTurns
        );
        lastAnchorAttemptStatus = result.status();
        if (!result.succeeded()) {
            return false;
        }
        travelingWaterlineInitialized = true;
        travelingWaterlineY = result.position().getY();
        physicalHelmVacancyRecoveryArmed = false;
        sailSetting = SailSetting.LOWERED;
        observedSpeed = 0.0F;
        setDeltaMovement(Vec3.ZERO);
        return true;
    }

    /**
     * Scans every block cell overlapping the box, reaching 0.001 below its bottom and skipping
     * unloaded chunks. A boat-capable fluid counts when its surface rises above that bottom.
     * Client calls always return false.
     */
    public boolean hasNavigableFluidContact() {
        AABB bounds = getBoundingBox();
        int minimumX = (int) Math.floor(bounds.minX);
        int maximumX = (int) Math.ceil(bounds.maxX);
        int minimumY = (int) Math.floor(bounds.minY - 0.001D);
        int maximumY = (int) Math.ceil(bounds.maxY);
        int minimumZ = (int) Math.floor(bounds.minZ);
        int maximumZ = (int) Math.ceil(bounds.maxZ);
        BlockPos.MutableBlockPos position = fluidContactPosition;
        for (int x = minimumX; x < maximumX; x++) {
            for (int y = minimumY; y < maximumY; y++) {
                for (int z = minimumZ; z < maximumZ; z++) {
                    position.set(x, y, z);
                    if (!(level() instanceof ServerLevel level)
                            || !RoveLoadedChunkAccess.contains(level, position)) {
                        continue;
                    }
                    FluidState fluid = level().getFluidState(position);
                    double fluidSurface = y + fluid.getHeight(level(), position);
                    if (canBoatInFluid(fluid) && fluidSurface > bounds.minY - 0.001D
                            && y < bounds.maxY) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The Container methods below delegate to the shared cargo store.
     */
    @Override
    public int getContainerSize() {
        return cargo.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        return cargo.getItem(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        return cargo.removeItem(slot, count);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return cargo.removeItemNoUpdate(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        cargo.setItem(slot, stack);
    }

    @Override
    public void setChanged() {
        cargo.setChanged();
    }

    /**
     * A player within reach of the entity qualifies. When materialized, so does one within reach
     * of any owned chest anchor or of the owned repair barrel.
     */
    @Override
    public boolean stillValid(Player player) {
        if (player == null || !isAlive() || isSinking()
                || player.level() != level() || player.isSpectator()) {
            return false;
        }
        if (player.distanceToSqr(this) <= MAX_CHEST_ACCESS_DISTANCE_SQUARED) {
            return true;
        }
        if (!compositionLifecycle.isMaterialized()) {
            return false;
        }
        for (BrigChestBindings.Anchor anchor : hullProfile.chestAccessAnchors()) {
            BlockPos chest = chestAnchorBlock(anchor);
            if (compositionLifecycle.ownsWorldCell(chest)
                    && player.distanceToSqr(Vec3.atCenterOf(chest)) <= MAX_CHEST_ACCESS_DISTANCE_SQUARED) {
                return true;
            }
        }
        BlockPos repair = compositionLifecycle.toWorld(hullProfile == ArmedShipHullProfile.GALLEON
                ? new BlockPos(1, 8, 9) : new BlockPos(1, 5, -8));
        return isRepairBarrelCell(repair) && compositionLifecycle.ownsWorldCell(repair)
                && level().getBlockState(repair).is(Blocks.BARREL)
                && player.distanceToSqr(Vec3.atCenterOf(repair)) <= MAX_CHEST_ACCESS_DISTANCE_SQUARED;
    }

    @Override
    public void startOpen(ContainerUser user) {
        cargo.startOpen(user);
    }

    @Override
    public void stopOpen(ContainerUser user) {
        cargo.stopOpen(user);
    }

    @Override
    public void clearContent() {
        cargo.clearContent();
    }

    /**
     * Spectators cannot open a hull whose loot has not been generated. Otherwise the loot is
     * unpacked before the paged menu is built.
     */
    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        if (lootTable != null && player.isSpectator()) {
            return null;
        }
        unpackChestVehicleLootTable(player);
        return new PagedCargoMenu(containerId, inventory, this);
    }

    @Override
    public @Nullable ResourceKey<LootTable> getContainerLootTable() {
        return lootTable;
    }

    @Override
    public void setContainerLootTable(@Nullable ResourceKey<LootTable> lootTable) {
        this.lootTable = lootTable;
    }

    @Override
    public long getContainerLootTableSeed() {
        return lootTableSeed;
    }

    @Override
    public void setContainerLootTableSeed(long lootTableSeed) {
        this.lootTableSeed = lootTableSeed;
    }

    @Override
    public NonNullList<ItemStack> getItemStacks() {
        return cargo.itemStacks();
    }

    @Override
    public void clearItemStacks() {
        cargo.resetItemStacks();
    }

    /**
     * Non-destroying removals skip the terminal release and finish directly.
     */
    @Override
    public void remove(RemovalReason reason) {
        // Destroying removals release the materialized cells before the entity is removed.
        if (reason.shouldDestroy() && level() instanceof ServerLevel serverLevel) {
            compositionLifecycle.releaseTerminal(serverLevel, () -> finishRemoval(reason));
            return;
        }
        finishRemoval(reason);
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }

    /**
     * Contents drop at most once, only for destroying removals, and only when the entity-drops
     * game rule allows it.
     */
    private void finishRemoval(RemovalReason reason) {
        pendingCannonDismounts.clear();
        if (!cargoDropped && reason.shouldDestroy() && level() instanceof ServerLevel serverLevel
                && serverLevel.getGameRules().get(GameRules.ENTITY_DROPS)) {
            cargoDropped = true;
            Containers.dropContents(serverLevel, this, this);
        }
        super.remove(reason);
    }
}
