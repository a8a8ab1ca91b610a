/*
 * Links the BrigStation enum to a StationRoster of runtime stations keyed by string ids, and
 * decides who may occupy, steer and fire. The constructor maps each runtime id ending in
 * "/station/" plus a lower-case enum name to exactly one constant. Occupancy itself lives in the
 * roster, and the methods here translate between constants and runtime ids. Snapshot, restore,
 * save and load carry occupancy keyed by each station's stableId, and a restore is all or nothing.
 * preflightFire combines seat occupancy with BrigWeaponSafety.evaluate.
 */
package dev.rove.station;

import dev.rove.platform.runtime.RuntimeStationDefinition;
import dev.rove.platform.runtime.StationRoster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class BrigStationAuthority {
    public enum FireSource { INDIVIDUAL_GUNNERY_STATION, HISTORIC_HELM_OVERRIDE }
    public enum FireRejection { NONE, NO_AUTHORITY, UNSAFE_POSE_OR_ARC }

    /**
     * Accepted only when both rejection fields are NONE and controller, cannon and source are all
     * set. Authority rejections leave controller and source null.
     */
    public record FireDecision(UUID controllerId, BrigWeaponSafety.Cannon cannon, FireSource source,
            FireRejection rejection, BrigWeaponSafety.Rejection safetyRejection) {
        public boolean accepted() {
            return rejection == FireRejection.NONE
                    && safetyRejection == BrigWeaponSafety.Rejection.NONE
                    && controllerId != null
                    && cannon != null
                    && source != null;
        }
    }

    /**
     * Filled only by the constructor, so a constant with no runtime station maps to null and every
     * lookup on it gives false or empty. EnumMap.get(null) also returns null, so a null station
     * gives false or empty as well.
     */
    private final Map<BrigStation, String> runtimeStationIds = new EnumMap<>(BrigStation.class);
    private final StationRoster runtimeRoster;

    public BrigStationAuthority() {
        // The default roster comes from legacyDefinitions, so every enum constant has a runtime
        // station.
        this(new StationRoster(legacyDefinitions()));
    }

    public BrigStationAuthority(StationRoster runtimeRoster) {
        this.runtimeRoster = Objects.requireNonNull(runtimeRoster, "armed-hull runtime station roster");
        for (RuntimeStationDefinition definition : runtimeRoster.stationDefinitions()) {
            // For "rove:legacy/station/cannon_port_1" the suffix is "cannon_port_1", which equals
            // CANNON_PORT_1.name() in lower case. It is compared with the enum name, not with
            // stableId.
            int separator = definition.stationId().lastIndexOf("/station/");
            if (separator < 0) throw new IllegalArgumentException("invalid armed-hull runtime station " + definition.stationId());
            String suffix = definition.stationId().substring(separator + "/station/".length());
            List<BrigStation> matches = Arrays.stream(BrigStation.values())
                    .filter(candidate -> candidate.name().toLowerCase(Locale.ROOT).equals(suffix)).toList();
            // A non-null putIfAbsent means two definitions resolved to the same constant.
            if (matches.size() != 1 || runtimeStationIds.putIfAbsent(matches.getFirst(), definition.stationId()) != null) {
                throw new IllegalArgumentException("missing or ambiguous armed-hull runtime station " + suffix);
            }
        }
        // Every definition must have mapped, the helm must be present, and its runtime id must be
        // the roster's own helm.
        if (runtimeStationIds.size() != runtimeRoster.stationDefinitions().size()
                || !runtimeStationIds.containsKey(BrigStation.HELM)
                || !runtimeStationIds.get(BrigStation.HELM).equals(runtimeRoster.requireHelm().stationId())) {
            throw new IllegalArgumentException("invalid armed-hull runtime station roster");
        }
    }

    public StationRoster runtimeRoster() { return runtimeRoster; }

    public boolean occupy(BrigStation station, UUID playerId) {
        String stationId = runtimeStationIds.get(station);
        return stationId != null && runtimeRoster.occupy(stationId, playerId);
    }

    public boolean release(BrigStation station, UUID playerId) {
        String stationId = runtimeStationIds.get(station);
        return stationId != null && runtimeRoster.release(stationId, playerId);
    }

    public boolean releasePlayer(UUID playerId) {
        var station = stationOf(playerId);
        // Looks up the player's current seat first, so a player with no seat gives false.
        return station.isPresent() && release(station.orElseThrow(), playerId);
    }

    public Optional<UUID> occupant(BrigStation station) {
        String stationId = runtimeStationIds.get(station);
        return stationId == null ? Optional.empty() : runtimeRoster.occupant(stationId);
    }

    public Optional<BrigStation> stationOf(UUID playerId) {
        if (playerId == null) return Optional.empty();
        Optional<String> stationId = runtimeRoster.stationId(playerId);
        // Reverse lookup by scanning the map values; the constructor's putIfAbsent keeps each
        // runtime id on a single constant.
        return stationId.flatMap(value -> runtimeStationIds.entrySet().stream()
                .filter(entry -> value.equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .findFirst());
    }

    public Optional<BrigStation> runtimeStation(String stationId) {
        if (stationId == null) return Optional.empty();
        return runtimeStationIds.entrySet().stream()
                .filter(entry -> stationId.equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    /** Players currently occupying any runtime station. */
    public Set<UUID> occupants() {
        return Set.copyOf(new LinkedHashSet<>(runtimeRoster.snapshotByStableId().values()));
    }

    public boolean permits(UUID playerId, BrigStation.Capability capability) {
        // A player with no seat gets false for every capability.
        return stationOf(playerId).map(station -> station.permits(capability)).orElse(false);
    }

    /**
     * Only the helm occupant may control propulsion, and only while among
     * {@code eligibleRequesters}.
     */
    public boolean canControlPropulsion(UUID requesterId, Set<UUID> eligibleRequesters) {
        UUID helm = occupant(BrigStation.HELM).orElse(null);
        // Holding the helm is not enough; the requester must also be in the eligible set, and a
        // null set denies.
        return requesterId != null && requesterId.equals(helm)
                && eligibleRequesters != null && eligibleRequesters.contains(requesterId);
    }

    public Map<String, UUID> snapshotByStableId() {
        Map<String, UUID> snapshot = new LinkedHashMap<>();
        // Walks the stations in enum order, skips empty seats and keys by stableId, for example
        // "anchor.station.helm". The returned map is unmodifiable.
        for (BrigStation station : BrigStation.values()) {
            UUID occupant = occupant(station).orElse(null);
            if (occupant != null) snapshot.put(station.stableId(), occupant);
        }
        return Map.copyOf(snapshot);
    }

    public boolean restoreByStableId(Map<String, UUID> snapshot) {
        if (snapshot == null) return false;
        Map<BrigStation, UUID> replacement = new LinkedHashMap<>();
        Set<UUID> players = new LinkedHashSet<>();
        for (Map.Entry<String, UUID> entry : snapshot.entrySet()) {
            Optional<BrigStation> station = BrigStation.byStableId(entry.getKey());
            UUID playerId = entry.getValue();
            // An unknown id, a station with no runtime mapping, a null player, or one player in
            // two seats rejects the whole snapshot before the roster is touched.
            if (station.isEmpty() || !runtimeStationIds.containsKey(station.orElseThrow()) || playerId == null || !players.add(playerId)) {
                return false;
            }
            replacement.put(station.orElseThrow(), playerId);
        }
        // Clears only after validation passes. If any seat then fails to occupy, the roster is
        // cleared again, so it ends empty rather than partly filled.
        runtimeRoster.clear();
        for (Map.Entry<BrigStation, UUID> entry : replacement.entrySet()) {
            if (!occupy(entry.getKey(), entry.getValue())) {
                runtimeRoster.clear();
                return false;
            }
        }
        return true;
    }

    public void save(ValueOutput output) {
        // Writes one row per occupied seat in enum order; empty seats write nothing.
        ValueOutput.ValueOutputList rows = output.childrenList("Stations");
        for (BrigStation station : BrigStation.values()) {
            UUID occupant = occupant(station).orElse(null);
            if (occupant == null) continue;
            ValueOutput row = rows.addChild();
            row.putString("Station", station.stableId());
            row.putString("Player", occupant.toString());
        }
    }

    public boolean load(ValueInput input) {
        Map<String, UUID> replacement = new LinkedHashMap<>();
        try {
            var rows = input.childrenListOrEmpty("Stations");
            for (ValueInput row : rows) {
                // A ninth row would be rejected when seven stations are mapped, before anything
                // else in that row is read.
                if (replacement.size() >= runtimeStationIds.size()) return false;
                String stationId = row.getStringOr("Station", "");
                // A missing or malformed Player string makes UUID.fromString throw
                // IllegalArgumentException, which the catch turns into false. A missing Station
                // becomes "", which restore rejects.
                UUID playerId = UUID.fromString(row.getStringOr("Player", ""));
                // A second row for the same station rejects the whole load.
                if (replacement.putIfAbsent(stationId, playerId) != null) return false;
            }
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        // Any failure above returns before restore, so the roster keeps its current occupants.
        return restoreByStableId(replacement);
    }

    public void clear() {
        runtimeRoster.clear();
    }

    /**
     * The occupant of the cannon's assigned gunnery station controls it; failing
     * that, the helm occupant may fire it as an override. An accepted controller
     * is still rejected when the pose or arc is unsafe.
     */
    public FireDecision preflightFire(BrigWeaponSafety.Cannon requested, Set<UUID> authenticatedRequesters,
            BrigWeaponSafety.Pose pose, BrigWeaponSafety.OcclusionState occlusion) {
        if (requested == null || authenticatedRequesters == null || authenticatedRequesters.isEmpty()) {
            return rejected(requested, BrigWeaponSafety.Rejection.NONE, FireRejection.NO_AUTHORITY);
        }
        // For PORT_1, the occupant of CANNON_PORT_1 controls the cannon if that occupant is among
        // the requesters. Otherwise the helm occupant is tried, and the source becomes
        // HISTORIC_HELM_OVERRIDE.
        UUID controller = occupant(requested.assignedStation()).orElse(null);
        FireSource source = FireSource.INDIVIDUAL_GUNNERY_STATION;
        if (controller == null || !authenticatedRequesters.contains(controller)) {
            controller = occupant(BrigStation.HELM).orElse(null);
            source = FireSource.HISTORIC_HELM_OVERRIDE;
        }
        if (controller == null || !authenticatedRequesters.contains(controller)) {
            return rejected(requested, BrigWeaponSafety.Rejection.NONE, FireRejection.NO_AUTHORITY);
        }
        // Safety is checked only after authority, so a decision rejected for safety still names
        // its controller and source.
        BrigWeaponSafety.Rejection safety = BrigWeaponSafety.evaluate(requested, pose, occlusion);
        if (safety != BrigWeaponSafety.Rejection.NONE) {
            return new FireDecision(controller, requested, source, FireRejection.UNSAFE_POSE_OR_ARC, safety);
        }
        return new FireDecision(controller, requested, source, FireRejection.NONE, safety);
    }

    private static FireDecision rejected(BrigWeaponSafety.Cannon requested, BrigWeaponSafety.Rejection safety,
            FireRejection rejection) {
        return new FireDecision(null, requested, null, rejection, safety);
    }

    /** Builds runtime station definitions from the built-in Brig stations. */
    private static List<RuntimeStationDefinition> legacyDefinitions() {
        List<RuntimeStationDefinition> definitions = new ArrayList<>();
        for (BrigStation station : BrigStation.values()) {
            BrigStation.LocalAnchor anchor = station.anchor();
            // The helm's role is written as "helm" instead of "command_helm"; gunnery stations
            // become "gunnery".
            String role = station == BrigStation.HELM ? "helm" : station.role().name().toLowerCase(Locale.ROOT);
            Set<String> capabilities = station.capabilities().stream()
                    .map(capability -> capability.name().toLowerCase(Locale.ROOT))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            // Ids take the form "rove:legacy/station/helm", which the constructor's suffix parse
            // maps back to the same constant. The anchor's components are reordered to x,
            // vertical, longitudinal.
            definitions.add(new RuntimeStationDefinition("rove:legacy/station/" + station.name().toLowerCase(Locale.ROOT),
                    role, List.of(station.ordinal(), 0, 0), List.of(anchor.x(), anchor.vertical(), anchor.longitudinal()),
                    "north", capabilities));
        }
        return List.copyOf(definitions);
    }
}
