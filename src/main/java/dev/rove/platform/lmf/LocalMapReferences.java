/*
 * Counts of the places that still hold a map, plus a journal flag; counts must be non-negative.
 */
package dev.rove.platform.lmf;

public record LocalMapReferences(
        int registryReferences,
        int blockEntityReferences,
        int payloadReferences,
        boolean journalReference) {

    public LocalMapReferences {
        if (registryReferences < 0
                || blockEntityReferences < 0
                || payloadReferences < 0) {
            throw new IllegalArgumentException("reference counts must be non-negative");
        }
    }

    /**
     * True only when all three counts are zero and there is no journal reference; any single
     * holder blocks culling.
     */
    public boolean cullEligible() {
        return registryReferences == 0
                && blockEntityReferences == 0
                && payloadReferences == 0
                && !journalReference;
    }
}
