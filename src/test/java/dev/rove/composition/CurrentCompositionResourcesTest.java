/*
 * Checks that the bundled compositions for the three ships load with the expected placement
 * counts, and that they agree with the hull profiles, the runtime catalog, the sail instance
 * declarations and the local map layouts. The helpers placements, count and state read the ROVE16
 * placement maps, which are keyed by local BlockPos. Each test compares those maps with one of the
 * other data sources. loadMod builds the mod once for the class, so every test can assume that the
 * registry entries are bound. The names in SHIPS choose both the resource paths and the
 * compositions.
 */
package dev.rove.composition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rove.RoveMod;
import dev.rove.block.BrigCannonBlock;
import dev.rove.inventory.SloopChestBindings;
import dev.rove.localmap.LocalMapBlockEntity;
import dev.rove.localmap.LocalMapCompositionBinder;
import dev.rove.platform.presentation.CoherentSailBillow;
import dev.rove.platform.presentation.CoherentSailMesh;
import dev.rove.platform.presentation.SailCell;
import dev.rove.platform.presentation.SailInstanceDeclaration;
import dev.rove.platform.presentation.SailInstanceRegistry;
import dev.rove.platform.presentation.SailRenderExclusivity;
import dev.rove.platform.runtime.PlatformRuntimeCatalog;
import dev.rove.platform.runtime.RuntimeShipDefinition;
import dev.rove.platform.runtime.RuntimeStationDefinition;
import dev.rove.platform.runtime.RuntimeStorageDefinition;
import dev.rove.platform.runtime.RuntimeWeaponDefinition;
import dev.rove.registry.RoveRegistries;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The bundled compositions, sail instances and map layouts load through the mod's own readers. */
class CurrentCompositionResourcesTest {
    /**
     * The order is significant: tests compare lists built in this order against literal lists such
     * as (2, 4, 6), and the local map test uses each name's index to space the ship origins.
     */
    private static final List<String> SHIPS = List.of("sloop", "brig", "galleon");

    @BeforeAll
    static void loadMod() {
        // Whether the cannon block entry is bound shows whether the mod is already loaded in this
        // JVM, so the mod is not constructed and loaded a second time.
        if (!RoveRegistries.BRIG_CANNON_BLOCK.isBound()) {
            IEventBus modBus = BusBuilder.builder().build();
            // RoveMod must register against the bus before loadMods runs, because loading is what
            // binds the deferred registry entries such as BRIG_CANNON_BLOCK.
            new RoveMod(modBus, ModLoader.createContainer(RoveMod.MOD_ID, "0"));
            ModLoader.loadMods(modBus);
        }
    }

    @Test
    void ledgersOverlaysAndSnapshotsLoadWithExactCounts() {
        // Full compositions come first. The ROVE16 variants on the next line hold fewer placements
        // for each ship, for example 409 against 394 for the sloop.
        assertEquals(List.of(409, 1172, 2893), counts(CanonicalCompositions.SLOOP,
                CanonicalCompositions.BRIG, CanonicalCompositions.GALLEON));
        assertEquals(List.of(394, 824, 2184), counts(CanonicalCompositions.SLOOP_ROVE16,
                CanonicalCompositions.BRIG_ROVE16, CanonicalCompositions.GALLEON_ROVE16));
        SloopBuildSnapshot sloop = SloopBuildSnapshot.baseline();
        BrigBuildSnapshot brig = BrigBuildSnapshot.baseline(ArmedShipHullProfile.BRIG);
        BrigBuildSnapshot galleon = BrigBuildSnapshot.baseline(ArmedShipHullProfile.GALLEON);
        // The baseline snapshots have the same cell counts as the ROVE16 compositions, which ties
        // each snapshot to that variant rather than to the full composition.
        assertEquals(List.of(394, 824, 2184), List.of(sloop.cells().size(), brig.cells().size(), galleon.cells().size()));
        assertEquals(List.of(7, 7, 9), List.of(sloop.overlayVersion(), brig.overlayVersion(), galleon.overlayVersion()));
        assertEquals(Set.of(SloopBuildSnapshot.FITTING_SOCKET), SloopBuildSnapshot.fittingSockets());
        // One known socket cell is probed for each armed hull; the sloop's socket set must equal
        // the single declared FITTING_SOCKET.
        assertTrue(brig.isFittingSocket(new BlockPos(3, 0, 1)) && galleon.isFittingSocket(new BlockPos(0, 1, 4)));
    }

    @Test
    void hullContentsPassTheProfileAndWalkAudits() throws ReflectiveOperationException {
        for (ArmedShipHullProfile profile : ArmedShipHullProfile.values()) {
            assertTrue(profile.identityValid() && profile.fullDesignIntegrityValid(), profile.displayName());
        }
        // Cannon counts for sloop, brig and galleon. These match the weapon counts that the
        // runtime catalog test expects.
        assertEquals(List.of(2, 4, 6), SHIPS.stream().map(ship -> count(ship, RoveRegistries.BRIG_CANNON_BLOCK.get())).toList());
        assertEquals(List.of(5, 8, 26), SHIPS.stream().map(ship -> count(ship, Blocks.CHEST)).toList());
        for (SloopChestBindings.Anchor anchor : SloopChestBindings.ANCHORS) {
            // Anchors are checked at physicalBlockY, because the placement map is keyed by
            // physical block position.
            assertTrue(state("sloop", anchor.localX(), anchor.physicalBlockY(), anchor.localZ()).is(Blocks.CHEST), anchor.id());
        }
        // Comparing with an empty list rather than asserting isEmpty makes a failure print every
        // audit message.
        assertEquals(List.of(), SloopBlockComposition.auditFailures());
        assertEquals(List.of(), SloopBlockComposition.primaryLadderBoardingFailures());
        assertEquals(List.of(), SloopBlockComposition.hullIntegrityFailures());
        assertEquals(List.of(), BrigBlockComposition.auditFailures());
        assertEquals(List.of(), BrigBlockComposition.primaryLadderBoardingFailures());
        assertEquals(List.of(), BrigBlockComposition.closedHullFailures());
        for (String entityState : List.of("RoveSloopEntity", "RoveBrigEntity", "SloopSnapshotLifecycle",
                "BrigCompositionLifecycle", "GalleonLibraryAccess")) {
            // Class.forName loads and initialises each class, so a failing static initialiser in
            // any of them fails this test.
            Class.forName("dev.rove.entity." + entityState);
        }
    }

    @Test
    void runtimeStationsChestsAndCannonsSitOnTheirBlocks() {
        for (String ship : SHIPS) {
            // Catalog ids are the ship name with the "rove:" namespace, for example "rove:brig".
            RuntimeShipDefinition definition = PlatformRuntimeCatalog.currentFleet().requireDefinition("rove:" + ship);
            for (RuntimeStorageDefinition.InterfaceDefinition chest : definition.storage().interfaces()) {
                assertTrue(state(ship, chest.position()).is(Blocks.CHEST), chest.storageId());
            }
            for (RuntimeWeaponDefinition weapon : definition.weapons()) {
                BlockState cannon = state(ship, weapon.mountCell());
                assertTrue(cannon.is(RoveRegistries.BRIG_CANNON_BLOCK.get()), weapon.weaponId());
                // The declared facing string must equal the serialised name of the placed cannon's
                // FACING value.
                assertEquals(weapon.facing(), cannon.getValue(BrigCannonBlock.FACING).getSerializedName());
            }
            for (RuntimeStationDefinition station : definition.stations()) {
                // The station id chooses the expected block: "rove:sloop/station/cannon_left" must
                // sit on a cannon block, and an id without "cannon", such as ".../raised_control",
                // must sit on the helm wheel.
                assertTrue(state(ship, station.interactionCell()).is(station.stationId().contains("cannon")
                        ? RoveRegistries.BRIG_CANNON_BLOCK.get() : RoveRegistries.HELM_WHEEL_BLOCK.get()), station.stationId());
            }
        }
    }

    @Test
    void sailInstancesCoverExactlyTheSailBlocks() {
        // Expected number of sail instances for each ship.
        Map<String, Integer> sailCounts = Map.of("sloop", 3, "brig", 5, "galleon", 6);
        for (String ship : SHIPS) {
            // For example, "brig" gives "rove:composition/brig_axiom_r1".
            String compositionId = "rove:composition/" + ship + "_axiom_r1";
            List<SailInstanceDeclaration> sails = SailInstanceRegistry.requireForComposition(compositionId).sails();
            // A set merges duplicate cells. The exclusivity count at the end is therefore compared
            // with the number of distinct declared cells.
            Set<SailCell> declared = new LinkedHashSet<>();
            for (SailInstanceDeclaration sail : sails) {
                declared.addAll(sail.cells());
                // The mesh is built at tick 0 with each sail's own presentation values; the only
                // check is that building does not throw.
                CoherentSailMesh.build(sail, CoherentSailBillow.frame(sail.sailId(), 0L, 0.0F,
                        sail.presentation().phaseOffsetTicks(), sail.presentation().periodTicks(),
                        sail.presentation().baseAmplitude(), sail.presentation().spatialFrequency(),
                        sail.presentation().motionAmplitudeScale(), 0.5));
            }
            // Every coherent-sail block in the ship's placements is collected as a SailCell at the
            // same local coordinates.
            Set<SailCell> sailBlocks = placements(ship).entrySet().stream()
                    .filter(entry -> entry.getValue().state().is(RoveRegistries.COHERENT_SAIL_BLOCK.get()))
                    .map(entry -> new SailCell(entry.getKey().getX(), entry.getKey().getY(), entry.getKey().getZ()))
                    .collect(Collectors.toSet());
            assertEquals(sailCounts.get(ship), sails.size(), ship);
            // Set equality checks both directions: every sail block is declared, and every
            // declared cell is a sail block.
            assertEquals(sailBlocks, declared, ship);
            assertEquals(declared.size(), SailRenderExclusivity.forComposition(compositionId).declaredCellCount());
        }
    }

    @Test
    void localMapLayoutsBindTheOneDisplayBlock() {
        // A fresh server's overworld is the one level that all three ships are placed into.
        ServerLevel level = new MinecraftServer().overworld();
        for (String ship : SHIPS) {
            List<Map.Entry<BlockPos, CanonicalCompositions.Placement>> displays = placements(ship).entrySet().stream()
                    .filter(entry -> entry.getValue().state().is(RoveRegistries.LOCAL_MAP_BLOCK.get())).toList();
            // Each layout binds a single endpoint, so each ship must place exactly one local map
            // block.
            assertEquals(1, displays.size(), ship);
            // The origins are spaced 200 blocks apart on z (sloop at 0, brig at 200, galleon at
            // 400), so the displays of different ships never share a position.
            BlockPos origin = new BlockPos(0, 64, 200 * SHIPS.indexOf(ship));
            BlockPos display = origin.offset(displays.getFirst().getKey());
            // The display block is placed before binding, so a block entity exists at that
            // position for the binder to bind.
            level.setBlock(display, displays.getFirst().getValue().state(), Block.UPDATE_ALL);
            // The UUID is derived from the ship name, so the same ship always gets the same id,
            // and the check below can compare against it.
            UUID shipId = UUID.nameUUIDFromBytes(ship.getBytes(StandardCharsets.UTF_8));
            LocalMapCompositionBinder.BindingReport report = LocalMapCompositionBinder.bind(level, shipId, origin, 0, 0L,
                    "/data/rove/platform/local_map/composition/" + ship + "_axiom_r1.json");
            // One display attempted, one bound and none failed.
            assertEquals(List.of(1, 1, 0), List.of(report.attempted(), report.bound(), report.failed()), ship);
            // The cast relies on the placed local map block having created a LocalMapBlockEntity.
            LocalMapBlockEntity endpoint = (LocalMapBlockEntity) level.getBlockEntity(display);
            assertEquals(shipId, endpoint.syncShipId(), ship);
            // For example, "galleon" expects the slot "rove:galleon/map/main".
            assertEquals(Identifier.parse("rove:" + ship + "/map/main"), endpoint.syncDisplaySlot());
        }
    }

    /**
     * Returns the placement counts in argument order.
     */
    private static List<Integer> counts(CanonicalCompositions.Loaded... loaded) {
        return Arrays.stream(loaded).map(composition -> composition.placements().size()).toList();
    }

    /**
     * Any name other than "sloop" or "brig" falls through to the galleon.
     */
    private static Map<BlockPos, CanonicalCompositions.Placement> placements(String ship) {
        return switch (ship) {
            case "sloop" -> CanonicalCompositions.SLOOP_ROVE16.placements();
            case "brig" -> CanonicalCompositions.BRIG_ROVE16.placements();
            default -> CanonicalCompositions.GALLEON_ROVE16.placements();
        };
    }

    private static int count(String ship, Block block) {
        // Matches on the block alone, so placements that differ only in their properties are all
        // counted.
        return (int) placements(ship).values().stream().filter(placement -> placement.state().is(block)).count();
    }

    /**
     * The cell is read as x, y, z, so the list needs at least three entries.
     */
    private static BlockState state(String ship, List<Integer> cell) {
        return state(ship, cell.get(0), cell.get(1), cell.get(2));
    }

    private static BlockState state(String ship, int x, int y, int z) {
        CanonicalCompositions.Placement placement = placements(ship).get(new BlockPos(x, y, z));
        // A position with no placement reads as air, so a missing block fails the is(...) checks
        // instead of throwing.
        return placement == null ? Blocks.AIR.defaultBlockState() : placement.state();
    }
}
