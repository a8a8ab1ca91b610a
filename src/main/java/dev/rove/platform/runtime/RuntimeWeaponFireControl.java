/*
 * Fires either the active salvo of a RuntimeWeaponControl or a single weapon by id, handling
 * members one at a time. It records a per-weapon ready tick after each successful shot. Each
 * member passes through authorization, safety, cooldown, ammunition reservation, projectile spawn
 * and round commit, all routed through the caller's TransactionPort. A failure after reservation
 * cancels the round and rolls back any spawned projectile, and every outcome becomes a
 * MemberResult whose NONE code means the member fired. Cooldowns live in this object's mutable map
 * across calls and can be copied out or replaced as a whole. The controller value of type C is
 * only passed through to the port.
 */
package dev.rove.platform.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Fire transaction for a selected salvo or a single weapon; it owns cooldown, while ammunition and
 * projectiles go through a {@link TransactionPort}. A fired member stays unavailable until its
 * cooldown elapses.
 */
public final class RuntimeWeaponFireControl<C> {

    /**
     * Unmodifiable index by weapon id, kept in input order; restoreCooldowns accepts only these
     * ids.
     */
    private final Map<String, RuntimeWeaponDefinition> weapons;
    /**
     * Ready tick by weapon id; a missing entry means ready from tick 0.
     */
    private final Map<String, Long> cooldowns = new LinkedHashMap<>();

    public RuntimeWeaponFireControl(List<RuntimeWeaponDefinition> definitions) {
        Objects.requireNonNull(definitions, "weapon definitions");
        LinkedHashMap<String, RuntimeWeaponDefinition> indexed = new LinkedHashMap<>();
        for (RuntimeWeaponDefinition weapon : definitions) {
            Objects.requireNonNull(weapon, "weapon definition");
            if (indexed.putIfAbsent(weapon.weaponId(), weapon) != null) {
                throw new IllegalArgumentException("duplicate weapon " + weapon.weaponId());
            }
        }
        this.weapons = Collections.unmodifiableMap(indexed);
    }

    /**
     * A negative tick throws before anything fires. Each member is handled independently, so one
     * rejection does not stop the rest of the salvo.
     */
    public SalvoResult fireSelected(RuntimeWeaponControl control, C controller, long tick,
            TransactionPort<C> transactions) {
        Objects.requireNonNull(control, "weapon control");
        Objects.requireNonNull(transactions, "weapon transaction port");
        if (tick < 0L) throw new IllegalArgumentException("tick must be non-negative");
        RuntimeWeaponControl.Salvo salvo = control.selectedSalvo();
        List<MemberResult> results = new ArrayList<>(salvo.weapons().size());
        for (RuntimeWeaponDefinition selected : salvo.weapons()) {
            RuntimeWeaponDefinition weapon = weapons.get(selected.weaponId());
            // Records compare by component values, so a definition whose id is indexed but whose
            // contents differ is reported as UNKNOWN_WEAPON.
            if (weapon == null || !weapon.equals(selected)) {
                results.add(new MemberResult(selected.weaponId(), Rejection.UNKNOWN_WEAPON));
                continue;
            }
            // Every member fires at the salvo's one shared elevation.
            results.add(fireOne(weapon, salvo.elevationDegrees(), controller, tick, transactions));
        }
        return new SalvoResult(salvo.group(), results);
    }

    /** Fires one weapon by id under the same transaction rules as a grouped salvo. */
    public MemberResult fireWeapon(String weaponId, double elevationDegrees, C controller, long tick,
            TransactionPort<C> transactions) {
        // Unlike fireSelected, this path checks only the id, not that a caller's definition equals
        // the indexed one.
        Objects.requireNonNull(weaponId, "weapon id");
        Objects.requireNonNull(transactions, "weapon transaction port");
        if (tick < 0L || !Double.isFinite(elevationDegrees)) {
            throw new IllegalArgumentException("invalid exact weapon request");
        }
        RuntimeWeaponDefinition weapon = weapons.get(weaponId);
        if (weapon == null) return new MemberResult(weaponId, Rejection.UNKNOWN_WEAPON);
        return fireOne(weapon, elevationDegrees, controller, tick, transactions);
    }

    private MemberResult fireOne(RuntimeWeaponDefinition weapon, double elevationDegrees, C controller,
            long tick, TransactionPort<C> transactions) {
        try {
            // Authorization, safety and cooldown come before reserve, so a rejection here never
            // holds a round.
            if (!transactions.authorized(weapon, controller)) return rejected(weapon, Rejection.UNAUTHORIZED);
            if (!transactions.safe(weapon, elevationDegrees, controller)) return rejected(weapon, Rejection.UNSAFE);
            // A weapon fired at tick 100 with a cooldown of 20 stores 120; tick 119 is rejected
            // and tick 120 may fire.
            if (tick < cooldowns.getOrDefault(weapon.weaponId(), 0L)) return rejected(weapon, Rejection.COOLDOWN);

            // Decoded before reserving, so a decode failure reaches the outer catch as
            // TRANSACTION_FAILED with nothing reserved.
            long cooldownTicks = ManualCannonConfig.decode(weapon).cooldownTicks();
            long readyTick;
            try {
                // If the addition overflows, the ready tick saturates at Long.MAX_VALUE, which
                // keeps the weapon in cooldown for every tick below that value.
                readyTick = Math.addExact(tick, cooldownTicks);
            } catch (ArithmeticException e) {
                readyTick = Long.MAX_VALUE;
            }

            // An empty reservation means no ammunition, and nothing needs cleanup.
            Optional<HeldRound> reservation = transactions.reserve(weapon, controller);
            if (reservation.isEmpty()) return rejected(weapon, Rejection.NO_AMMUNITION);
            HeldRound round = reservation.get();

            Optional<ProvisionalProjectile> provisional;
            try {
                // A throwing spawn still has a reserved round, which is cancelled before the
                // member is rejected.
                provisional = transactions.spawn(weapon, elevationDegrees, controller);
            } catch (RuntimeException failure) {
                cancelQuietly(round);
                return rejected(weapon, Rejection.TRANSACTION_FAILED);
            }
            if (provisional.isEmpty()) {
                cancelQuietly(round);
                return rejected(weapon, Rejection.SPAWN_FAILED);
            }
            ProvisionalProjectile projectile = provisional.get();

            boolean committed;
            try {
                // A throw and a false result both undo the spawned projectile and then the round,
                // but report different rejections.
                committed = round.commit();
            } catch (RuntimeException failure) {
                rollbackQuietly(projectile);
                cancelQuietly(round);
                return rejected(weapon, Rejection.TRANSACTION_FAILED);
            }
            if (!committed) {
                rollbackQuietly(projectile);
                cancelQuietly(round);
                return rejected(weapon, Rejection.AMMUNITION_COMMIT_FAILED);
            }

            // Writing the cooldown last means any earlier rejection leaves the weapon's ready tick
            // as it was.
            cooldowns.put(weapon.weaponId(), readyTick); // validate + reserve + spawn + commit succeeded.
            // NONE marks a fired member; it is built through the same helper as the rejections.
            return rejected(weapon, Rejection.NONE);
        } catch (RuntimeException failure) {
            // A failure rejects only this member; its cooldown is left unchanged.
            return rejected(weapon, Rejection.TRANSACTION_FAILED);
        }
    }

    private static MemberResult rejected(RuntimeWeaponDefinition weapon, Rejection rejection) {
        return new MemberResult(weapon.weaponId(), rejection);
    }

    /**
     * Cleanup failures are swallowed so the first rejection stays the reported result.
     */
    private static void cancelQuietly(HeldRound round) {
        try {
            round.cancel();
        } catch (RuntimeException ignored) {
            // The original failure is already reported.
        }
    }

    private static void rollbackQuietly(ProvisionalProjectile projectile) {
        try {
            projectile.rollback();
        } catch (RuntimeException ignored) {
            // The original failure is already reported.
        }
    }

    /** Ready ticks keyed by weapon id. */
    public Map<String, Long> cooldownSnapshot() {
        // Returns a copy, so later shots do not change a snapshot already handed out.
        return Collections.unmodifiableMap(new LinkedHashMap<>(cooldowns));
    }

    /** Tick at which one weapon may fire again; 0 when none is recorded. */
    public long cooldownReadyTick(String weaponId) {
        if (weaponId == null) return 0L;
        return cooldowns.getOrDefault(weaponId, 0L);
    }

    /** Atomically replaces cooldown state for the currently loaded installation's known weapons. */
    public boolean restoreCooldowns(Map<String, Long> snapshot) {
        // Every entry is checked before cooldowns is cleared, so an unknown id, a null value or a
        // negative value returns false with state unchanged. The map is then rebuilt in definition
        // order, and weapons absent from the snapshot get no entry, which makes them ready from
        // tick 0.
        if (snapshot == null) return false;
        LinkedHashMap<String, Long> restored = new LinkedHashMap<>();
        for (Map.Entry<String, Long> entry : snapshot.entrySet()) {
            if (!weapons.containsKey(entry.getKey()) || entry.getValue() == null || entry.getValue() < 0L) {
                return false;
            }
            restored.put(entry.getKey(), entry.getValue());
        }
        cooldowns.clear();
        for (String weaponId : weapons.keySet()) {
            if (restored.containsKey(weaponId)) cooldowns.put(weaponId, restored.get(weaponId));
        }
        return true;
    }

    /** Bridge to authorization, ammunition reservation and projectile spawning. */
    public interface TransactionPort<C> {
        boolean authorized(RuntimeWeaponDefinition weapon, C controller);
        boolean safe(RuntimeWeaponDefinition weapon, double elevationDegrees, C controller);
        /**
         * An empty result maps to NO_AMMUNITION.
         */
        Optional<HeldRound> reserve(RuntimeWeaponDefinition weapon, C controller);
        Optional<ProvisionalProjectile> spawn(RuntimeWeaponDefinition weapon, double elevationDegrees, C controller);
    }

    /** Reserved round; committed only after the projectile spawned, cancelled otherwise. */
    public interface HeldRound {
        /**
         * False maps to AMMUNITION_COMMIT_FAILED and a thrown exception maps to
         * TRANSACTION_FAILED; in both cases the projectile is rolled back and the round cancelled.
         */
        boolean commit();
        void cancel();
    }

    /** A spawned projectile that is rolled back if its round cannot be committed. */
    @FunctionalInterface
    public interface ProvisionalProjectile {
        void rollback();
    }

    /**
     * NONE is the success code; every other value names the step that stopped the member.
     */
    public enum Rejection {
        NONE,
        UNAUTHORIZED,
        UNSAFE,
        COOLDOWN,
        NO_AMMUNITION,
        SPAWN_FAILED,
        AMMUNITION_COMMIT_FAILED,
        TRANSACTION_FAILED,
        UNKNOWN_WEAPON
    }

    public record MemberResult(String weaponId, Rejection rejection) {
        public MemberResult {
            Objects.requireNonNull(weaponId, "weapon id");
            Objects.requireNonNull(rejection, "weapon rejection");
        }
    }

    public record SalvoResult(WeaponFireGroup group, List<MemberResult> results) {
        public SalvoResult {
            Objects.requireNonNull(group, "fire group");
            results = List.copyOf(Objects.requireNonNull(results, "salvo results"));
        }

        /**
         * Counts members whose rejection is NONE, meaning the members that actually fired.
         */
        public int firedCount() {
            int count = 0;
            for (MemberResult result : results) if (result.rejection() == Rejection.NONE) count++;
            return count;
        }
    }
}
