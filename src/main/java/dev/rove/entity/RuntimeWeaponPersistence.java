/*
 * Saves and loads a ship's weapon state in entity save data. That state is the active group id,
 * both broadside elevations, and a list of per-weapon cooldowns giving the next tick each weapon
 * may fire. Loading decodes and checks every row before touching the live objects. It then
 * restores the control snapshot before the cooldowns.
 */
package dev.rove.entity;

import dev.rove.platform.runtime.RuntimeWeaponControl;
import dev.rove.platform.runtime.RuntimeWeaponFireControl;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

final class RuntimeWeaponPersistence {
    /**
     * Upper bound on cooldown rows accepted on load; a 65th row makes load return false.
     */
    private static final int MAX_PERSISTED_COOLDOWNS = 64;

    private RuntimeWeaponPersistence() {
    }

    static void save(
            final ValueOutput output,
            final RuntimeWeaponControl control,
            final RuntimeWeaponFireControl<?> fireControl) {
        final var snapshot = control.snapshot();
        // These key names must match the ones read in load.
        output.putString("ActiveGroup", snapshot.activeGroupId());
        output.putDouble("PortElevation", snapshot.portElevationDegrees());
        output.putDouble("StarboardElevation", snapshot.starboardElevationDegrees());
        final var rows = output.childrenList("Cooldowns");
        // Each cooldown entry becomes one child row holding the weapon id and its next allowed
        // tick.
        for (final Map.Entry<String, Long> cooldown : fireControl.cooldownSnapshot().entrySet()) {
            final var row = rows.addChild();
            row.putString("Weapon", cooldown.getKey());
            row.putLong("NextAllowedTick", cooldown.getValue());
        }
    }

    /** Validates and commits both persisted fire-control domains, restoring the prior state on failure. */
    static boolean load(
            final ValueInput input,
            final RuntimeWeaponControl control,
            final RuntimeWeaponFireControl<?> fireControl) {
        // Prior state is captured first so a refused commit can be rolled back.
        final var priorControl = control.snapshot();
        final var priorCooldowns = fireControl.cooldownSnapshot();
        // Missing keys fall back to the group id port and 0 degrees for both elevations.
        final var replacement = new RuntimeWeaponControl.Snapshot(
            input.getStringOr("ActiveGroup", "port"),
            input.getDoubleOr("PortElevation", 0.0D),
            input.getDoubleOr("StarboardElevation", 0.0D));
        final var cooldowns = new LinkedHashMap<String, Long>();
        var decoded = 0;
        for (final var row : input.childrenListOrEmpty("Cooldowns")) {
            if (decoded++ >= MAX_PERSISTED_COOLDOWNS) {
                // Early returns here happen before any restore, so live state is untouched.
                return false;
            }
            final var weaponId = row.getStringOr("Weapon", "");
            // A missing tick reads as -1, and any negative tick rejects the load. A repeated
            // weapon id is also rejected, including two rows both missing Weapon, which both read
            // as the empty id.
            final var nextAllowed = row.getLongOr("NextAllowedTick", -1L);
            if (nextAllowed < 0L || cooldowns.putIfAbsent(weaponId, nextAllowed) != null) {
                return false;
            }
        }
        // If either restore refuses, both domains are put back to their prior values, so new
        // elevations are not left beside old cooldowns. The cooldown restore is not attempted when
        // the control restore already failed.
        if (!control.restore(replacement) || !fireControl.restoreCooldowns(cooldowns)) {
            control.restore(priorControl);
            fireControl.restoreCooldowns(priorCooldowns);
            return false;
        }
        return true;
    }
}
