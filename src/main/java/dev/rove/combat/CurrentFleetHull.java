package dev.rove.combat;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Minimal current-fleet hull boundary shared by ship damage routers. */
public interface CurrentFleetHull {
    UUID roveHullId();

    /** Whether this hull owns the materialized block at the given position. */
    boolean ownsMaterializedHullCell(BlockPos position);

    void applyHullDamage(float damage);

    /** Debug hull assignment; combat damage goes through applyHullDamage. */
    void setHullForDebug(float hull);

    /** Starts scuttling the hull. */
    void initiateScuttle();

    boolean repairHull(float amount);

    float hullHealth();
    float maximumHullHealth();
}
