/*
 * Fixed roster of seven stations, one helm and six gunnery posts, each with a stable lower-case
 * id, a role, a finite ship-local anchor and a non-empty capability set. The constructor checks
 * each id's format, and the static block runs once all constants exist, so a duplicate id makes
 * class initialisation fail. byStableId resolves a stored id back to its constant.
 */
package dev.rove.station;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Closed roster of Brig stations with their roles, capabilities and ship-local
 * anchors (x, longitudinal, vertical).
 */
public enum BrigStation {
    /**
     * The helm alone holds navigation, propulsion and fire-control override; each cannon station
     * holds only ASSIGNED_WEAPON. Port stations sit at x -4 and starboard stations at x +4.
     */
    HELM("anchor.station.helm", Role.COMMAND_HELM, new LocalAnchor(0.0, -9.0, 5.6),
            Capability.NAVIGATION, Capability.PROPULSION_CONTROL, Capability.FIRE_CONTROL_OVERRIDE),
    CANNON_PORT_1("anchor.station.cannon.port.1", Role.GUNNERY, new LocalAnchor(-4.0, 2.5, 3.0), Capability.ASSIGNED_WEAPON),
    CANNON_PORT_2("anchor.station.cannon.port.2", Role.GUNNERY, new LocalAnchor(-4.0, -2.5, 3.0), Capability.ASSIGNED_WEAPON),
    CANNON_PORT_3("anchor.station.cannon.port.3", Role.GUNNERY, new LocalAnchor(-4.0, -7.5, 3.0), Capability.ASSIGNED_WEAPON),
    CANNON_STARBOARD_1("anchor.station.cannon.starboard.1", Role.GUNNERY, new LocalAnchor(4.0, 2.5, 3.0), Capability.ASSIGNED_WEAPON),
    CANNON_STARBOARD_2("anchor.station.cannon.starboard.2", Role.GUNNERY, new LocalAnchor(4.0, -2.5, 3.0), Capability.ASSIGNED_WEAPON),
    CANNON_STARBOARD_3("anchor.station.cannon.starboard.3", Role.GUNNERY, new LocalAnchor(4.0, -7.5, 3.0), Capability.ASSIGNED_WEAPON);

    public enum Role { COMMAND_HELM, GUNNERY }
    public enum Capability { NAVIGATION, PROPULSION_CONTROL, FIRE_CONTROL_OVERRIDE, ASSIGNED_WEAPON }

    public record LocalAnchor(double x, double longitudinal, double vertical) {
        /**
         * Rejects NaN and infinite components, so every anchor a station holds is finite.
         */
        public LocalAnchor {
            if (!Double.isFinite(x) || !Double.isFinite(longitudinal) || !Double.isFinite(vertical)) {
                throw new IllegalArgumentException("Brig station anchor must be finite");
            }
        }
    }

    private final String stableId;
    private final Role role;
    private final LocalAnchor anchor;
    private final Set<Capability> capabilities;

    BrigStation(String stableId, Role role, LocalAnchor anchor, Capability... capabilities) {
        // The pattern allows lower-case letters, digits, underscores and dots, so
        // "anchor.station.helm" passes. A throw here fails initialisation of the whole enum.
        if (stableId == null || !stableId.matches("[a-z0-9_.]+")) {
            throw new IllegalArgumentException("Brig station id must be stable lower-case ASCII");
        }
        this.stableId = stableId;
        this.role = role;
        this.anchor = anchor;
        // EnumSet.of(first, rest) needs at least one capability, and an empty varargs would fail
        // on capabilities[0]. The repeated first element is dropped by the set, and Set.copyOf
        // makes the result unmodifiable.
        this.capabilities = Set.copyOf(EnumSet.of(capabilities[0], capabilities));
    }

    public String stableId() { return stableId; }
    public Role role() { return role; }
    public LocalAnchor anchor() { return anchor; }
    /**
     * Checks null first so a null capability gives false instead of reaching contains on the
     * immutable set.
     */
    public boolean permits(Capability capability) { return capability != null && capabilities.contains(capability); }
    public Set<Capability> capabilities() { return capabilities; }

    public static Optional<BrigStation> byStableId(String stableId) {
        if (stableId == null) return Optional.empty();
        // Linear scan over the seven constants, comparing ids exactly.
        for (BrigStation station : values()) if (station.stableId.equals(stableId)) return Optional.of(station);
        return Optional.empty();
    }

    static {
        // Enum constants are built before this block runs, so every stableId is set when it is
        // checked.
        Set<String> ids = new HashSet<>();
        for (BrigStation station : values()) {
            if (!ids.add(station.stableId)) {
                throw new IllegalStateException("duplicate Brig station id " + station.stableId);
            }
        }
    }
}
