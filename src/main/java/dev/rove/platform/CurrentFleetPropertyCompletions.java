/*
 * Supplies fixed property values keyed by "x:y:z" position for one ship's ledger. Only the Galleon
 * ledger named below gets entries, and any other ship and filename pair gets an empty map.
 */
package dev.rove.platform;

import java.util.Map;

/** Per-occurrence property completion contract for the current research fleet. */
public final class CurrentFleetPropertyCompletions {

    public static final String PROVENANCE =
            "r22-m2:galleon-explicit-r21-target-default-preservation";

    private static final Map<String, String> CHEST_DEFAULT = Map.of(
            "facing", "north",
            "type", "single",
            "waterlogged", "false");

    /**
     * Four chest positions at y=4: x=-3 and x=3 at both z=-9 and z=5, all using the same defaults.
     */
    private static final Map<String, Map<String, String>> GALLEON = Map.of(
            "-3:4:-9", CHEST_DEFAULT,
            "3:4:-9", CHEST_DEFAULT,
            "-3:4:5", CHEST_DEFAULT,
            "3:4:5", CHEST_DEFAULT);

    private CurrentFleetPropertyCompletions() {
    }

    public static Map<String, Map<String, String>> forLedger(
            String ship,
            String ledgerFilename) {
        // Both strings must match exactly and are compared case-sensitively.
        if ("Galleon".equals(ship)
                && "galleon_phase1_r3_blockstate_ledger.json".equals(ledgerFilename)) {
            return GALLEON;
        }
        return Map.of();
    }
}
