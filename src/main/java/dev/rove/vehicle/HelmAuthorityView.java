package dev.rove.vehicle;

/**
 * One passenger's view of whether they hold the helm: the ship's synchronized
 * helm entity id compared against their own entity id.
 */
public enum HelmAuthorityView {
    /** No helm has been synchronized yet. */
    PENDING,
    CONFIRMED,
    DENIED;

    public static HelmAuthorityView classify(int passengerEntityId, int synchronizedHelmEntityId) {
        if (synchronizedHelmEntityId < 0) {
            return PENDING;
        }
        return passengerEntityId == synchronizedHelmEntityId ? CONFIRMED : DENIED;
    }
}
