/*
 * Holds the weapon helm state the client shows: the last server snapshot and a displayed copy that
 * local edits change at once. Toggling the fire group or stepping an elevation replaces the
 * displayed copy and marks it pending. Each synchronize call then adopts a changed server
 * snapshot, or drops an edit the server has not acknowledged after enough unchanged calls. The
 * accessors throw until a valid snapshot arrives, and clear resets everything.
 */
package dev.rove.client;

import dev.rove.platform.runtime.RuntimeWeaponControl;
import dev.rove.platform.runtime.WeaponFireGroup;

import java.util.Objects;

/// Client-owned fence between driver intent and the authoritative helm snapshot.
final class ClientWeaponControlState {
    private static final int ACK_TIMEOUT_TICKS = 20;

    private int vehicleId = -1;
    private RuntimeWeaponControl.Snapshot authoritative;
    private RuntimeWeaponControl.Snapshot displayed;
    private boolean pending;
    private int pendingTicks;

    /**
     * Returns false and clears all state for a negative vehicle id, or for a snapshot that is
     * null, names an unknown group or has a non-finite elevation.
     */
    boolean synchronize(int vehicleId, RuntimeWeaponControl.Snapshot authoritative) {
        if (vehicleId < 0 || !valid(authoritative)) {
            clear();
            return false;
        }
        // Switching vehicles discards any pending edit, because that edit was made on the previous
        // helm.
        if (vehicleId != this.vehicleId) {
            this.vehicleId = vehicleId;
            this.authoritative = authoritative;
            displayed = authoritative;
            pending = false;
            pendingTicks = 0;
        } else if (!Objects.equals(this.authoritative, authoritative)) {
            this.authoritative = authoritative;
            displayed = authoritative;
            pending = false;
            pendingTicks = 0;
        } else if (pending && ++pendingTicks >= ACK_TIMEOUT_TICKS) {
            displayed = this.authoritative;
            pending = false;
            pendingTicks = 0;
        } else if (!pending) {
            displayed = authoritative;
        }
        return true;
    }

    boolean toggleGroup() {
        if (!ready()) return false;
        WeaponFireGroup next = activeGroup() == WeaponFireGroup.PORT
            ? WeaponFireGroup.STARBOARD
            : WeaponFireGroup.PORT;
        displayed = snapshot(
            next,
            displayed.portElevationDegrees(),
            displayed.starboardElevationDegrees());
        pending = true;
        pendingTicks = 0;
        return true;
    }

    boolean adjustElevation(int direction, double minDegrees, double maxDegrees) {
        if (!ready()) return false;
        return adjustElevation(activeGroup(), direction, minDegrees, maxDegrees);
    }

    /**
     * Rejects a direction other than 1 or -1, a null group, and a non-finite or inverted range.
     * Any group other than port is treated as starboard.
     */
    boolean adjustElevation(WeaponFireGroup group, int direction, double minDegrees, double maxDegrees) {
        if (!ready() || Math.abs(direction) != 1 || group == null
            || !Double.isFinite(minDegrees) || !Double.isFinite(maxDegrees)
            || minDegrees > maxDegrees) return false;
        // For example, starboard at 14 with a range of 0 to 15: +1 gives 15. A further +1 clamps
        // back to 15, equals the current value, and so changes nothing and marks nothing pending.
        double next = Math.clamp(
            elevationDegrees(group) + direction,
            minDegrees,
            maxDegrees);
        if (Double.compare(next, elevationDegrees(group)) == 0) return false;
        // Only the chosen group's elevation changes, and the active group stays as it was.
        displayed = group == WeaponFireGroup.PORT
            ? snapshot(
            activeGroup(),
            next,
            displayed.starboardElevationDegrees())
            : snapshot(
            activeGroup(),
            displayed.portElevationDegrees(),
            next);
        pending = true;
        pendingTicks = 0;
        return true;
    }

    boolean ready() {return displayed != null;}

    int vehicleId() {return vehicleId;}

    WeaponFireGroup activeGroup() {
        if (!ready()) throw new IllegalStateException("client weapon state is not ready");
        return WeaponFireGroup.fromStableId(displayed.activeGroupId()).orElseThrow();
    }

    double activeElevationDegrees() {
        return elevationDegrees(activeGroup());
    }

    double elevationDegrees(WeaponFireGroup group) {
        if (!ready() || group == null) {
            throw new IllegalStateException("client weapon state is not ready");
        }
        return group == WeaponFireGroup.PORT
            ? displayed.portElevationDegrees()
            : displayed.starboardElevationDegrees();
    }

    RuntimeWeaponControl.Snapshot snapshot() {
        if (!ready()) throw new IllegalStateException("client weapon state is not ready");
        return displayed;
    }

    void clear() {
        vehicleId = -1;
        authoritative = null;
        displayed = null;
        pending = false;
        pendingTicks = 0;
    }

    private static RuntimeWeaponControl.Snapshot snapshot(
        WeaponFireGroup group, double portElevationDegrees,
        double starboardElevationDegrees) {
        return new RuntimeWeaponControl.Snapshot(
            group.stableId(),
            portElevationDegrees,
            starboardElevationDegrees);
    }

    /**
     * These checks let activeGroup resolve the id and keep elevations real numbers for clamping
     * and comparison.
     */
    private static boolean valid(RuntimeWeaponControl.Snapshot snapshot) {
        return snapshot != null
            && WeaponFireGroup.fromStableId(snapshot.activeGroupId()).isPresent()
            && Double.isFinite(snapshot.portElevationDegrees())
            && Double.isFinite(snapshot.starboardElevationDegrees());
    }
}
