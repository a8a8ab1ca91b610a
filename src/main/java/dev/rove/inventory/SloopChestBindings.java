/*
 * Declares the fixed chest anchors of the Sloop layout and checks access requests against them. A
 * request is authorized only when its ship id equals the given ship, its layout id equals
 * LAYOUT_ID, and its anchor equals one of the declared anchors.
 */
package dev.rove.inventory;

import java.util.List;
import java.util.UUID;

/**
 * Validates a chest block back to a versioned hull-space anchor.
 *
 * <p>A request is authorized only for the same ship, the same layout, and a
 * declared anchor.
 */
public final class SloopChestBindings {
    public static final String LAYOUT_ID = "sloop-r10";
    /**
     * The four-argument anchors get a physicalBlockY equal to localY; only the ammunition anchor
     * sets it to a different value.
     */
    public static final List<Anchor> ANCHORS = List.of(
            new Anchor("cargo_port", -2, -1, 3, -1),
            new Anchor("cargo_starboard", 2, -1, 3, -1),
            new Anchor("ammunition", 0, 2, -2, 3),
            new Anchor("cargo_port_aft", -2, -1, -3, -1),
            new Anchor("cargo_starboard_aft", 2, -1, -3, -1));

    private SloopChestBindings() {
    }

    /**
     * Looks an anchor up by id and throws for an unknown id instead of returning null.
     */
    public static Anchor anchor(String id) {
        return ANCHORS.stream()
                .filter(candidate -> candidate.id().equals(id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown Sloop chest anchor " + id));
    }

    public static boolean authorizes(UUID materializedShip, AccessRequest request) {
        // Record equality compares all five fields, so an anchor with a known id but different
        // coordinates is refused.
        return materializedShip != null && request != null
                && materializedShip.equals(request.shipId())
                && LAYOUT_ID.equals(request.layoutId())
                && ANCHORS.stream().anyMatch(anchor -> anchor.equals(request.anchor()));
    }

    public record Anchor(
            String id,
            int localX,
            int localY,
            int localZ,
            int physicalBlockY) {
        public Anchor(String id, int localX, int localY, int localZ) {
            this(id, localX, localY, localZ, localY);
        }

        public Anchor {
            // Ids must be non-empty and use only lowercase letters, digits and underscores, as in
            // cargo_port.
            if (id == null || !id.matches("[a-z0-9_]+")) {
                throw new IllegalArgumentException("stable chest anchor id required");
            }
        }
    }

    public record AccessRequest(UUID shipId, String layoutId, Anchor anchor) {
        public AccessRequest {
            // Every field is required, so authorizes only needs a null check on the request
            // itself.
            if (shipId == null || layoutId == null || anchor == null) {
                throw new IllegalArgumentException("complete chest access identity required");
            }
        }
    }
}
