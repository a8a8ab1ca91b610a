/*
 * Builds the station authority for an armed hull. It first checks that the runtime roster carries
 * the same stations as the ship definition, then looks up the definition's authority profile key
 * in a fixed registry and passes the roster to the matched factory.
 */
package dev.rove.entity;

import dev.rove.platform.runtime.AuthorityProfileRegistry;
import dev.rove.platform.runtime.RuntimeShipDefinition;
import dev.rove.platform.runtime.StationRoster;
import dev.rove.station.BrigStationAuthority;

import java.util.Objects;

final class ArmedHullAuthorityAdapter {
    /**
     * Both keys map to the same constructor, so either profile yields a BrigStationAuthority built
     * from the roster.
     */
    private static final AuthorityProfileRegistry<Factory> CURRENT = AuthorityProfileRegistry.<Factory>builder()
            .register("brig_r21_station_authority", BrigStationAuthority::new)
            .register("galleon_r21_station_authority", BrigStationAuthority::new)
            .build();
    private ArmedHullAuthorityAdapter() {}

    static BrigStationAuthority create(RuntimeShipDefinition currentDefinition, StationRoster runtimeRoster) {
        Objects.requireNonNull(currentDefinition, "current armed-hull runtime definition");
        Objects.requireNonNull(runtimeRoster, "current armed-hull runtime station roster");
        // The comparison uses equals on the station collections, and a mismatched roster is
        // rejected before any profile lookup.
        if (!currentDefinition.stations().equals(runtimeRoster.stationDefinitions())) {
            throw new IllegalArgumentException("armed-hull runtime station roster mismatch");
        }
        return CURRENT.require(currentDefinition.authorityProfile()).create(runtimeRoster);
    }
    @FunctionalInterface private interface Factory { BrigStationAuthority create(StationRoster roster); }
}
