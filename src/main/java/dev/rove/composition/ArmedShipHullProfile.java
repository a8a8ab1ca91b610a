/*
 * Defines the two armed hull profiles, each bundling the hull's canonical block placements with
 * the cells and anchors where crew stand, sit, open storage and pivot cannons, plus its cargo
 * capacity and a maximum health read from the current fleet catalog. The constructor copies every
 * supplied map and list into immutable form, derives the active cannon list in Cannon declaration
 * order, and then runs validateProfileFacts, so an inconsistent profile fails while the enum
 * initializes instead of at play time. chestAccessAnchors extends the authored storage anchors
 * with every other chest cell in the hull. sharedStorageAliases maps those extra cells onto the
 * first authored anchor, and additionalProtectedCells combines station access cells with all chest
 * access cells.
 */
package dev.rove.composition;

import dev.rove.inventory.BrigChestBindings;
import dev.rove.platform.runtime.ArmedHullHealthConfig;
import dev.rove.platform.runtime.PlatformRuntimeCatalog;
import dev.rove.registry.RoveRegistries;
import dev.rove.station.BrigStation;
import dev.rove.station.BrigWeaponSafety;
import dev.rove.vehicle.ReplacementShipClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Ship identity, interaction surfaces, and storage profiles for the two hulls. */
public enum ArmedShipHullProfile {
    /**
     * Waterline surface 1 and the Brig chest anchor list; maximum health is read once when the
     * enum initializes, so later catalog changes are not seen by this constant.
     */
    BRIG(
            "Brig",
            "brig-axiom-m8r2-b4549cd6",
            "B4549CD63E8944281BA26CDCD871692D2819CF8B9F368168061599F6DE60717B",
            "brig-axiom-r1-9b769785",
            CanonicalCompositions.BRIG_ROVE16, 1, ReplacementShipClass.BRIG.cargoSlots(),
            brigStationAccess(), brigPassengerAnchors(), BrigChestBindings.ANCHORS, brigCannonPivots(),
            currentMaximumHullHealth("rove:brig")),
    /**
     * Waterline surface 0; validation requires cargoSlots to equal 12 galleon chest anchors × 27 =
     * 324, or initialization throws.
     */
    GALLEON(
            "Galleon",
            "galleon-axiom-m8r2-a2800e2e",
            "A2800E2E8C343AC8B1CF77CA62A60312B4C136FC92235F6CF32338143029FDC3",
            "galleon-axiom-m8r2-a2800e2e",
            CanonicalCompositions.GALLEON_ROVE16, 0, ReplacementShipClass.GALLEON.cargoSlots(),
            galleonStationAccess(), galleonPassengerAnchors(), galleonChestAnchors(), galleonCannonPivots(),
            currentMaximumHullHealth("rove:galleon"));

    private final String displayName;
    private final String layoutId;
    private final String recipeSha256;
    private final String persistenceLayoutId;
    private final CanonicalCompositions.Loaded canonical;
    /**
     * Local Y of the water surface relative to the hull origin, as given per constant.
     */
    private final int waterlineSurfaceY;
    private final int cargoSlots;
    private final Map<BrigStation, BlockPos> stationAccess;
    private final Map<BrigStation, BrigStation.LocalAnchor> passengerAnchors;
    private final List<BrigChestBindings.Anchor> chestAnchors;
    /**
     * The keys of this map decide which cannons the hull has; cannons without a pivot are
     * inactive.
     */
    private final Map<BrigWeaponSafety.Cannon, BrigWeaponSafety.MountPivot> cannonPivots;
    /**
     * Subset of Cannon.values() that has a pivot, kept in enum declaration order.
     */
    private final List<BrigWeaponSafety.Cannon> activeCannons;

    private final float maximumHullHealth;

    /**
     * Looks up the ship's fleet definition, decodes its health entry and keeps only the maximum
     * value.
     */
    private static float currentMaximumHullHealth(String shipId) {
        return ArmedHullHealthConfig.decode(PlatformRuntimeCatalog.currentFleet()
                        .requireDefinition(shipId).health())
                .maximum();
    }

    ArmedShipHullProfile(
            String displayName, String layoutId, String recipeSha256, String persistenceLayoutId,
            CanonicalCompositions.Loaded canonical, int waterlineSurfaceY, int cargoSlots,
            Map<BrigStation, BlockPos> stationAccess, Map<BrigStation, BrigStation.LocalAnchor> passengerAnchors,
            List<BrigChestBindings.Anchor> chestAnchors,
            Map<BrigWeaponSafety.Cannon, BrigWeaponSafety.MountPivot> cannonPivots,
            float maximumHullHealth) {
        this.displayName = displayName;
        this.layoutId = layoutId;
        this.recipeSha256 = recipeSha256;
        this.persistenceLayoutId = persistenceLayoutId;
        this.canonical = canonical;
        this.waterlineSurfaceY = waterlineSurfaceY;
        this.cargoSlots = cargoSlots;
        // Map.copyOf yields unmodifiable maps and drops the EnumMap ordering, which is why
        // activeCannons is rebuilt from Cannon.values() below.
        this.stationAccess = Map.copyOf(stationAccess);
        this.passengerAnchors = Map.copyOf(passengerAnchors);
        this.chestAnchors = List.copyOf(chestAnchors);
        this.cannonPivots = Map.copyOf(cannonPivots);
        this.activeCannons = Arrays.stream(BrigWeaponSafety.Cannon.values())
                .filter(this.cannonPivots::containsKey).toList();
        this.maximumHullHealth = maximumHullHealth;
        // Runs last because the checks read every field assigned above.
        validateProfileFacts();
    }

    public String displayName() { return displayName; }
    /**
     * Relies on ReplacementShipClass having constants with the same names; valueOf throws
     * IllegalArgumentException otherwise.
     */
    public ReplacementShipClass replacementShipClass() {
        return ReplacementShipClass.valueOf(name());
    }
    public String layoutId() { return layoutId; }
    public String recipeSha256() { return recipeSha256; }
    public String persistenceLayoutId() { return persistenceLayoutId; }
    public Map<BlockPos, CanonicalCompositions.Placement> placements() { return canonical.placements(); }
    /**
     * Projects each placement to its block state; the final Map.copyOf means callers get no
     * particular iteration order.
     */
    public Map<BlockPos, BlockState> states() {
        LinkedHashMap<BlockPos, BlockState> states = new LinkedHashMap<>();
        placements().forEach((position, placement) -> states.put(position, placement.state()));
        return Map.copyOf(states);
    }
    public int waterlineSurfaceY() { return waterlineSurfaceY; }
    /**
     * Any constant other than BRIG takes the Galleon boarding position.
     */
    public BlockPos boardingWaterFeet() {
        return this == BRIG
                ? BrigBlockComposition.BOARDING_WATER_FEET
                : GalleonBlockComposition.BOARDING_WATER_FEET;
    }
    public int cargoSlots() { return cargoSlots; }
    public Map<BrigStation, BlockPos> stationAccess() { return stationAccess; }
    public Set<BrigStation> activeStations() { return stationAccess.keySet(); }
    /**
     * Throws for a station the hull lacks, for example CANNON_PORT_3 on the Brig, whose access map
     * stops at the second cannon on each side.
     */
    public BrigStation.LocalAnchor passengerAnchor(BrigStation station) {
        BrigStation.LocalAnchor anchor = passengerAnchors.get(station);
        if (anchor == null) throw new IllegalArgumentException(displayName + " has no station " + station);
        return anchor;
    }

    public List<BrigChestBindings.Anchor> chestAnchors() { return chestAnchors; }

    /**
     * Every authored physical container is independently openable. Existing storage anchors are kept
     * first (and therefore keep their original IDs); per-container anchors only distinguish additional
     * physical cells and do not receive their own cargo/ammunition stream.
     */
    public List<BrigChestBindings.Anchor> chestAccessAnchors() {
        // Authored anchors go first so they keep their positions and ids at the front of the list.
        ArrayList<BrigChestBindings.Anchor> access = new ArrayList<>(chestAnchors);
        // Sorting by Y, then Z, then X gives the added anchors a stable order, independent of the
        // placement map's iteration order.
        canonical.placements().entrySet().stream()
                .filter(entry -> isPhysicalContainer(entry.getValue().state()))
                .sorted(Comparator.<Map.Entry<BlockPos, CanonicalCompositions.Placement>>comparingInt(
                                entry -> entry.getKey().getY())
                        .thenComparingInt(entry -> entry.getKey().getZ())
                        .thenComparingInt(entry -> entry.getKey().getX()))
                .forEach(entry -> {
                    BlockPos position = entry.getKey();
                    // Duplicates are detected by coordinates alone, so an authored anchor of any
                    // kind suppresses a generated one at the same cell.
                    boolean existing = access.stream().anyMatch(anchor ->
                            anchor.localX() == position.getX()
                                    && anchor.localY() == position.getY()
                                    && anchor.localZ() == position.getZ());
                    if (!existing) {
                        // Id built from the coordinates with minus signs replaced, for example a
                        // chest at (-3, 0, 5) becomes shared_access_n3_0_5; every generated anchor
                        // is typed CARGO.
                        access.add(chest(("shared_access_" + position.getX() + "_"
                                        + position.getY() + "_" + position.getZ())
                                        .replace('-', 'n'),
                                position.getX(), position.getY(), position.getZ(),
                                BrigChestBindings.Kind.CARGO));
                    }
                });
        // Rebuilt on every call, and sharedStorageAliases and additionalProtectedCells each call
        // it again.
        return List.copyOf(access);
    }

    /** Secondary open cells route to the first original backing chest. */
    public Map<BrigChestBindings.Anchor, BrigChestBindings.Anchor> sharedStorageAliases() {
        Map<BrigChestBindings.Anchor, BrigChestBindings.Anchor> aliases = new LinkedHashMap<>();
        // Never empty here, because validation demands at least one ammunition anchor; for the
        // Galleon this is cargo_port_1.
        BrigChestBindings.Anchor backing = chestAnchors.getFirst();
        for (BrigChestBindings.Anchor anchor : chestAccessAnchors()) {
            // Only generated anchors become aliases; authored anchors keep their own storage.
            if (!chestAnchors.contains(anchor)) aliases.put(anchor, backing);
        }
        return Map.copyOf(aliases);
    }
    public List<BrigWeaponSafety.Cannon> activeCannons() { return activeCannons; }
    /**
     * Throws for a cannon with no pivot, such as PORT_3 on the Brig.
     */
    public BrigWeaponSafety.MountPivot cannonBarrelPivot(BrigWeaponSafety.Cannon cannon) {
        BrigWeaponSafety.MountPivot pivot = cannonPivots.get(cannon);
        if (pivot == null) throw new IllegalArgumentException(displayName + " has no cannon " + cannon);
        return pivot;
    }
    public float maximumHullHealth() { return maximumHullHealth; }

    /** Yaw offset between the hull's local axis and the helm's forward direction. */
    public float helmForwardYawOffset() { return this == BRIG ? 0.0F : 180.0F; }

    /** Sign applied to forward motion along the hull's local longitudinal axis. */
    public double motionForwardSign() { return this == BRIG ? -1.0D : 1.0D; }

    public boolean identityValid() {
        // The -1 branch cannot match any placement count, because only the two constants exist.
        int expected = this == BRIG ? 824 : this == GALLEON ? 2184 : -1;
        return canonical.placements().size() == expected;
    }

    /** Checks the hull's block, container and cannon counts and the barrel beside the helm. */
    public boolean fullDesignIntegrityValid() {
        // An empty composition fails at once, before any counting.
        if (canonical.placements().isEmpty()) return false;
        long containers = canonical.placements().values().stream()
                .filter(placement -> isPhysicalContainer(placement.state())).count();
        long cannons = canonical.placements().values().stream()
                .filter(placement -> isPhysicalCannon(placement.state())).count();
        if (this == BRIG) {
            // The Brig needs exactly 824 placements, 8 chests, 4 cannon blocks and a barrel at (1,
            // 5, -8), one step in X from the helm access cell (0, 5, -8); the null check keeps the
            // state lookup from failing on a missing cell.
            return canonical.placements().size() == 824 && containers == 8 && cannons == 4
                    && canonical.placements().get(new BlockPos(1, 5, -8)) != null
                    && canonical.placements().get(new BlockPos(1, 5, -8)).state().is(Blocks.BARREL);
        }
        if (this == GALLEON) {
            // The Galleon needs 2184 placements, 26 chests, 6 cannon blocks and a barrel at (1, 8,
            // 9), next to the helm access cell (0, 8, 9).
            return canonical.placements().size() == 2184 && containers == 26 && cannons == 6
                    && canonical.placements().get(new BlockPos(1, 8, 9)) != null
                    && canonical.placements().get(new BlockPos(1, 8, 9)).state().is(Blocks.BARREL);
        }
        return false;
    }

    /**
     * Immutable profile cells to keep clear in addition to the ship's authored hull/cabin. They include
     * the station access cells and every chest access cell.
     */
    public List<BlockPos> additionalProtectedCells() {
        // No deduplication is done, so a cell that is both a station access cell and a chest
        // access cell appears twice.
        ArrayList<BlockPos> protectedCells = new ArrayList<>();
        protectedCells.addAll(stationAccess.values());
        for (BrigChestBindings.Anchor anchor : chestAccessAnchors()) {
            protectedCells.add(new BlockPos(anchor.localX(), anchor.localY(), anchor.localZ()));
        }
        if (this == BRIG) {
            // The Brig also keeps its boarding ladder, gate and inboard feet cells clear.
            protectedCells.addAll(List.of(
                    BrigBlockComposition.BOARDING_LOWER_LADDER,
                    BrigBlockComposition.BOARDING_MIDDLE_LADDER,
                    BrigBlockComposition.BOARDING_UPPER_LADDER,
                    BrigBlockComposition.BOARDING_GATE,
                    BrigBlockComposition.BOARDING_INBOARD_FEET));
        }
        return List.copyOf(protectedCells);
    }

    private void validateProfileFacts() {
        // Every station with an access cell must also have a passenger anchor, and the reverse,
        // and at least one station must exist.
        if (stationAccess.isEmpty() || !stationAccess.keySet().equals(passengerAnchors.keySet())) {
            throw new IllegalStateException(displayName + " station/access profile mismatch");
        }
        // Comparing set size to map size rejects two stations sharing an access cell or a
        // passenger anchor.
        if (new LinkedHashSet<>(stationAccess.values()).size() != stationAccess.size()
                || new LinkedHashSet<>(passengerAnchors.values()).size() != passengerAnchors.size()) {
            throw new IllegalStateException(displayName + " station anchors must be unique");
        }
        // Each chest anchor stands for 27 slots; duplicate anchors are rejected here as well.
        if (chestAnchors.size() * 27 != cargoSlots
                || new LinkedHashSet<>(chestAnchors).size() != chestAnchors.size()) {
            throw new IllegalStateException(displayName + " chest/capacity profile mismatch");
        }
        // Once an AMMUNITION anchor is seen the flag stays set, so the order CARGO, CARGO,
        // AMMUNITION passes while CARGO, AMMUNITION, CARGO throws on the third anchor.
        boolean ammunitionStarted = false;
        for (BrigChestBindings.Anchor anchor : chestAnchors) {
            ammunitionStarted |= anchor.kind() == BrigChestBindings.Kind.AMMUNITION;
            if (ammunitionStarted && anchor.kind() != BrigChestBindings.Kind.AMMUNITION) {
                throw new IllegalStateException(displayName + " ammunition partitions must be a suffix");
            }
            // Every authored storage anchor must sit on a chest placement in the canonical
            // composition.
            CanonicalCompositions.Placement placement = canonical.placements()
                    .get(new BlockPos(anchor.localX(), anchor.localY(), anchor.localZ()));
            if (placement == null || !isPhysicalContainer(placement.state())) {
                throw new IllegalStateException(displayName + " storage anchor is not a physical container: "
                        + anchor.id());
            }
        }
        // A false flag after the loop means there was no ammunition anchor, which also covers an
        // empty list; NaN and infinite health fail the isFinite test.
        if (!ammunitionStarted || !Float.isFinite(maximumHullHealth) || maximumHullHealth <= 0.0F) {
            throw new IllegalStateException(displayName + " requires ammunition storage and positive health");
        }
        // Each active cannon's assigned station must have an access cell on this hull.
        if (activeCannons.isEmpty() || activeCannons.stream()
                .anyMatch(cannon -> !stationAccess.containsKey(cannon.assignedStation()))) {
            throw new IllegalStateException(displayName + " cannon/station profile mismatch");
        }
        // Cannon blocks in the composition must match the pivot map one for one: 4 on the Brig and
        // 6 on the Galleon.
        long physicalCannons = canonical.placements().values().stream()
                .filter(placement -> isPhysicalCannon(placement.state())).count();
        if (physicalCannons != activeCannons.size()) {
            throw new IllegalStateException(displayName + " physical/profile cannon count mismatch: "
                    + physicalCannons + "/" + activeCannons.size());
        }
        // Each access cell must lie within one block on every axis of some placed cell; the helm
        // cell (0, 5, -8) passes because of the barrel at (1, 5, -8).
        for (BlockPos position : stationAccess.values()) {
            boolean touchesHull = canonical.placements().keySet().stream().anyMatch(cell ->
                    Math.abs(cell.getX() - position.getX()) <= 1
                            && Math.abs(cell.getY() - position.getY()) <= 1
                            && Math.abs(cell.getZ() - position.getZ()) <= 1);
            if (!touchesHull) {
                throw new IllegalStateException(displayName + " station access is outside the physical hull neighborhood: "
                        + position);
            }
        }
    }

    /**
     * Only the plain chest block counts as a container, so the helm-side barrel is never a storage
     * or access anchor.
     */
    private boolean isPhysicalContainer(BlockState state) {
        return state.is(Blocks.CHEST);
    }

    /**
     * The cannon block comes from the mod's registry entry and is looked up on each call,
     * including during validation at enum initialization.
     */
    private boolean isPhysicalCannon(BlockState state) {
        return state.is(RoveRegistries.BRIG_CANNON_BLOCK.get());
    }

    /**
     * Helm at the stern deck and four cannon stations at X = ±4, Y = 3, Z = ±2.
     */
    private static Map<BrigStation, BlockPos> brigStationAccess() {
        return Map.ofEntries(
                Map.entry(BrigStation.HELM, new BlockPos(0, 5, -8)),
                Map.entry(BrigStation.CANNON_PORT_1, new BlockPos(-4, 3, 2)),
                Map.entry(BrigStation.CANNON_PORT_2, new BlockPos(-4, 3, -2)),
                Map.entry(BrigStation.CANNON_STARBOARD_1, new BlockPos(4, 3, 2)),
                Map.entry(BrigStation.CANNON_STARBOARD_2, new BlockPos(4, 3, -2)));
    }

    /**
     * Only the helm has a custom anchor; the cannon stations reuse each station's own default
     * anchor.
     */
    private static Map<BrigStation, BrigStation.LocalAnchor> brigPassengerAnchors() {
        return Map.ofEntries(
                Map.entry(BrigStation.HELM, new BrigStation.LocalAnchor(0.0D, -9.0D, 5.6D)),
                Map.entry(BrigStation.CANNON_PORT_1, BrigStation.CANNON_PORT_1.anchor()),
                Map.entry(BrigStation.CANNON_PORT_2, BrigStation.CANNON_PORT_2.anchor()),
                Map.entry(BrigStation.CANNON_STARBOARD_1, BrigStation.CANNON_STARBOARD_1.anchor()),
                Map.entry(BrigStation.CANNON_STARBOARD_2, BrigStation.CANNON_STARBOARD_2.anchor()));
    }

    /**
     * Helm at (0, 8, 9) and three cannon stations per side at X = ±6, Y = 4, Z of -7, 0 and 7.
     */
    private static Map<BrigStation, BlockPos> galleonStationAccess() {
        return Map.ofEntries(
                Map.entry(BrigStation.HELM, new BlockPos(0, 8, 9)),
                Map.entry(BrigStation.CANNON_PORT_1, new BlockPos(-6, 4, -7)),
                Map.entry(BrigStation.CANNON_PORT_2, new BlockPos(-6, 4, 0)),
                Map.entry(BrigStation.CANNON_PORT_3, new BlockPos(-6, 4, 7)),
                Map.entry(BrigStation.CANNON_STARBOARD_1, new BlockPos(6, 4, -7)),
                Map.entry(BrigStation.CANNON_STARBOARD_2, new BlockPos(6, 4, 0)),
                Map.entry(BrigStation.CANNON_STARBOARD_3, new BlockPos(6, 4, 7)));
    }

    /**
     * Passenger anchors mirror the access layout: the same side sign and the same -7, 0, 7 spacing
     * along the hull as the cannon access cells.
     */
    private static Map<BrigStation, BrigStation.LocalAnchor> galleonPassengerAnchors() {
        return Map.ofEntries(
                Map.entry(BrigStation.HELM, new BrigStation.LocalAnchor(0.0D, 10.0D, 8.0D)),
                Map.entry(BrigStation.CANNON_PORT_1, new BrigStation.LocalAnchor(-5.0D, -7.0D, 4.0D)),
                Map.entry(BrigStation.CANNON_PORT_2, new BrigStation.LocalAnchor(-5.0D, 0.0D, 4.0D)),
                Map.entry(BrigStation.CANNON_PORT_3, new BrigStation.LocalAnchor(-5.0D, 7.0D, 4.0D)),
                Map.entry(BrigStation.CANNON_STARBOARD_1, new BrigStation.LocalAnchor(5.0D, -7.0D, 4.0D)),
                Map.entry(BrigStation.CANNON_STARBOARD_2, new BrigStation.LocalAnchor(5.0D, 0.0D, 4.0D)),
                Map.entry(BrigStation.CANNON_STARBOARD_3, new BrigStation.LocalAnchor(5.0D, 7.0D, 4.0D)));
    }

    /**
     * Eight cargo anchors followed by four ammunition anchors, which meets the rule that
     * ammunition forms a suffix.
     */
    private static List<BrigChestBindings.Anchor> galleonChestAnchors() {
        return List.of(
                chest("cargo_port_1", -1, -2, 8, BrigChestBindings.Kind.CARGO),
                chest("cargo_starboard_1", 0, -2, 8, BrigChestBindings.Kind.CARGO),
                chest("cargo_port_2", 1, -2, 8, BrigChestBindings.Kind.CARGO),
                chest("cargo_starboard_2", 2, -2, 8, BrigChestBindings.Kind.CARGO),
                chest("cargo_port_3", -2, -2, 9, BrigChestBindings.Kind.CARGO),
                chest("cargo_starboard_3", 1, -2, 9, BrigChestBindings.Kind.CARGO),
                chest("cargo_port_4", 3, -2, 9, BrigChestBindings.Kind.CARGO),
                chest("cargo_starboard_4", 4, -2, 9, BrigChestBindings.Kind.CARGO),
                chest("ammunition_port_1", -1, -1, 9, BrigChestBindings.Kind.AMMUNITION),
                chest("ammunition_starboard_1", 1, -1, 9, BrigChestBindings.Kind.AMMUNITION),
                chest("ammunition_port_2", 0, 1, -1, BrigChestBindings.Kind.AMMUNITION),
                chest("ammunition_starboard_2", 0, 4, -6, BrigChestBindings.Kind.AMMUNITION));
    }

    /**
     * Four cannons, two per side, each pivoting at the elevation pivot defined on the cannon
     * itself.
     */
    private static Map<BrigWeaponSafety.Cannon, BrigWeaponSafety.MountPivot> brigCannonPivots() {
        EnumMap<BrigWeaponSafety.Cannon, BrigWeaponSafety.MountPivot> pivots =
                new EnumMap<>(BrigWeaponSafety.Cannon.class);
        for (BrigWeaponSafety.Cannon cannon : List.of(
                BrigWeaponSafety.Cannon.PORT_1, BrigWeaponSafety.Cannon.PORT_2,
                BrigWeaponSafety.Cannon.STARBOARD_1, BrigWeaponSafety.Cannon.STARBOARD_2)) {
            pivots.put(cannon, cannon.barrelElevationPivot());
        }
        return pivots;
    }

    /**
     * Six explicit pivots mirrored across the centerline at X = ±6.33, spaced like the Galleon
     * cannon stations.
     */
    private static Map<BrigWeaponSafety.Cannon, BrigWeaponSafety.MountPivot> galleonCannonPivots() {
        EnumMap<BrigWeaponSafety.Cannon, BrigWeaponSafety.MountPivot> pivots =
                new EnumMap<>(BrigWeaponSafety.Cannon.class);
        pivots.put(BrigWeaponSafety.Cannon.PORT_1, new BrigWeaponSafety.MountPivot(-6.33D, -7.0D, 4.61D));
        pivots.put(BrigWeaponSafety.Cannon.PORT_2, new BrigWeaponSafety.MountPivot(-6.33D, 0.0D, 4.61D));
        pivots.put(BrigWeaponSafety.Cannon.PORT_3, new BrigWeaponSafety.MountPivot(-6.33D, 7.0D, 4.61D));
        pivots.put(BrigWeaponSafety.Cannon.STARBOARD_1, new BrigWeaponSafety.MountPivot(6.33D, -7.0D, 4.61D));
        pivots.put(BrigWeaponSafety.Cannon.STARBOARD_2, new BrigWeaponSafety.MountPivot(6.33D, 0.0D, 4.61D));
        pivots.put(BrigWeaponSafety.Cannon.STARBOARD_3, new BrigWeaponSafety.MountPivot(6.33D, 7.0D, 4.61D));
        return pivots;
    }

    /**
     * Shared factory for the authored Galleon anchors and the generated access anchors.
     */
    private static BrigChestBindings.Anchor chest(
            String id, int x, int y, int z, BrigChestBindings.Kind kind) {
        return new BrigChestBindings.Anchor(id, x, y, z, kind);
    }
}
