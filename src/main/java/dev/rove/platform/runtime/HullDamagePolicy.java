/*
 * Decides, without side effects, whether an event damages a ship hull, keeps health within range
 * and detects the low-hull warning point.
 */
package dev.rove.platform.runtime;

import java.util.UUID;

/** Pure, deterministic hull-damage rules. */
public final class HullDamagePolicy {
    public static final float DAMAGE_PER_QUALIFYING_EXPLOSION = 1F;
    public static final float LOW_HULL_WARNING = 5F;

    private HullDamagePolicy() {}

    public enum Cause {
        EXPLOSION,
        ARROW,
        OTHER
    }

    public static boolean applies(Cause cause, UUID targetShipId, UUID sourceShipId) {
        // Only explosions count and the target must be a known ship; an explosion from the target
        // ship itself does nothing, while a null source counts as foreign.
        return cause == Cause.EXPLOSION && targetShipId != null
                && (sourceShipId == null || !targetShipId.equals(sourceShipId));
    }

    public static float damage(Cause cause, UUID targetShipId, UUID sourceShipId) {
        return applies(cause, targetShipId, sourceShipId) ? DAMAGE_PER_QUALIFYING_EXPLOSION : 0F;
    }

    /** Clamps health to [0, maximum]. */
    public static float clamp(float value, float maximum) {
        if (!Float.isFinite(value) || !Float.isFinite(maximum) || maximum <= 0F)
            throw new IllegalArgumentException("finite positive maximum required");
        return Math.clamp(value, 0F, maximum);
    }

    public static boolean reachesWarning(float before, float after) {
        // True only when health lands exactly on 5 from above: 6 to 5 gives true, but 6 to 4 or 5
        // to 5 gives false.
        return before > LOW_HULL_WARNING && after == LOW_HULL_WARNING;
    }
}
