package dev.rove.localmap;

/** Outcome of publishing a local-map payload into the payload index. */
enum LocalMapPublicationResult {
    PUBLISHED,
    UNCHANGED,
    ERROR,
    QUARANTINED;

    static LocalMapPublicationResult fromIndex(LocalMapPayloadIndex.PutResult result) {
        return switch (result) {
            case ADDED, REPLACED -> PUBLISHED;
            case UNCHANGED -> UNCHANGED;
            case FULL -> ERROR;
            case STALE, CONFLICT -> QUARANTINED;
        };
    }

    /** Published and unchanged payloads count as accepted; every other outcome does not. */
    boolean accepted() {
        return this == PUBLISHED || this == UNCHANGED;
    }
}
