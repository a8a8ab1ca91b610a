package dev.rove.platform.runtime;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.ToIntFunction;

/**
 * Pure authority decision for a player occupying a weapon station.
 *
 * <p>A controller occupying the station of exactly one runtime weapon obtains only that weapon;
 * occupying the stations of several weapons grants nothing. Otherwise a helm candidate obtains
 * helm control.
 */
public final class RuntimeWeaponControlAuthority {
    private RuntimeWeaponControlAuthority() {}

    public static Optional<Resolution> resolve(
            int controllerEntityId,
            boolean helmCandidate,
            List<RuntimeWeaponDefinition> weapons,
            ToIntFunction<String> stationOccupantEntityId) {
        Objects.requireNonNull(weapons, "runtime weapons");
        Objects.requireNonNull(stationOccupantEntityId, "station occupant resolver");
        if (controllerEntityId < 0) return Optional.empty();
        RuntimeWeaponDefinition assigned = null;
        for (RuntimeWeaponDefinition weapon : weapons) {
            Objects.requireNonNull(weapon, "runtime weapon");
            if (stationOccupantEntityId.applyAsInt(weapon.stationId()) != controllerEntityId) continue;
            if (assigned != null) return Optional.empty(); // ambiguous station ownership grants nothing.
            assigned = weapon;
        }
        if (assigned != null) return Optional.of(Resolution.assigned(assigned));
        return helmCandidate ? Optional.of(Resolution.helm()) : Optional.empty();
    }

    public record Resolution(boolean helmController, RuntimeWeaponDefinition assignedWeapon) {
        public Resolution {
            if (helmController == (assignedWeapon != null)) {
                throw new IllegalArgumentException("authority must be exactly helm or assigned weapon");
            }
        }
        public static Resolution helm() { return new Resolution(true, null); }
        public static Resolution assigned(RuntimeWeaponDefinition weapon) {
            return new Resolution(false, Objects.requireNonNull(weapon, "assigned weapon"));
        }
        /** The one fire group this authority may command. */
        public WeaponFireGroup controlledGroup(WeaponFireGroup helmGroup) {
            return helmController ? Objects.requireNonNull(helmGroup, "helm fire group")
                    : assignedWeapon.fireGroup();
        }
    }
}
