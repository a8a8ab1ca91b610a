/*
 * Gates each cannon shot through an authority preflight, a per-cannon cooldown and a reserve,
 * spawn, commit sequence, and persists the cooldown deadlines. attempt runs these steps in a fixed
 * order: preflight on BrigStationAuthority, a cooldown check against the stored next-allowed tick,
 * reserving a held round, spawning the projectile, then committing the round. Any failure after
 * the reservation cancels the round, and a failed commit also discards the spawned projectile.
 * Only a full success records serverTick plus the cooldown as the cannon's next allowed tick;
 * attempt, save, load and clear synchronize on the instance.
 */
package dev.rove.combat;

import dev.rove.station.BrigStationAuthority;
import dev.rove.station.BrigWeaponSafety;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Serialized authority, cadence and hold-one-round transaction for an individual cannon. */
public final class BrigFireControl {
    /**
     * Default gap in server ticks between accepted shots of one cannon, used by the shorter
     * attempt overload.
     */
    public static final long COOLDOWN_TICKS = 30L;

    /**
     * Why attempt refused a shot; NONE marks success. Invalid arguments are reported as
     * NO_AUTHORITY rather than as a separate reason.
     */
    public enum Rejection {
        NONE,
        NO_AUTHORITY,
        UNSAFE_POSE_OR_ARC,
        COOLDOWN,
        NO_AMMUNITION,
        PROJECTILE_SPAWN_FAILED,
        AMMUNITION_COMMIT_FAILED
    }

    /**
     * A reserved but unspent round. attempt cancels it on a spawn failure; otherwise it commits
     * it, and if commit returns false or throws, it still calls cancel afterwards.
     */
    public interface HeldRound {
        /** Consumes the held round; called only after the projectile has been spawned. */
        boolean commit();
        void cancel();
    }

    public interface AmmunitionStore {
        Optional<HeldRound> reserve(BrigWeaponSafety.Cannon cannon, UUID controllerId);
    }

    /**
     * A projectile already spawned but still revocable; attempt calls discard only when the
     * ammunition commit fails.
     */
    public interface ProvisionalProjectile {
        void discard();
    }

    public interface ProjectileSpawner {
        Optional<ProvisionalProjectile> spawn(
                BrigWeaponSafety.Cannon cannon,
                UUID controllerId,
                BrigWeaponSafety.Pose pose
        );
    }

    public record Result(
            Rejection rejection,
            BrigStationAuthority.FireDecision authority,
            long nextAllowedTick
    ) {
        /**
         * Requires both a NONE rejection and an accepting decision, so a result with a null
         * decision from invalid input is never accepted.
         */
        public boolean accepted() {
            return rejection == Rejection.NONE && authority != null && authority.accepted();
        }
    }

    /**
     * Earliest server tick at which each cannon may fire next. A missing entry reads as 0, so a
     * cannon that has never fired is ready at any valid tick.
     */
    private final Map<BrigWeaponSafety.Cannon, Long> nextAllowedTick =
            new EnumMap<>(BrigWeaponSafety.Cannon.class);

    public Result attempt(
            BrigStationAuthority authority,
            BrigWeaponSafety.Cannon cannon,
            Set<UUID> connectedRequesters,
            BrigWeaponSafety.Pose pose,
            BrigWeaponSafety.OcclusionState occlusion,
            long serverTick,
            AmmunitionStore ammunition,
            ProjectileSpawner projectiles
    ) {
        // Uses COOLDOWN_TICKS; for example, an accepted shot at tick 100 blocks that cannon until
        // tick 130.
        return attempt(
                authority,
                cannon,
                connectedRequesters,
                pose,
                occlusion,
                serverTick,
                COOLDOWN_TICKS,
                ammunition,
                projectiles
        );
    }

    public synchronized Result attempt(
            BrigStationAuthority authority,
            BrigWeaponSafety.Cannon cannon,
            Set<UUID> connectedRequesters,
            BrigWeaponSafety.Pose pose,
            BrigWeaponSafety.OcclusionState occlusion,
            long serverTick,
            long cooldownTicks,
            AmmunitionStore ammunition,
            ProjectileSpawner projectiles
    ) {
        // Bad arguments return before preflight, so the authority is never consulted; a null
        // cannon reports nextAllowedTick 0.
        if (authority == null || cannon == null || connectedRequesters == null || ammunition == null
                || projectiles == null || serverTick < 0L || cooldownTicks <= 0L) {
            return new Result(Rejection.NO_AUTHORITY, null, nextAllowed(cannon));
        }
        BrigStationAuthority.FireDecision decision =
                authority.preflightFire(cannon, connectedRequesters, pose, occlusion);
        if (!decision.accepted()) {
            // Only the unsafe-pose refusal stays distinct; every other authority refusal becomes
            // NO_AUTHORITY.
            Rejection rejection = decision.rejection()
                    == BrigStationAuthority.FireRejection.UNSAFE_POSE_OR_ARC
                    ? Rejection.UNSAFE_POSE_OR_ARC
                    : Rejection.NO_AUTHORITY;
            return new Result(rejection, decision, nextAllowed(cannon));
        }

        long allowed = nextAllowed(cannon);
        // The comparison is strict, so with a deadline of 130 a shot at tick 130 proceeds. Because
        // authority runs first, a shot that fails both checks reports the authority reason.
        if (serverTick < allowed) {
            return new Result(Rejection.COOLDOWN, decision, allowed);
        }
        // The round is reserved before spawning, so a projectile is never created without a held
        // round behind it.
        Optional<HeldRound> held = ammunition.reserve(cannon, decision.controllerId());
        if (held.isEmpty()) {
            return new Result(Rejection.NO_AMMUNITION, decision, allowed);
        }

        HeldRound round = held.orElseThrow();
        Optional<ProvisionalProjectile> spawned;
        // A throwing spawner is handled like an empty result: the round is cancelled and the
        // cooldown is left unchanged.
        try {
            spawned = projectiles.spawn(cannon, decision.controllerId(), pose);
        } catch (RuntimeException failure) {
            round.cancel();
            return new Result(Rejection.PROJECTILE_SPAWN_FAILED, decision, allowed);
        }
        if (spawned.isEmpty()) {
            round.cancel();
            return new Result(Rejection.PROJECTILE_SPAWN_FAILED, decision, allowed);
        }

        ProvisionalProjectile projectile = spawned.orElseThrow();
        boolean committed;
        // An exception from commit is treated the same as a false return.
        try {
            committed = round.commit();
        } catch (RuntimeException failure) {
            committed = false;
        }
        // The undo runs in reverse order: remove the projectile first, then release the round.
        if (!committed) {
            projectile.discard();
            round.cancel();
            return new Result(Rejection.AMMUNITION_COMMIT_FAILED, decision, allowed);
        }

        // addExact throws ArithmeticException rather than wrapping when the sum overflows a long.
        long next = Math.addExact(serverTick, cooldownTicks);
        nextAllowedTick.put(cannon, next);
        return new Result(Rejection.NONE, decision, next);
    }

    public long nextAllowed(BrigWeaponSafety.Cannon cannon) {
        return cannon == null ? 0L : nextAllowedTick.getOrDefault(cannon, 0L);
    }

    /**
     * Writes one row per cannon only when its deadline is positive; omitted cannons read back as 0
     * by default.
     */
    public synchronized void save(ValueOutput output) {
        ValueOutput.ValueOutputList rows = output.childrenList("Cannons");
        for (BrigWeaponSafety.Cannon cannon : BrigWeaponSafety.Cannon.values()) {
            long next = nextAllowed(cannon);
            if (next <= 0L) {
                continue;
            }
            ValueOutput row = rows.addChild();
            row.putString("Cannon", cannon.stableId());
            row.putLong("NextAllowedTick", next);
        }
    }

    /**
     * Builds a separate map and swaps it in only if every row is valid, so a rejected payload
     * leaves the current cooldowns untouched.
     */
    public synchronized boolean load(ValueInput input) {
        Map<BrigWeaponSafety.Cannon, Long> replacement =
                new EnumMap<>(BrigWeaponSafety.Cannon.class);
        for (ValueInput row : input.childrenListOrEmpty("Cannons")) {
            Optional<BrigWeaponSafety.Cannon> cannon =
                    BrigWeaponSafety.Cannon.byStableId(row.getStringOr("Cannon", ""));
            long next = row.getLongOr("NextAllowedTick", -1L);
            // A row fails on an unknown or missing id, a missing or negative tick, or a second row
            // for a cannon already seen.
            if (cannon.isEmpty() || next < 0L || replacement.putIfAbsent(cannon.orElseThrow(), next) != null) {
                return false;
            }
        }
        nextAllowedTick.clear();
        nextAllowedTick.putAll(replacement);
        return true;
    }

    public synchronized void clear() {
        nextAllowedTick.clear();
    }
}
