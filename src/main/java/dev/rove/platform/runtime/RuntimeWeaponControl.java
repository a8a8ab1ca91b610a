/*
 * Groups weapon definitions by fire group and keeps one elevation per group, held inside the range
 * that every member of that group can reach. It also tracks which group is active. The constructor
 * rejects a list with duplicate ids, a missing fire group, horizontal traverse, a member without
 * both the manual_fire and projectile capabilities, an empty group, or a group whose shared range
 * excludes level. The select, toggle and elevation methods change only the active group's state,
 * and each reports through its boolean whether anything changed. selectedSalvo hands the active
 * group's members and elevation to the fire control, and snapshot and restore save and reload the
 * active group id with the PORT and STARBOARD elevations.
 */
package dev.rove.platform.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Control state for one installation's armed weapons, grouped by fire group. */
public final class RuntimeWeaponControl {

    /**
     * Unmodifiable member lists sorted by weapon id; the constructor guarantees a non-empty list
     * for every enum group.
     */
    private final Map<WeaponFireGroup, List<RuntimeWeaponDefinition>> weapons;
    /**
     * Per-group overlap of member elevation ranges; each one is checked to contain 0.
     */
    private final Map<WeaponFireGroup, WeaponAngleRange> elevationRanges;
    /**
     * Kept as a mutable EnumMap, unlike the two maps above, because the elevation methods and
     * restore replace values in place.
     */
    private final Map<WeaponFireGroup, Double> elevations;
    private WeaponFireGroup activeGroup = WeaponFireGroup.PORT;

    public RuntimeWeaponControl(List<RuntimeWeaponDefinition> definitions) {
        Objects.requireNonNull(definitions, "weapon definitions");
        // Seeding every group with an empty list lets the add below skip null checks and lets the
        // second loop detect groups that received no member.
        EnumMap<WeaponFireGroup, List<RuntimeWeaponDefinition>> grouped = new EnumMap<>(WeaponFireGroup.class);
        for (WeaponFireGroup group : WeaponFireGroup.values()) {
            grouped.put(group, new ArrayList<>());
        }
        Set<String> ids = new HashSet<>();
        for (RuntimeWeaponDefinition weapon : definitions) {
            Objects.requireNonNull(weapon, "weapon definition");
            // HashSet.add returns false for an id already seen, which rejects the duplicate.
            if (!ids.add(weapon.weaponId())) {
                throw new IllegalArgumentException("duplicate weapon " + weapon.weaponId());
            }
            // Checked before the group lookup below, so a missing group fails with a named message
            // rather than a null dereference.
            if (weapon.fireGroup() == null) {
                throw new IllegalArgumentException("weapon lacks a fire group " + weapon.weaponId());
            }
            if (!weapon.traverse().isZero()) {
                throw new IllegalArgumentException("horizontal weapon traverse is forbidden");
            }
            if (!weapon.capabilities().contains("manual_fire")
                    || !weapon.capabilities().contains("projectile")) {
                throw new IllegalArgumentException("fire-group member lacks firing capability");
            }
            grouped.get(weapon.fireGroup()).add(weapon);
        }
        EnumMap<WeaponFireGroup, List<RuntimeWeaponDefinition>> immutableWeapons = new EnumMap<>(WeaponFireGroup.class);
        EnumMap<WeaponFireGroup, WeaponAngleRange> ranges = new EnumMap<>(WeaponFireGroup.class);
        EnumMap<WeaponFireGroup, Double> initialElevations = new EnumMap<>(WeaponFireGroup.class);
        for (WeaponFireGroup group : WeaponFireGroup.values()) {
            // Sorting by id fixes the order in which a salvo fires its members, whatever order the
            // caller supplied.
            grouped.get(group).sort(Comparator.comparing(RuntimeWeaponDefinition::weaponId));
            List<RuntimeWeaponDefinition> members = List.copyOf(grouped.get(group));
            if (members.isEmpty()) {
                throw new IllegalArgumentException("armed definition missing " + group.stableId() + " group");
            }
            // The largest member minimum and the smallest member maximum bound the overlap; for
            // example, ranges -5..10 and 0..15 give 0..10.
            double minimum = members.stream().mapToDouble(member -> member.elevation().minimumDegrees())
                    .max().orElseThrow(); // every armed member must be elevatable together.
            double maximum = members.stream().mapToDouble(member -> member.elevation().maximumDegrees())
                    .min().orElseThrow();
            WeaponAngleRange range = new WeaponAngleRange(minimum, maximum);
            // Required because every group starts at elevation 0 below.
            if (!range.contains(0.0)) {
                throw new IllegalArgumentException("fire group has no level elevation " + group.stableId());
            }
            immutableWeapons.put(group, members);
            ranges.put(group, range);
            initialElevations.put(group, 0.0d); // a fresh control starts at level.
        }
        // Map.copyOf makes these two maps immutable.
        this.weapons = Map.copyOf(immutableWeapons);
        this.elevationRanges = Map.copyOf(ranges);
        this.elevations = initialElevations;
    }

    public WeaponFireGroup activeGroup() { return activeGroup; }

    /**
     * PORT becomes STARBOARD and any other group becomes PORT; always reports a change.
     */
    public boolean toggleGroup() {
        activeGroup = activeGroup == WeaponFireGroup.PORT ? WeaponFireGroup.STARBOARD : WeaponFireGroup.PORT;
        return true;
    }

    public boolean selectGroup(WeaponFireGroup group) {
        Objects.requireNonNull(group, "fire group");
        if (activeGroup == group) {
            return false; // selecting the active group changes nothing.
        }
        activeGroup = group;
        return true;
    }

    /**
     * Non-finite deltas are refused, and the moved value goes through the range's clamp; false
     * means the clamped value equals the current one, so nothing was stored.
     */
    public boolean adjustElevation(double deltaDegrees) {
        if (!Double.isFinite(deltaDegrees)) return false;
        double current = elevations.get(activeGroup);
        double adjusted = elevationRanges.get(activeGroup).clamp(current + deltaDegrees);
        if (Double.compare(current, adjusted) == 0) {
            return false;
        }
        elevations.put(activeGroup, adjusted);
        return true;
    }

    /**
     * Unlike adjustElevation, an out-of-range target is refused rather than clamped.
     * Double.compare treats 0.0 and -0.0 as different, so switching between them counts as a
     * change.
     */
    public boolean setElevation(double elevationDegrees) {
        if (!Double.isFinite(elevationDegrees)
                || !elevationRanges.get(activeGroup).contains(elevationDegrees)) {
            return false;
        }
        double current = elevations.get(activeGroup);
        if (Double.compare(current, elevationDegrees) == 0) {
            return false;
        }
        elevations.put(activeGroup, elevationDegrees);
        return true;
    }

    /**
     * The constructor fills every group, so the unknown-group branch only guards against a group
     * absent from the map.
     */
    public double elevationDegrees(WeaponFireGroup group) {
        Double elevation = elevations.get(Objects.requireNonNull(group, "fire group"));
        if (elevation == null) throw new IllegalArgumentException("unknown fire group");
        return elevation;
    }

    /**
     * A new Salvo is built on each call, so later elevation or group changes do not alter one
     * already handed out.
     */
    public Salvo selectedSalvo() {
        return new Salvo(activeGroup, weapons.get(activeGroup), elevations.get(activeGroup));
    }

    /**
     * The active group is stored as its stable id string, which restore maps back through
     * fromStableId.
     */
    public Snapshot snapshot() {
        return new Snapshot(
                activeGroup.stableId(),
                elevations.get(WeaponFireGroup.PORT),
                elevations.get(WeaponFireGroup.STARBOARD));
    }

    /**
     * Every check runs before any field is written, so a rejected snapshot leaves the group and
     * both elevations untouched.
     */
    public boolean restore(Snapshot snapshot) {
        if (snapshot == null) return false;
        WeaponFireGroup restoredGroup = WeaponFireGroup.fromStableId(snapshot.activeGroupId()).orElse(null);
        if (restoredGroup == null
                || !elevationRanges.get(WeaponFireGroup.PORT).contains(snapshot.portElevationDegrees())
                || !elevationRanges.get(WeaponFireGroup.STARBOARD).contains(snapshot.starboardElevationDegrees())) {
            return false;
        }
        activeGroup = restoredGroup;
        elevations.put(WeaponFireGroup.PORT, snapshot.portElevationDegrees());
        elevations.put(WeaponFireGroup.STARBOARD, snapshot.starboardElevationDegrees());
        return true;
    }

    /**
     * The compact constructor copies the member list and rejects a non-finite elevation.
     */
    public record Salvo(WeaponFireGroup group, List<RuntimeWeaponDefinition> weapons, double elevationDegrees) {
        public Salvo {
            Objects.requireNonNull(group, "fire group");
            weapons = List.copyOf(Objects.requireNonNull(weapons, "salvo weapons"));
            if (!Double.isFinite(elevationDegrees)) {
                throw new IllegalArgumentException("salvo elevation must be finite");
            }
        }
    }

    /**
     * Carries no validation of its own; restore checks the id and both elevations against the
     * group ranges.
     */
    public record Snapshot(
            String activeGroupId,
            double portElevationDegrees,
            double starboardElevationDegrees) {}
}
