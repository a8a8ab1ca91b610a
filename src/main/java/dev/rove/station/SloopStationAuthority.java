/*
 * Maps the sloop's three fixed stations onto a runtime station roster and decides who may fire
 * each cannon. The constructor matches every Station constant to exactly one roster definition by
 * its id suffix and stores the full ids in an enum map. The seat methods and lookups then
 * translate between the enum and roster ids in both directions. Seat state lives only in the
 * roster, and resolveFire reads it to prefer the side's own gunner over the raised helm.
 */
package dev.rove.station;

import dev.rove.platform.runtime.RuntimeStationDefinition;
import dev.rove.platform.runtime.StationRoster;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class SloopStationAuthority {
    public enum Station {
        /**
         * Each station carries the suffix of its roster id, an anchor offset in vessel-local
         * coordinates and a block cell; legacyDefinitions copies all three into roster
         * definitions.
         */
        RAISED_CONTROL("raised_control", new Vec3(0.0, 4.0, 7.0), new BlockPos(0, 4, 6)),
        CANNON_LEFT("cannon_left", new Vec3(-1.25, 3.0, 2.0), new BlockPos(-2, 3, 2)),
        CANNON_RIGHT("cannon_right", new Vec3(1.25, 3.0, 2.0), new BlockPos(2, 3, 2));

        private final String id;
        private final Vec3 localAnchor;
        private final BlockPos interactionBlock;

        Station(String id, Vec3 localAnchor, BlockPos interactionBlock) {
            this.id = id;
            this.localAnchor = localAnchor;
            this.interactionBlock = interactionBlock;
        }

        public String id() { return id; }
        public Vec3 localAnchor() { return localAnchor; }
        public BlockPos interactionBlock() { return interactionBlock; }

        /**
         * Linear scan over the constants; null or an unknown id gives empty rather than throwing.
         */
        public static Optional<Station> byId(String id) {
            if (id == null) {
                return Optional.empty();
            }
            for (Station station : values()) {
                if (station.id.equals(id)) {
                    return Optional.of(station);
                }
            }
            return Optional.empty();
        }
    }

    /**
     * Ties each firing side to the gunner station whose occupant has first claim in resolveFire.
     */
    public enum CannonSide {
        LEFT(Station.CANNON_LEFT),
        RIGHT(Station.CANNON_RIGHT);

        private final Station station;

        CannonSide(Station station) {
            this.station = station;
        }

        public Station station() { return station; }
    }

    public enum AuthoritySource {
        INDIVIDUAL_STATION,
        /**
         * The controller is at the raised helm, which may fire either side
         * when that side's own station does not request it.
         */
        RAISED_CONTROL
    }

    public record FireGrant(UUID controllerId, CannonSide side, AuthoritySource source) {}

    private final StationRoster runtimeRoster;
    /**
     * Filled once by the constructor with one entry per Station, holding the roster's full id for
     * it, such as rove:legacy/station/cannon_left.
     */
    private final Map<Station, String> runtimeStationIds = new EnumMap<>(Station.class);

    public SloopStationAuthority() {
        this(new StationRoster(legacyDefinitions()));
    }

    public SloopStationAuthority(StationRoster runtimeRoster) {
        this.runtimeRoster = Objects.requireNonNull(runtimeRoster, "Sloop runtime station roster");
        for (Station station : Station.values()) {
            String suffix = "/station/" + station.id();
            List<RuntimeStationDefinition> matches = runtimeRoster.stationDefinitions().stream()
                    .filter(definition -> definition.stationId().endsWith(suffix))
                    .toList();
            // Zero matches, or two definitions sharing a suffix, both fail here, so every enum
            // lookup below has a roster id.
            if (matches.size() != 1) {
                throw new IllegalArgumentException("missing or ambiguous Sloop runtime station " + station.id());
            }
            runtimeStationIds.put(station, matches.getFirst().stationId());
        }
        // Rejects extra definitions: four definitions of which three match give 3 against 4 and
        // throw.
        if (runtimeStationIds.size() != runtimeRoster.stationDefinitions().size()) {
            throw new IllegalArgumentException("unexpected Sloop runtime station definition");
        }
    }

    public StationRoster runtimeRoster() { return runtimeRoster; }

    public boolean occupy(Station station, UUID playerId) {
        // A null station short-circuits to false before the map lookup; otherwise the result is
        // the roster's own answer for the mapped id.
        return station != null && runtimeRoster.occupy(runtimeStationIds.get(station), playerId);
    }

    public boolean release(Station station, UUID playerId) {
        return station != null && runtimeRoster.release(runtimeStationIds.get(station), playerId);
    }

    public Optional<UUID> occupant(Station station) {
        return station == null ? Optional.empty() : runtimeRoster.occupant(runtimeStationIds.get(station));
    }

    public Optional<Station> stationOf(UUID playerId) {
        if (playerId == null) {
            return Optional.empty();
        }
        Optional<String> stationId = runtimeRoster.stationId(playerId);
        // Reverse lookup of the player's roster id against the map values, so an id outside the
        // three mapped ones also yields empty.
        return stationId.flatMap(id -> runtimeStationIds.entrySet().stream()
                .filter(entry -> id.equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .findFirst());
    }

    public Optional<Station> runtimeStation(String stationId) {
        if (stationId == null) {
            return Optional.empty();
        }
        return runtimeStationIds.entrySet().stream()
                .filter(entry -> stationId.equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    public Set<UUID> occupants() {
        // The snapshot's values are occupant ids; the copy is unmodifiable and does not follow
        // later seat changes.
        return Set.copyOf(new LinkedHashSet<>(runtimeRoster.snapshotByStableId().values()));
    }

    public void clear() {
        runtimeRoster.clear();
    }

    public Optional<FireGrant> resolveFire(CannonSide side, Set<UUID> requesters) {
        if (side == null || requesters == null || requesters.isEmpty()) {
            return Optional.empty();
        }
        // The side's own gunner wins first, even when the helm also requests.
        UUID stationController = occupant(side.station()).orElse(null);
        if (stationController != null && requesters.contains(stationController)) {
            return Optional.of(new FireGrant(stationController, side, AuthoritySource.INDIVIDUAL_STATION));
        }
        // Example: left gunner A, helm B; requesters {B} for LEFT give B with RAISED_CONTROL,
        // while requesters {A, B} give A with INDIVIDUAL_STATION.
        UUID raisedController = occupant(Station.RAISED_CONTROL).orElse(null);
        if (raisedController != null && requesters.contains(raisedController)) {
            return Optional.of(new FireGrant(raisedController, side, AuthoritySource.RAISED_CONTROL));
        }
        return Optional.empty();
    }

    private static List<RuntimeStationDefinition> legacyDefinitions() {
        List<RuntimeStationDefinition> definitions = new ArrayList<>();
        for (Station station : Station.values()) {
            Vec3 anchor = station.localAnchor();
            BlockPos cell = station.interactionBlock();
            String role = station == Station.RAISED_CONTROL ? "helm" : "gunner";
            // A switch expression over the enum with no default, so adding a Station without a
            // facing here fails to compile.
            String facing = switch (station) {
                case RAISED_CONTROL -> "south";
                case CANNON_LEFT -> "west";
                case CANNON_RIGHT -> "east";
            };
            Set<String> capabilities = station == Station.RAISED_CONTROL
                    ? Set.of("navigation", "propulsion_control", "fire_control_override")
                    : Set.of("assigned_weapon");
            // The id ends in the /station/<id> suffix the constructor searches for; cell and
            // anchor are flattened into coordinate lists.
            definitions.add(new RuntimeStationDefinition(
                    "rove:legacy/station/" + station.id(),
                    role,
                    List.of(cell.getX(), cell.getY(), cell.getZ()),
                    List.of(anchor.x, anchor.y, anchor.z),
                    facing,
                    capabilities));
        }
        return List.copyOf(definitions);
    }
}
