/*
 * Holds an immutable list of station definitions indexed by id, plus two mutable maps that pair
 * each occupied station with one occupant and back again. The constructor checks the ids and finds
 * at most one definition whose role is "helm". The occupancy methods are synchronized and update
 * both maps together, so a station has at most one occupant and an occupant holds at most one
 * station. Definition lookups read only data fixed at construction.
 */
package dev.rove.platform.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Static station definitions together with their live occupancy. */
public final class StationRoster {
    private final List<RuntimeStationDefinition> stationDefinitions;
    private final Map<String, RuntimeStationDefinition> definitionsById;
    private final RuntimeStationDefinition helm;
    /**
     * Maps station id to occupant, and is kept as the exact inverse of stationsByOccupant by every
     * method that writes either map.
     */
    private final Map<String, UUID> occupantsByStation = new LinkedHashMap<>();
    private final Map<UUID, String> stationsByOccupant = new LinkedHashMap<>();

    public StationRoster(List<RuntimeStationDefinition> stationDefinitions) {
        this.stationDefinitions = List.copyOf(Objects.requireNonNull(stationDefinitions, "station definitions"));
        var definitions = new LinkedHashMap<String, RuntimeStationDefinition>();
        RuntimeStationDefinition declaredHelm = null;
        for (var definition : this.stationDefinitions) {
            Objects.requireNonNull(definition, "station definition");
            // putIfAbsent returns the earlier entry for a repeated id, so a second definition with
            // that id fails construction instead of replacing the first.
            if (definitions.putIfAbsent(definition.stationId(), definition) != null) {
                throw new IllegalArgumentException("duplicate station " + definition.stationId());
            }
            // A roster without a helm is allowed; helm then stays null and requireHelm throws when
            // it is asked for.
            if ("helm".equals(definition.role())) {
                if (declaredHelm != null) {
                    throw new IllegalArgumentException("multiple helm stations");
                }
                declaredHelm = definition;
            }
        }
        definitionsById = Collections.unmodifiableMap(definitions);
        helm = declaredHelm;
    }

    public List<RuntimeStationDefinition> stationDefinitions() {
        return stationDefinitions;
    }

    public RuntimeStationDefinition requireDefinition(String stationId) {
        var definition = definitionsById.get(stationId);
        if (definition == null) {
            throw new IllegalArgumentException("unknown station " + stationId);
        }
        return definition;
    }

    public RuntimeStationDefinition requireHelm() {
        if (helm == null) {
            throw new IllegalStateException("station roster has no declared helm");
        }
        return helm;
    }

    public synchronized boolean occupy(String stationId, UUID occupantId) {
        // Refuses without any change when the occupant is null, the station is undefined or
        // already taken, or the occupant already holds a station; occupant U on "a" cannot take
        // "b" until it releases "a".
        if (occupantId == null || !definitionsById.containsKey(stationId)
                || occupantsByStation.containsKey(stationId)
                || stationsByOccupant.containsKey(occupantId)) {
            return false;
        }
        occupantsByStation.put(stationId, occupantId);
        stationsByOccupant.put(occupantId, stationId);
        return true;
    }

    public synchronized boolean release(String stationId, UUID occupantId) {
        // Only the current occupant can release a station; any other or null id returns false and
        // changes nothing.
        if (occupantId == null || !occupantId.equals(occupantsByStation.get(stationId))) {
            return false;
        }
        occupantsByStation.remove(stationId);
        stationsByOccupant.remove(occupantId);
        return true;
    }

    public synchronized Optional<UUID> occupant(String stationId) {
        return Optional.ofNullable(occupantsByStation.get(stationId));
    }

    public synchronized Optional<String> stationId(UUID occupantId) {
        return Optional.ofNullable(stationsByOccupant.get(occupantId));
    }

    public boolean hasCapability(String stationId, String capability) {
        var definition = definitionsById.get(stationId);
        // Gives false for an unknown station or a null capability instead of throwing, and reads
        // no occupancy.
        return definition != null && capability != null && definition.capabilities().contains(capability);
    }

    public synchronized Map<String, UUID> snapshotByStableId() {
        // Entries follow definition order, not the order in which stations were occupied, and the
        // map is detached from later occupancy changes.
        var snapshot = new LinkedHashMap<String, UUID>();
        for (var definition : stationDefinitions) {
            var occupant = occupantsByStation.get(definition.stationId());
            if (occupant != null) {
                snapshot.put(definition.stationId(), occupant);
            }
        }
        return Collections.unmodifiableMap(snapshot);
    }

    public synchronized void retainPresent(Set<UUID> presentOccupants) {
        Objects.requireNonNull(presentOccupants, "present station occupants");
        // Drops each station whose occupant is absent from the set and removes the reverse entry
        // in the same pass, so both maps stay paired.
        occupantsByStation.entrySet().removeIf(entry -> {
            if (presentOccupants.contains(entry.getValue())) {
                return false;
            }
            stationsByOccupant.remove(entry.getValue());
            return true;
        });
    }

    public synchronized void clear() {
        occupantsByStation.clear();
        stationsByOccupant.clear();
    }
}
