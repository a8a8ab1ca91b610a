/*
 * Computes where a weapon's muzzle points at a chosen elevation and samples projectile paths from
 * there. solve turns a weapon's pivot and level muzzle into an origin and a unit direction. sample
 * steps from that solution with a fixed acceleration and drag, while sampleNative steps with a
 * FlightStepSemantics rule and adds the ship's velocity. preview runs solve and then sampleNative
 * for each launch in one fire group and wraps the results in a validated PreviewSnapshot. Point,
 * LocalSolution and the snapshot records reject non-finite or missing values.
 */
package dev.rove.platform.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

public final class WeaponTrajectory {
    /**
     * Upper bound on lifetimeTicks enforced by validateNativeSampling, which also caps how many
     * ticks sampleNative loops over.
     */
    public static final int MAX_PREVIEW_LIFETIME_TICKS = 1200;

    private WeaponTrajectory() {
    }

    public static LocalSolution solve(RuntimeWeaponDefinition weapon, double elevationDegrees) {
        Objects.requireNonNull(weapon, "weapon definition");
        // Only weapons whose traverse range is exactly zero are accepted, so aiming changes
        // elevation alone.
        if (!weapon.traverse().isZero()) {
            throw new IllegalArgumentException("horizontal weapon traverse is forbidden");
        }
        if (!weapon.elevation().contains(elevationDegrees)) {
            throw new IllegalArgumentException("weapon elevation is outside its range");
        }
        var pivot = Point.from(weapon.pivot());
        var originalMuzzle = Point.from(weapon.muzzle());
        var deltaX = originalMuzzle.x() - pivot.x();
        var deltaY = originalMuzzle.y() - pivot.y();
        var deltaZ = originalMuzzle.z() - pivot.z();
        // barrelLength keeps the pivot-to-muzzle distance, so the elevated muzzle stays at that
        // same distance from the pivot.
        var barrelLength = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
        var horizontalLength = Math.hypot(deltaX, deltaZ);
        // A muzzle with no horizontal offset from the pivot has no heading to elevate and is
        // rejected.
        if (barrelLength <= 0.0 || horizontalLength <= 0.0) {
            throw new IllegalArgumentException("weapon muzzle must define a horizontal azimuth");
        }
        // The muzzle must sit level with the pivot, so elevation 0 leaves it where it was defined.
        if (Double.compare(deltaY, 0.0) != 0) {
            throw new IllegalArgumentException("weapon zero elevation must be flat");
        }
        var pitch = Math.toRadians(elevationDegrees);
        var horizontalScale = Math.cos(pitch);
        // The horizontal heading is normalised and shrunk by cos(pitch) while y becomes
        // sin(pitch), which gives a unit vector; for offset (2, 0, 0) at 30 degrees the direction
        // is about (0.866, 0.5, 0) and the muzzle moves to pivot plus (1.732, 1, 0).
        var direction = new Point(
                deltaX / horizontalLength * horizontalScale,
                Math.sin(pitch),
                deltaZ / horizontalLength * horizontalScale);
        var elevatedMuzzle = pivot.add(direction.scale(barrelLength));
        return new LocalSolution(elevatedMuzzle, direction);
    }

    /** Samples a trajectory with explicit acceleration and per-step drag. */
    public static List<Point> sample(LocalSolution solution, double launchPower, Point acceleration,
            double tickSeconds, double drag, int steps, int cadence) {
        Objects.requireNonNull(solution, "trajectory solution");
        Objects.requireNonNull(acceleration, "trajectory acceleration");
        if (!Double.isFinite(launchPower) || launchPower <= 0.0 || !Double.isFinite(tickSeconds)
                || tickSeconds <= 0.0 || !Double.isFinite(drag) || drag < 0.0 || drag > 1.0
                || steps <= 0 || cadence <= 0) {
            throw new IllegalArgumentException("invalid trajectory sampling parameters");
        }
        // Points start at the solved muzzle. Each step moves by velocity times tickSeconds, then
        // keeps the drag fraction of velocity and adds acceleration times tickSeconds, so a drag
        // of 1 loses nothing and 0 discards the velocity.
        var position = solution.origin();
        var velocity = solution.direction().scale(launchPower);
        var points = new ArrayList<Point>();
        points.add(position);
        for (var step = 1; step <= steps; step++) {
            position = position.add(velocity.scale(tickSeconds));
            velocity = velocity.scale(drag).add(acceleration.scale(tickSeconds));
            // With cadence 5 and 12 steps, points are kept at steps 5, 10 and the final 12, which
            // gives four points with the start.
            if (step % cadence == 0 || step == steps) {
                points.add(position);
            }
        }
        return List.copyOf(points);
    }

    public enum Medium {
        AIR,
        WATER
    }

    /**
     * Per-tick flight rules. ATM10_NATIVE moves by the current velocity and then
     * applies drag and gravity; ATM11_NATIVE applies gravity and drag first and
     * then moves by the new velocity.
     */
    public enum FlightStepSemantics {
        ATM11_NATIVE, ATM10_NATIVE;

        private static final double GRAVITY_PER_TICK = 0.03;
        private static final double AIR_INERTIA = 0.99;
        private static final double WATER_INERTIA = 0.8;

        public double gravityPerTick() {
            return GRAVITY_PER_TICK;
        }

        public double inertia(Medium medium) {
            return switch (Objects.requireNonNull(medium, "trajectory medium")) {
                case AIR -> AIR_INERTIA;
                case WATER -> WATER_INERTIA;
            };
        }

        public FlightStep step(Point position, Point velocity, Medium medium) {
            Objects.requireNonNull(position, "trajectory position");
            Objects.requireNonNull(velocity, "trajectory velocity");
            var inertia = inertia(medium);
            // In air, velocity (1, 0, 0) moves the point by (1, 0, 0) and then becomes (0.99,
            // -0.03, 0).
            if (this == ATM10_NATIVE) {
                var nextPosition = position.add(velocity);
                var nextVelocity = new Point(
                        velocity.x() * inertia,
                        velocity.y() * inertia - GRAVITY_PER_TICK,
                        velocity.z() * inertia);
                return new FlightStep(nextPosition, nextVelocity);
            }
            // Gravity is subtracted before inertia scales all axes, so gravity is damped too: (1,
            // 0, 0) in air becomes (0.99, -0.0297, 0), and the point moves by that new velocity.
            var nextVelocity = new Point(velocity.x(), velocity.y() - GRAVITY_PER_TICK, velocity.z())
                    .scale(inertia);
            return new FlightStep(position.add(nextVelocity), nextVelocity);
        }
    }

    public record FlightStep(Point position, Point velocity) {
        public FlightStep {
            Objects.requireNonNull(position, "flight-step position");
            Objects.requireNonNull(velocity, "flight-step velocity");
        }
    }

    /** Samples a trajectory tick by tick with the given flight rules, inheriting the ship's velocity. */
    public static List<Point> sampleNative(LocalSolution solution, double launchPower,
            Point shipVelocity, FlightStepSemantics semantics, Medium medium,
            int lifetimeTicks, int cadence) {
        Objects.requireNonNull(solution, "trajectory solution");
        Objects.requireNonNull(shipVelocity, "ship velocity");
        Objects.requireNonNull(semantics, "flight step semantics");
        Objects.requireNonNull(medium, "trajectory medium");
        validateNativeSampling(launchPower, lifetimeTicks, cadence);

        var position = solution.origin();
        // The ship's velocity is added once at launch; later ticks only apply the selected flight
        // rule.
        var velocity = solution.direction().scale(launchPower).add(shipVelocity);
        // Sized as 2 + lifetimeTicks / cadence, which is enough for the start, every cadence
        // multiple and an unaligned last tick; 1200 ticks at cadence 100 keep 13 points.
        var points = new ArrayList<Point>(2 + lifetimeTicks / cadence);
        points.add(position);
        for (var tick = 1; tick <= lifetimeTicks; tick++) {
            var step = semantics.step(position, velocity, medium);
            position = step.position();
            velocity = step.velocity();
            if (tick % cadence == 0 || tick == lifetimeTicks) {
                points.add(position);
            }
        }
        return List.copyOf(points);
    }

    /** Builds trajectory previews for every weapon of one fire group at a shared elevation, ordered by weapon id. */
    public static PreviewSnapshot preview(WeaponFireGroup group, double elevationDegrees,
            Point shipVelocity, FlightStepSemantics semantics, Medium medium,
            int lifetimeTicks, int cadence, List<MemberLaunch> launches) {
        Objects.requireNonNull(group, "preview fire group");
        Objects.requireNonNull(shipVelocity, "preview ship velocity");
        Objects.requireNonNull(semantics, "preview flight semantics");
        Objects.requireNonNull(medium, "preview medium");
        if (!Double.isFinite(elevationDegrees)) {
            throw new IllegalArgumentException("preview elevation must be finite");
        }
        // Checks lifetime and cadence once, before any member is solved; each member's own launch
        // power is checked by MemberLaunch and again in sampleNative.
        validateNativeSampling(1.0, lifetimeTicks, cadence);
        // Copies the list before sorting so the caller's list is not reordered; List.copyOf also
        // throws on a null member.
        var ordered = new ArrayList<>(List.copyOf(
                Objects.requireNonNull(launches, "preview member launches")));
        if (ordered.isEmpty()) {
            throw new IllegalArgumentException("preview requires at least one group member");
        }
        // Sorting by weapon id makes the member order independent of the input order.
        ordered.sort(Comparator.comparing(member -> member.weapon().weaponId()));
        var weaponIds = new LinkedHashSet<String>();
        var members = new ArrayList<MemberPreview>(ordered.size());
        for (var launch : ordered) {
            var weapon = launch.weapon();
            // Each member must belong to the requested group and appear once; either check fails
            // the whole preview rather than skipping the member.
            if (weapon.fireGroup() != group) {
                throw new IllegalArgumentException("preview member is outside selected fire group");
            }
            if (!weaponIds.add(weapon.weaponId())) {
                throw new IllegalArgumentException("duplicate preview weapon " + weapon.weaponId());
            }
            // solve also enforces the weapon's elevation range and zero traverse, so one
            // out-of-range member fails the whole preview.
            var solution = solve(weapon, elevationDegrees);
            members.add(new MemberPreview(weapon.weaponId(), solution,
                    sampleNative(solution, launch.launchPower(), shipVelocity, semantics, medium,
                            lifetimeTicks, cadence)));
        }
        return new PreviewSnapshot(group, elevationDegrees, semantics, medium, lifetimeTicks,
                cadence, members);
    }

    /**
     * Shared by sampleNative, preview and PreviewSnapshot, so all three accept the same lifetime
     * range of 1 to MAX_PREVIEW_LIFETIME_TICKS and any positive cadence.
     */
    private static void validateNativeSampling(double launchPower, int lifetimeTicks, int cadence) {
        if (!Double.isFinite(launchPower) || launchPower <= 0.0 || lifetimeTicks <= 0
                || lifetimeTicks > MAX_PREVIEW_LIFETIME_TICKS || cadence <= 0) {
            throw new IllegalArgumentException("invalid native trajectory sampling parameters");
        }
    }

    public record MemberLaunch(RuntimeWeaponDefinition weapon, double launchPower) {
        public MemberLaunch {
            Objects.requireNonNull(weapon, "preview weapon");
            if (!Double.isFinite(launchPower) || launchPower <= 0.0) {
                throw new IllegalArgumentException("preview launch power must be finite and positive");
            }
        }
    }

    public record MemberPreview(String weaponId, LocalSolution solution, List<Point> points) {
        public MemberPreview {
            if (weaponId == null || weaponId.isBlank()) {
                throw new IllegalArgumentException("preview weapon id is required");
            }
            Objects.requireNonNull(solution, "preview firing solution");
            // Copied so later changes to the caller's list do not reach the record.
            points = List.copyOf(Objects.requireNonNull(points, "preview points"));
            if (points.isEmpty()) {
                throw new IllegalArgumentException("preview member requires trajectory points");
            }
        }
    }

    public record PreviewSnapshot(WeaponFireGroup group, double elevationDegrees,
            FlightStepSemantics semantics, Medium medium, int lifetimeTicks, int cadence,
            List<MemberPreview> members) {
        public PreviewSnapshot {
            Objects.requireNonNull(group, "preview group");
            if (!Double.isFinite(elevationDegrees)) {
                throw new IllegalArgumentException("preview elevation must be finite");
            }
            Objects.requireNonNull(semantics, "preview flight semantics");
            Objects.requireNonNull(medium, "preview medium");
            validateNativeSampling(1.0, lifetimeTicks, cadence);
            members = List.copyOf(Objects.requireNonNull(members, "preview members"));
            if (members.isEmpty()) {
                throw new IllegalArgumentException("preview snapshot requires members");
            }
        }
    }

    public record LocalSolution(Point origin, Point direction) {
        public LocalSolution {
            Objects.requireNonNull(origin, "trajectory origin");
            Objects.requireNonNull(direction, "trajectory direction");
            // Only the squared length is tested, so a direction need not be unit length; the zero
            // vector is rejected, and so are components whose squares overflow to infinity.
            var lengthSquared = direction.x() * direction.x() + direction.y() * direction.y()
                    + direction.z() * direction.z();
            if (lengthSquared <= 0.0 || !Double.isFinite(lengthSquared)) {
                throw new IllegalArgumentException("trajectory direction must be finite and non-zero");
            }
        }
    }

    public record Point(double x, double y, double z) {
        public static final Point ZERO = new Point(0.0, 0.0, 0.0);

        public Point {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("trajectory point must be finite");
            }
        }

        /**
         * Reads the first three entries as x, y and z; solve uses it for the weapon's pivot and
         * muzzle.
         */
        private static Point from(List<Double> coordinates) {
            return new Point(coordinates.get(0), coordinates.get(1), coordinates.get(2));
        }

        public Point add(Point other) {
            Objects.requireNonNull(other, "trajectory point");
            return new Point(x + other.x, y + other.y, z + other.z);
        }

        public Point scale(double scale) {
            // Non-finite factors are refused here, and a product that overflows is refused by the
            // constructor.
            if (!Double.isFinite(scale)) {
                throw new IllegalArgumentException("trajectory scale must be finite");
            }
            return new Point(x * scale, y * scale, z * scale);
        }
    }
}
