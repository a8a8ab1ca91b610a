/*
 * Narrows the allowed range to the intersection of every weapon in the group. It adds the delta to
 * the group's current elevation, clamps it to that range, and writes it back through the control's
 * snapshot and restore pair. Returns true only when a changed snapshot was accepted by restore.
 */
package dev.rove.entity;

import dev.rove.platform.runtime.RuntimeWeaponControl;
import dev.rove.platform.runtime.RuntimeWeaponDefinition;
import dev.rove.platform.runtime.WeaponFireGroup;

import java.util.List;
import java.util.Objects;

/** Adjusts one fire group's shared elevation within the limits of all its weapons. */
final class RuntimeWeaponGroupAdjustment {
    private RuntimeWeaponGroupAdjustment() {
    }

    static boolean adjust(
            final RuntimeWeaponControl control,
            final List<RuntimeWeaponDefinition> weapons,
            final WeaponFireGroup group,
            final double deltaDegrees) {
        Objects.requireNonNull(control, "weapon control");
        Objects.requireNonNull(weapons, "runtime weapons");
        Objects.requireNonNull(group, "fire group");
        // NaN or infinite deltas are rejected before any weapon or control state is read.
        if (!Double.isFinite(deltaDegrees)) {
            return false;
        }

        // Starts unbounded and narrows to the largest minimum and the smallest maximum. Example:
        // weapons allowing -10..30 and -5..20 give -5..20.
        double minimum = Double.NEGATIVE_INFINITY;
        double maximum = Double.POSITIVE_INFINITY;
        var found = false;
        for (final var weapon : weapons) {
            if (weapon.fireGroup() == group) {
                minimum = Math.max(minimum, weapon.elevation().minimumDegrees());
                maximum = Math.min(maximum, weapon.elevation().maximumDegrees());
                found = true;
            }
        }
        // No weapon in the group, an unbounded side, or disjoint ranges mean there is no valid
        // elevation. For example, 0..10 and 15..20 give a minimum of 15 and a maximum of 10.
        if (!found || !Double.isFinite(minimum) || !Double.isFinite(maximum) || minimum > maximum) {
            return false;
        }

        final var snapshot = control.snapshot();
        // Any group other than PORT reads and writes the starboard elevation.
        final var current = group == WeaponFireGroup.PORT
            ? snapshot.portElevationDegrees()
            : snapshot.starboardElevationDegrees();
        // Example: current 18, delta +5 and range -5..20 give 20.
        final var adjusted = Math.clamp(current + deltaDegrees, minimum, maximum);
        // A zero delta, or one clamped back to the current value, skips restore and returns false.
        if (Double.compare(current, adjusted) == 0) {
            return false;
        }
        // Only this group's elevation is replaced; the active group id and the other side's
        // elevation carry over.
        final var replacement = group == WeaponFireGroup.PORT
            ? new RuntimeWeaponControl.Snapshot(
                snapshot.activeGroupId(),
                adjusted,
                snapshot.starboardElevationDegrees())
            : new RuntimeWeaponControl.Snapshot(
                snapshot.activeGroupId(),
                snapshot.portElevationDegrees(),
                adjusted);
        return control.restore(replacement);
    }
}
