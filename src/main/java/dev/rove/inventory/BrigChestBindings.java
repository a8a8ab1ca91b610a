/*
 * Fixed table of Brig chest anchors, each giving an id, a ship-local x/y/z offset and a kind, plus
 * the request record that names one for opening. A static initializer rejects duplicate ids or
 * duplicate positions when the class loads, so each id and each offset maps to one anchor.
 * authorizes checks a request against the owning ship's UUID, the layout constant and membership
 * in the table.
 */
package dev.rove.inventory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Kind- and position-bound registry of the Brig chest anchors. */
public final class BrigChestBindings {
    /**
     * authorizes compares requests against this exact string, so a request that carries any other
     * layout id is refused.
     */
    public static final String LAYOUT_ID = "brig-axiom-r1-9b769785";

    public enum Kind { CARGO, AMMUNITION }

    public record Anchor(String id, int localX, int localY, int localZ, Kind kind) {
        public Anchor {
            // An id may hold only lowercase letters, digits and underscores, so "cargo_port_1"
            // passes and "Cargo-1" throws.
            if (id == null || !id.matches("[a-z0-9_]+") || kind == null) {
                throw new IllegalArgumentException("complete stable Brig chest anchor required");
            }
        }
    }

    public record AccessRequest(UUID shipId, String layoutId, Anchor anchor) {
        public AccessRequest {
            if (shipId == null || layoutId == null || anchor == null) {
                throw new IllegalArgumentException("complete Brig chest access identity required");
            }
        }
    }

    /**
     * The list is immutable. Cargo anchors sit at local z 7 and ammunition anchors at z -7, all at
     * y 0.
     */
    public static final List<Anchor> ANCHORS = List.of(
            new Anchor("cargo_port_1", -2, 0, 7, Kind.CARGO),
            new Anchor("cargo_port_2", -1, 0, 7, Kind.CARGO),
            new Anchor("cargo_starboard_1", 1, 0, 7, Kind.CARGO),
            new Anchor("cargo_starboard_2", 2, 0, 7, Kind.CARGO),
            new Anchor("ammunition_port", -3, 0, -7, Kind.AMMUNITION),
            new Anchor("ammunition_starboard", 2, 0, -7, Kind.AMMUNITION),
            new Anchor("ammunition_port_2", -2, 0, -7, Kind.AMMUNITION),
            new Anchor("ammunition_starboard_2", 3, 0, -7, Kind.AMMUNITION));

    static {
        Set<String> ids = new HashSet<>();
        Set<String> positions = new HashSet<>();
        for (Anchor anchor : ANCHORS) {
            if (!ids.add(anchor.id())) throw new IllegalStateException("duplicate Brig chest id " + anchor.id());
            // Coordinates are joined with colons, so (-2, 0, 7) becomes "-2:0:7". The separator
            // keeps (1, 23, 0) apart from (12, 3, 0).
            String position = anchor.localX() + ":" + anchor.localY() + ":" + anchor.localZ();
            if (!positions.add(position)) {
                throw new IllegalStateException("duplicate Brig chest position " + position);
            }
        }
    }

    private BrigChestBindings() {
    }

    /**
     * This is a linear scan by id. An unknown id, or a null one, throws IllegalArgumentException.
     */
    public static Anchor anchor(String id) {
        return ANCHORS.stream()
                .filter(anchor -> anchor.id().equals(id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown Brig chest anchor " + id));
    }

    /** Checks that the request names the owning ship, the Brig layout and a known anchor. */
    public static boolean authorizes(UUID owningShip, AccessRequest request) {
        // contains uses record equality on all five anchor fields, so a known id paired with a
        // different offset or kind is refused.
        return owningShip != null && request != null && owningShip.equals(request.shipId())
                && LAYOUT_ID.equals(request.layoutId())
                && ANCHORS.contains(request.anchor());
    }
}
