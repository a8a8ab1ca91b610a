package dev.rove.combat;

import java.util.UUID;

/** Ship identity carried by an explosion's direct source entity. */
public interface ShipOwnedHullDamageSource {
    UUID sourceShipId();
}
