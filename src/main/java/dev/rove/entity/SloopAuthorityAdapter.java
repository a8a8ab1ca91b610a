/*
 * Builds the Sloop station authority named by a runtime definition's authority profile, after
 * checking that the supplied roster carries exactly the definition's station list; profile ids are
 * looked up in a fixed registry of constructors.
 */
package dev.rove.entity;

import dev.rove.platform.runtime.AuthorityProfileRegistry;
import dev.rove.platform.runtime.RuntimeShipDefinition;
import dev.rove.platform.runtime.StationRoster;
import dev.rove.station.SloopStationAuthority;

import java.util.Objects;

final class SloopAuthorityAdapter {
	private static final AuthorityProfileRegistry<Factory> CURRENT = AuthorityProfileRegistry.<Factory>builder()
			.register("sloop_r21_station_authority", SloopStationAuthority::new)
			.build();
	private SloopAuthorityAdapter() {}

	static SloopStationAuthority create(
			RuntimeShipDefinition currentDefinition,
			StationRoster runtimeRoster) {
		Objects.requireNonNull(currentDefinition, "current Sloop runtime definition");
		Objects.requireNonNull(runtimeRoster, "current Sloop runtime station roster");
		// Rejects a roster built for a different station list, so the authority never runs over
		// stations the definition does not declare.
		if (!currentDefinition.stations().equals(runtimeRoster.stationDefinitions())) {
			throw new IllegalArgumentException("Sloop runtime station roster mismatch");
		}
		return CURRENT.require(currentDefinition.authorityProfile()).create(runtimeRoster);
	}

	@FunctionalInterface
	private interface Factory {
		SloopStationAuthority create(StationRoster roster);
	}
}
