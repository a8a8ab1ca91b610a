package dev.rove.localmap;

/**
 * Identity-only ownership token for a display endpoint; leases are compared by reference.
 */
final class LocalMapEndpointLease {
}
