/*
 * Enumerates three distinct causes a ship loss can carry, as fixed constants.
 */
package dev.rove.platform.state;

public enum ShipLossCause {
    EXPLOSION,
    SCUTTLE,
    DEBUG
}
