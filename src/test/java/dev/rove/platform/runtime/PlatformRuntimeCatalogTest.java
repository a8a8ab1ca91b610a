/*
 * Checks PlatformRuntimeCatalog.currentFleet against the existing code-defined classes for the
 * three ships. It compares specification hashes, locomotion models, presentation and authority
 * profiles, stations, chest storage and cannons. requireDefinition gives raw definitions, and
 * require gives built runtime entries. The helpers assertArmedStorage, helm and assertSameMotion
 * hold the comparisons that several tests share.
 */
package dev.rove.platform.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.rove.inventory.BrigChestBindings;
import dev.rove.inventory.SloopChestBindings;
import dev.rove.platform.CanonicalJson;
import dev.rove.station.BrigStation;
import dev.rove.station.BrigWeaponSafety;
import dev.rove.vehicle.BrigLocomotionModel;
import dev.rove.vehicle.ControlIntent;
import dev.rove.vehicle.LocomotionModel;
import dev.rove.vehicle.ReplacementShipClass;
import dev.rove.vehicle.SloopLocomotionModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PlatformRuntimeCatalogTest {
    private static final List<String> SHIPS = List.of("rove:sloop", "rove:brig", "rove:galleon");
    /**
     * A new catalog is created for each test instance.
     */
    private final PlatformRuntimeCatalog catalog = PlatformRuntimeCatalog.currentFleet();

    @Test
    void everyShipIsBoundToItsOwnSpecificationFile() throws IOException {
        for (String shipId : SHIPS) {
            RuntimeShipDefinition definition = catalog.requireDefinition(shipId);
            // substring(5) drops the "rove:" prefix, so "rove:brig" reads
            // "/data/rove/platform/ship/brig.json".
            String resource = "/data/rove/platform/ship/" + shipId.substring(5) + ".json";
            try (InputStream stream = PlatformRuntimeCatalog.class.getResourceAsStream(resource)) {
                // The stored hash must equal SHA-256 of the raw resource bytes, so any byte
                // changed in the spec file fails here.
                assertEquals(CanonicalJson.sha256(stream.readAllBytes()), definition.specificationSha256());
            }
            assertEquals(resource, definition.specificationResource());
            assertEquals(shipId, catalog.require(shipId).shipId());
            assertNotNull(catalog.currentOrLegacy(shipId));
        }
        // For an unknown ship, currentOrLegacy returns null while require throws.
        assertNull(catalog.currentOrLegacy("rove:caravel"));
        assertThrows(IllegalArgumentException.class, () -> catalog.require("rove:caravel"));
    }

    @Test
    void locomotionReproducesTodaysSloopAndBrigModels() {
        // The catalog's model must give the same step result as the built-in model across the
        // input grid in assertSameMotion.
        assertSameMotion(new SloopLocomotionModel(), catalog.require("rove:sloop").createModel());
        assertSameMotion(new BrigLocomotionModel(), catalog.require("rove:brig").createModel());
        for (ReplacementShipClass ship : ReplacementShipClass.values()) {
            List<Double> speeds = catalog.require("rove:" + ship.name().toLowerCase(Locale.ROOT)).quarterSailSpeeds();
            for (int stage = 1; stage <= 4; stage++) {
                // Stage n must equal n times the quarter speed: with a quarter speed q, the list
                // is q, 2q, 3q, 4q. The comparison uses exact double equality.
                assertEquals(ship.quarterSpeedBlocksPerTick() * stage, speeds.get(stage - 1));
            }
        }
    }

    @Test
    void presentationHealthAuthorityAndPlacementMatchTheAdapters() {
        Map<String, String> authority = Map.of("rove:sloop", "sloop_r21_station_authority",
                "rove:brig", "brig_r21_station_authority", "rove:galleon", "galleon_r21_station_authority");
        for (String shipId : SHIPS) {
            String composition = "rove:composition/" + shipId.substring(5) + "_axiom_r1";
            assertEquals(List.of("sail_instances", "local_map_layout"),
                    catalog.require(shipId).presentationResources().roles());
            // Both presentation roles point to the same composition id, for example
            // "rove:composition/sloop_axiom_r1".
            assertEquals(Map.of("sail_instances", composition, "local_map_layout", composition),
                    catalog.require(shipId).presentationResources().asMap());
            RuntimeShipDefinition definition = catalog.requireDefinition(shipId);
            assertEquals(authority.get(shipId), definition.authorityProfile());
            // The sloop has its own placement profile, while the brig and galleon share the
            // armed-hull profile.
            assertEquals(shipId.equals("rove:sloop") ? "sloop_r21_snapshot_transaction"
                    : "armed_hull_r21_snapshot_transaction", definition.placementProfile());
            // For ships other than the brig, the only check is that the health config decodes
            // without throwing.
            ArmedHullHealthConfig.decode(definition.health());
        }
        assertEquals(45.0F, ArmedHullHealthConfig.decode(catalog.requireDefinition("rove:brig").health()).maximum());
    }

    @Test
    void sloopStationsAndChestsMatchItsBindings() {
        RuntimeShipDefinition sloop = catalog.requireDefinition("rove:sloop");
        assertEquals(List.of("rove:sloop/station/raised_control", "rove:sloop/station/cannon_left",
                "rove:sloop/station/cannon_right"), sloop.stations().stream().map(RuntimeStationDefinition::stationId).toList());
        // StationRoster picks raised_control as the sloop's helm.
        assertEquals("rove:sloop/station/raised_control", new StationRoster(sloop.stations()).requireHelm().stationId());
        for (SloopChestBindings.Anchor anchor : SloopChestBindings.ANCHORS) {
            // Sloop chest positions use physicalBlockY, as the composition test does.
            assertEquals(List.of(anchor.localX(), anchor.physicalBlockY(), anchor.localZ()),
                    sloop.storage().requireInterface("rove:sloop/storage/" + anchor.id()).position());
        }
        assertEquals(ReplacementShipClass.SLOOP.cargoSlots(), sloop.storage().capacity());
    }

    @Test
    void armedHullStationsAndChestsMatchTheirProfiles() {
        // The galleon anchors are listed here as eight cargo chests followed by four ammunition
        // chests. Their order matters, because assertArmedStorage derives each slotStart from the
        // list index.
        List<BrigChestBindings.Anchor> galleonAnchors = List.of(
                anchor("cargo_port_1", -1, -2, 8), anchor("cargo_starboard_1", 0, -2, 8),
                anchor("cargo_port_2", 1, -2, 8), anchor("cargo_starboard_2", 2, -2, 8),
                anchor("cargo_port_3", -2, -2, 9), anchor("cargo_starboard_3", 1, -2, 9),
                anchor("cargo_port_4", 3, -2, 9), anchor("cargo_starboard_4", 4, -2, 9),
                ammunition("ammunition_port_1", -1, -1, 9), ammunition("ammunition_starboard_1", 1, -1, 9),
                ammunition("ammunition_port_2", 0, 1, -1), ammunition("ammunition_starboard_2", 0, 4, -6));
        assertArmedStorage("rove:brig", BrigChestBindings.ANCHORS, ReplacementShipClass.BRIG);
        assertArmedStorage("rove:galleon", galleonAnchors, ReplacementShipClass.GALLEON);

        assertEquals(List.of(0, 5, -8), helm("rove:brig").interactionCell());
        assertEquals(List.of(0, 8, 9), helm("rove:galleon").interactionCell());
        for (String shipId : List.of("rove:brig", "rove:galleon")) {
            for (RuntimeStationDefinition station : catalog.requireDefinition(shipId).stations()) {
                // The last id segment is upper-cased and must name a BrigStation constant, so a
                // segment such as abc_d becomes ABC_D; valueOf throws for an unknown name, which
                // fails the test.
                String suffix = station.stationId().substring(station.stationId().lastIndexOf('/') + 1);
                BrigStation.valueOf(suffix.toUpperCase(Locale.ROOT));
            }
        }
    }

    @Test
    void cannonsAreMountedWhereTheHullProfilesPutThem() {
        for (BrigWeaponSafety.Cannon cannon : List.of(BrigWeaponSafety.Cannon.PORT_1, BrigWeaponSafety.Cannon.PORT_2,
                BrigWeaponSafety.Cannon.STARBOARD_1, BrigWeaponSafety.Cannon.STARBOARD_2)) {
            // The lower-cased station name forms both the weapon id and the station id that the
            // weapon must point to.
            String name = cannon.assignedStation().name().toLowerCase(Locale.ROOT);
            RuntimeWeaponDefinition weapon = catalog.requireDefinition("rove:brig").requireWeapon("rove:brig/weapon/" + name);
            BrigWeaponSafety.MountPivot pivot = cannon.barrelElevationPivot();
            // The pivot is compared in the order x, vertical, longitudinal.
            assertEquals(List.of(pivot.x(), pivot.vertical(), pivot.longitudinal()), weapon.pivot());
            assertEquals("rove:brig/station/" + name, weapon.stationId());
        }
        assertEquals(List.of(-6, 4, 7), catalog.requireDefinition("rove:galleon")
                .requireWeapon("rove:galleon/weapon/cannon_port_3").mountCell());
        for (String shipId : SHIPS) {
            List<RuntimeWeaponDefinition> weapons = catalog.requireDefinition(shipId).weapons();
            // Building the weapon control, decoding each config and solving a trajectory at 15.0
            // are checked only for not throwing.
            new RuntimeWeaponControl(weapons);
            for (RuntimeWeaponDefinition weapon : weapons) {
                ManualCannonConfig config = ManualCannonConfig.decode(weapon);
                // The decoded power is cast to float so that it compares exactly with 2.4F.
                assertEquals(2.4F, (float) config.launchPower());
                assertEquals(List.of("model", "projectile"), weapon.presentationResources().roles());
                WeaponTrajectory.solve(weapon, 15.0);
            }
        }
        // The weapon counts match the cannon blocks counted in the composition test.
        assertEquals(List.of(2, 4, 6), SHIPS.stream()
                .map(shipId -> catalog.requireDefinition(shipId).weapons().size()).toList());
    }

    private void assertArmedStorage(String shipId, List<BrigChestBindings.Anchor> anchors, ReplacementShipClass ship) {
        RuntimeStorageDefinition storage = catalog.requireDefinition(shipId).storage();
        assertEquals(ship.cargoSlots(), storage.capacity());
        // Slots per anchor come from integer division of the capacity by the number of anchors.
        assertEquals(ship.cargoSlots() / anchors.size(), storage.slotsPerAnchor());
        assertEquals(anchors.size(), storage.interfaces().size());
        for (int index = 0; index < anchors.size(); index++) {
            BrigChestBindings.Anchor anchor = anchors.get(index);
            RuntimeStorageDefinition.InterfaceDefinition storageInterface =
                    storage.requireInterface(shipId + "/storage/" + anchor.id());
            assertEquals(List.of(anchor.localX(), anchor.localY(), anchor.localZ()), storageInterface.position());
            assertEquals(anchor.kind().name().toLowerCase(Locale.ROOT), storageInterface.kind());
            // Slot starts follow list order: if slotsPerAnchor were 6, the anchor at index 3 would
            // start at slot 18.
            assertEquals(index * storage.slotsPerAnchor(), storageInterface.slotStart());
        }
    }

    private RuntimeStationDefinition helm(String shipId) {
        return new StationRoster(catalog.requireDefinition(shipId).stations()).requireHelm();
    }

    private static void assertSameMotion(LocomotionModel expected, LocomotionModel actual) {
        // Six speeds times six targets times three intents gives 108 step comparisons for each
        // model pair.
        for (double speed : new double[] {0.0, 0.05, 0.1, 0.3, 0.74, 1.2}) {
            for (double target : new double[] {0.0, 0.1875, 0.5, 0.75, 1.0, 2.0}) {
                for (ControlIntent intent : List.of(ControlIntent.IDLE,
                        new ControlIntent(true, false, ControlIntent.SailCommand.NONE),
                        new ControlIntent(false, true, ControlIntent.SailCommand.NONE))) {
                    // Each case starts from a new state, so no comparison depends on an earlier
                    // step.
                    LocomotionModel.MotionState state = new LocomotionModel.MotionState(speed, 179.5F);
                    // The comparison relies on equals of the step result type.
                    assertEquals(expected.step(state, intent, target), actual.step(state, intent, target));
                }
            }
        }
    }

    /**
     * Builds a cargo anchor for the galleon list.
     */
    private static BrigChestBindings.Anchor anchor(String id, int x, int y, int z) {
        return new BrigChestBindings.Anchor(id, x, y, z, BrigChestBindings.Kind.CARGO);
    }

    /**
     * Builds an ammunition anchor for the galleon list.
     */
    private static BrigChestBindings.Anchor ammunition(String id, int x, int y, int z) {
        return new BrigChestBindings.Anchor(id, x, y, z, BrigChestBindings.Kind.AMMUNITION);
    }
}
