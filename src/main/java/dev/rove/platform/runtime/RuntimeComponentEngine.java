/*
 * Builds a ship's runtime components from a locomotion profile and a ship definition, and holds
 * them behind one object. create checks its arguments and that both inputs name the same ship. It
 * then builds the locomotion model, station roster and storage access, and asks the two caller
 * ports to bind the authority and placement values. The constructor also indexes the definition's
 * weapons by station. After construction every field is final and returned as-is;
 * weaponsForStation checks the station against the roster before reading the index.
 */
package dev.rove.platform.runtime;

import dev.rove.vehicle.LocomotionModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Bundles a ship's runtime components behind one boundary.
 * Authority and placement ports are supplied by the caller.
 */
public final class RuntimeComponentEngine<O, AU, PL> {
    private final RuntimeLocomotionProfile locomotionProfile;
    private final RuntimeShipDefinition definition;
    private final LocomotionModel locomotion;
    private final StationRoster stations;
    private final RuntimeStorageAccess<O> storage;
    /**
     * Built once in the constructor; a station with no weapons has no key, so lookups fall back to
     * an empty list.
     */
    private final Map<String, List<RuntimeWeaponDefinition>> weaponsByStation;
    private final AU authority;
    private final PL placement;

    private RuntimeComponentEngine(RuntimeLocomotionProfile locomotionProfile, RuntimeShipDefinition definition,
            LocomotionModel locomotion, StationRoster stations, RuntimeStorageAccess<O> storage,
            AU authority, PL placement) {
        this.locomotionProfile = locomotionProfile;
        this.definition = definition;
        this.locomotion = locomotion;
        this.stations = stations;
        this.storage = storage;
        this.weaponsByStation = indexWeaponsByStation(definition.weapons());
        this.authority = authority;
        this.placement = placement;
    }

    public static <O, AU, PL> RuntimeComponentEngine<O, AU, PL> create(O owner,
            RuntimeLocomotionProfile locomotionProfile,
            RuntimeShipDefinition definition,
            LocomotionProviderRegistry locomotionProviders,
            AuthorityPort<AU> authorityPort,
            PlacementPort<PL> placementPort) {
        Objects.requireNonNull(owner, "runtime component owner");
        Objects.requireNonNull(locomotionProfile, "runtime locomotion profile");
        Objects.requireNonNull(definition, "runtime ship definition");
        Objects.requireNonNull(locomotionProviders, "locomotion provider registry");
        Objects.requireNonNull(authorityPort, "runtime authority port");
        Objects.requireNonNull(placementPort, "runtime placement port");
        // The ids must match exactly because the locomotion model is built from the profile, while
        // the roster, storage and ports all read the definition.
        if (!locomotionProfile.shipId().equals(definition.shipId())) {
            throw new IllegalArgumentException("mismatched ship identity "
                    + locomotionProfile.shipId() + " and " + definition.shipId());
        }

        LocomotionModel locomotion = locomotionProviders.create(locomotionProfile);
        StationRoster stations = new StationRoster(definition.stations());
        RuntimeStorageAccess<O> storage = new RuntimeStorageAccess<>(owner, definition.storage());
        // Authority is bound after the roster is built because the port receives that roster; a
        // null from either port fails creation here rather than surfacing later through the
        // accessors.
        AU authority = Objects.requireNonNull(authorityPort.bind(definition, stations),
                "runtime authority port result");
        PL placement = Objects.requireNonNull(placementPort.bind(definition), "runtime placement port result");
        return new RuntimeComponentEngine<>(locomotionProfile, definition, locomotion, stations,
                storage, authority, placement);
    }

    public String shipId() {
        return definition.shipId();
    }

    public RuntimeShipDefinition definition() {
        return definition;
    }

    public RuntimeLocomotionProfile locomotionProfile() {
        return locomotionProfile;
    }

    public LocomotionModel locomotion() {
        return locomotion;
    }

    public StationRoster stations() {
        return stations;
    }

    public RuntimeStorageAccess<O> storage() {
        return storage;
    }

    public AU authority() {
        return authority;
    }

    public PL placement() {
        return placement;
    }

    public RuntimeWeaponDefinition requireWeapon(String weaponId) {
        return definition.requireWeapon(weaponId);
    }

    /** Returns the immutable weapon list assigned to one station. */
    public List<RuntimeWeaponDefinition> weaponsForStation(String stationId) {
        // The id is checked against the roster first, so the empty-list fallback applies only to
        // ids that pass that check.
        stations.requireDefinition(stationId);
        return weaponsByStation.getOrDefault(stationId, List.of());
    }

    private static Map<String, List<RuntimeWeaponDefinition>> indexWeaponsByStation(
            java.util.List<RuntimeWeaponDefinition> weapons) {
        // Weapons are grouped in encounter order, each station's list is copied into an immutable
        // List, and Map.copyOf freezes the map. Map.copyOf does not keep insertion order and
        // rejects null keys, so a weapon with a null station id makes construction fail.
        LinkedHashMap<String, List<RuntimeWeaponDefinition>> indexed = new LinkedHashMap<>();
        for (RuntimeWeaponDefinition weapon : weapons) {
            indexed.computeIfAbsent(weapon.stationId(), ignored -> new ArrayList<>()).add(weapon);
        }
        LinkedHashMap<String, List<RuntimeWeaponDefinition>> immutable = new LinkedHashMap<>();
        for (Map.Entry<String, List<RuntimeWeaponDefinition>> entry : indexed.entrySet()) {
            immutable.put(entry.getKey(), List.copyOf(entry.getValue()));
        }
        return Map.copyOf(immutable);
    }

    @FunctionalInterface
    public interface AuthorityPort<AU> {
        /**
         * Called once from create with the definition and the freshly built roster; the returned
         * value must not be null.
         */
        AU bind(RuntimeShipDefinition definition, StationRoster stations);
    }

    @FunctionalInterface
    public interface PlacementPort<PL> {
        /**
         * Called once from create with only the definition; a null result fails creation.
         */
        PL bind(RuntimeShipDefinition definition);
    }
}
