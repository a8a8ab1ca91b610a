/*
 * Builds a fixed map from local block positions to block states and roles for the sloop-r10 ship
 * layout, once, in the static initializer, and audits that map against layout rules. The Builder
 * writes the hull, decks, stairs, boarding ladder, rails, cannons, helm, chests and rig in order.
 * A later write replaces an earlier one at the same cell, and fence connection states are derived
 * last, before the map and the walkable-support set are frozen. Walkable feet cells and a
 * breadth-first walk from the main deck entry feed the access checks. A bounded six-way flood over
 * unoccupied cells tests whether the hull ends and interior are sealed. auditFailures gathers
 * every check, including the boarding-route and hull-integrity lists, into one list of readable
 * messages, which is empty when the layout passes.
 */
package dev.rove.composition;

import dev.rove.block.BrigCannonBlock;
import dev.rove.block.CoherentSailBlock;
import dev.rove.inventory.SloopChestBindings;
import dev.rove.registry.RoveRegistries;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class SloopBlockComposition {
    /**
     * Tags each placement; audits key on it, and the rail connection pass treats only RAIL and
     * RAIL_GATE neighbours as joinable.
     */
    public enum Role { HULL, WALKABLE, RAIL, RAIL_GATE, LADDER, CHEST, RIG, WEAPON, COMPONENT }

    public record Placement(BlockState state, Role role) {}
    /**
     * A fractional local point plus a free-text policy; within this class only the id prefix is
     * inspected, by the cannon-count audit.
     */
    public record ComponentAnchor(String id, double localX, double localY, double localZ, String policy) {}
    /**
     * One step of a boarding route: the cell holding the player's feet, the block judged to carry
     * them, and a text label for the action.
     */
    public record BoardingStep(String id, BlockPos feet, BlockPos support, String action) {}

    /**
     * auditFailures compares this against its own literal, so changing it here alone produces a
     * layout identity drift message.
     */
    public static final String LAYOUT_ID = "sloop-r10";
    /**
     * The ladder audit requires the lower ladder at Y 1, which equals this value, but it checks
     * that with a literal rather than this constant.
     */
    public static final int STATIC_WATERLINE_SURFACE_Y = 1;

    /**
     * Start cell of the walk in reachableFromMainDeck: feet level Y 3 over the deck plank at
     * (0,2,-5), between the bow rails at X -1 and 1.
     */
    public static final BlockPos MAIN_DECK_ENTRY = new BlockPos(0, 3, -5);
    public static final BlockPos BOARDING_WATER_FEET = new BlockPos(-5, 1, 0);
    public static final BlockPos BOARDING_LOWER_LADDER = new BlockPos(-4, 1, 0);
    public static final BlockPos BOARDING_UPPER_LADDER = new BlockPos(-4, 2, 0);
    public static final BlockPos BOARDING_LOWER_LADDER_SUPPORT = new BlockPos(-3, 1, 0);
    public static final BlockPos BOARDING_UPPER_LADDER_SUPPORT = new BlockPos(-3, 2, 0);
    public static final BlockPos BOARDING_GATE = new BlockPos(-2, 3, 0);
    public static final BlockPos BOARDING_TOP_OUT_FEET = new BlockPos(-3, 3, 0);
    /**
     * The deck step stands in the gate cell itself, so the route passes through the gate once it
     * is opened.
     */
    public static final BlockPos BOARDING_DECK_FEET = BOARDING_GATE;
    public static final BlockPos BOARDING_INBOARD_FEET = new BlockPos(-1, 3, 0);
    /**
     * Order matters: primaryLadderBoardingFailures requires each step's feet to be one cell from
     * the previous step's feet. The one exception is upper ladder to top-out, which moves one east
     * and one up, a distance of 2.
     */
    public static final List<BoardingStep> PRIMARY_LADDER_BOARDING_ROUTE = List.of(
            new BoardingStep("water_entry", BOARDING_WATER_FEET, BOARDING_WATER_FEET.below(), "swim at surface"),
            new BoardingStep("lower_ladder", BOARDING_LOWER_LADDER, BOARDING_LOWER_LADDER_SUPPORT, "take hold at waterline"),
            new BoardingStep("upper_ladder", BOARDING_UPPER_LADDER, BOARDING_UPPER_LADDER_SUPPORT, "climb supported ladder"),
            new BoardingStep("ladder_top_out", BOARDING_TOP_OUT_FEET, BOARDING_UPPER_LADDER_SUPPORT, "top out onto supported deck"),
            new BoardingStep("boarding_gate", BOARDING_DECK_FEET, BOARDING_GATE.below(), "open protected gate"),
            new BoardingStep("main_deck_arrival", BOARDING_INBOARD_FEET, BOARDING_INBOARD_FEET.below(), "walk inboard"));
    /**
     * Feet cell on the raised aft deck, over the plank at (0,3,7) and one step aft of the helm at
     * (0,4,6).
     */
    public static final BlockPos RAISED_CONTROL_ACCESS = new BlockPos(0, 4, 7);
    /**
     * These are the deck-level cells at X 0, Z 1 to 3 that the deck loop leaves out to open the
     * stairwell; the audit fails if any of them is occupied.
     */
    public static final List<BlockPos> LOWER_STAIR_TRANSITION_CLEARANCE = List.of(
            new BlockPos(0, 2, 1),
            new BlockPos(0, 2, 2),
            new BlockPos(0, 2, 3));
    /**
     * Feet cells the walk from MAIN_DECK_ENTRY must reach: two on the bilge level Y -1 via the
     * stair, three main-deck cells at Y 3 (two of them flank the stairwell at Z 1), and the raised
     * control position.
     */
    public static final List<BlockPos> REQUIRED_ACCESS_TARGETS = List.of(
            new BlockPos(-1, -1, 4),
            new BlockPos(0, -1, 4),
            new BlockPos(1, 3, 0),
            new BlockPos(-1, 3, 1),
            new BlockPos(1, 3, 1),
            RAISED_CONTROL_ACCESS);

    /**
     * Filled only by the static initializer and wrapped unmodifiable. Insertion order is kept, and
     * primaryLadderBoardingFailures relies on it when it compares the ladder list.
     */
    private static final Map<BlockPos, Placement> BLOCKS;
    /**
     * Support cells a player may stand on; a later non-walkable put at the same cell removes the
     * entry, so the set reflects each cell's final occupant.
     */
    private static final Set<BlockPos> WALKABLE_SUPPORTS;
    /**
     * Initialized before the static block because it precedes it in source order; auditFailures
     * expects exactly two ids starting with "cannon.".
     */
    private static final List<ComponentAnchor> COMPONENT_ANCHORS = List.of(
            new ComponentAnchor("cannon.port.1", -1.25, 3.0, 2.0, "clear inboard operator volume"),
            new ComponentAnchor("cannon.starboard.1", 1.25, 3.0, 2.0, "clear inboard operator volume"),
            new ComponentAnchor("raised_control", 0.0, 4.0, 7.0, "supported lectern assembly"),
            new ComponentAnchor("front_pointing_spar", 0.0, 3.0, -8.0, "vanilla-first candidate"));

    private SloopBlockComposition() {
    }

    /**
     * Returns the shared unmodifiable map itself, not a copy.
     */
    public static Map<BlockPos, Placement> blocks() {
        return BLOCKS;
    }

    /**
     * Derives feet cells as the cell above each walkable support. A cell is kept only when it and
     * the head cell above it are both unoccupied, and the set is recomputed on every call.
     */
    public static Set<BlockPos> walkableFeet() {
        Set<BlockPos> feet = new LinkedHashSet<>();
        for (BlockPos support : WALKABLE_SUPPORTS) {
            BlockPos candidate = support.above();
            // Example: support (0,2,-5) yields feet (0,3,-5) only if (0,3,-5) and (0,4,-5) are
            // both free.
            if (!blocksPlayer(candidate) && !blocksPlayer(candidate.above())) {
                feet.add(candidate);
            }
        }
        return Collections.unmodifiableSet(feet);
    }

    /**
     * Any entry at the position counts as blocking whatever its role, so a rail or sail cell
     * blocks as much as a plank.
     */
    private static boolean blocksPlayer(BlockPos position) {
        // Occupancy is taken from the canonical Sloop composition.
        return CanonicalCompositions.SLOOP.placements().containsKey(position);
    }

    /**
     * Breadth-first walk over walkableFeet from MAIN_DECK_ENTRY; if the entry itself is not
     * walkable, nothing is seeded and the result is empty.
     */
    public static Set<BlockPos> reachableFromMainDeck() {
        Set<BlockPos> walkable = walkableFeet();
        Set<BlockPos> reached = new LinkedHashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        if (walkable.contains(MAIN_DECK_ENTRY)) {
            reached.add(MAIN_DECK_ENTRY);
            queue.add(MAIN_DECK_ENTRY);
        }
        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                // Each move goes one cell north, south, east or west and may rise or drop one
                // block, so feet (0,3,4) to (0,2,3) down the stair is one step. A drop of two or
                // more is never followed.
                for (int rise = -1; rise <= 1; rise++) {
                    BlockPos next = current.relative(direction).offset(0, rise, 0);
                    // reached.add returns false for cells already seen, so each cell is queued at
                    // most once.
                    if (walkable.contains(next) && reached.add(next)) {
                        queue.addLast(next);
                    }
                }
            }
        }
        return Collections.unmodifiableSet(reached);
    }

    /**
     * Runs every layout check in turn and returns an immutable list of messages. A defect spanning
     * several cells adds one message per cell.
     */
    public static List<String> auditFailures() {
        List<String> failures = new ArrayList<>();
        if (!LAYOUT_ID.equals("sloop-r10")) failures.add("layout identity drift");
        for (Map.Entry<BlockPos, Placement> entry : BLOCKS.entrySet()) {
            BlockPos pos = entry.getKey();
            // The boarding ladders at (-4,1,0) and (-4,2,0) stand one block outside the X bound
            // and are exempted here. So are all RIG cells, such as the mast top at Y 12 and the
            // spar reaching Z -10.
            boolean outboardLadder = entry.getValue().role() == Role.LADDER
                    && pos.getX() == -4 && pos.getZ() == 0 && (pos.getY() == 1 || pos.getY() == 2);
            // Inclusive bounds: X -3 to 3, Z -7 to 8, Y -3 to 7.
            if (entry.getValue().role() != Role.RIG && !outboardLadder
                    && (Math.abs(pos.getX()) > 3 || pos.getZ() < -7 || pos.getZ() > 8 || pos.getY() < -3 || pos.getY() > 7)) {
                failures.add("non-rig placement outside 7x15x~10 envelope: " + pos);
            }
        }
        // Rebuilds each chest cell from its binding anchor exactly as the static initializer
        // placed it, then requires a chest there and some block beneath it.
        for (SloopChestBindings.Anchor anchor : SloopChestBindings.ANCHORS) {
            BlockPos chest = new BlockPos(anchor.localX(), anchor.physicalBlockY(), anchor.localZ());
            Placement placement = BLOCKS.get(chest);
            if (placement == null || !placement.state().is(Blocks.CHEST)) failures.add("real chest missing at " + anchor.id());
            if (!BLOCKS.containsKey(chest.below())) failures.add("unsupported chest at " + anchor.id());
        }
        // Computed once and shared by the access-target and stair checks below.
        Set<BlockPos> reachable = reachableFromMainDeck();
        if (!reachable.contains(MAIN_DECK_ENTRY)) {
            failures.add("main deck entry is not walkable");
        }
        for (BlockPos target : REQUIRED_ACCESS_TARGETS) {
            if (!reachable.contains(target)) {
                // Diagnostic only: counts reached cells on the target's level to show whether that
                // deck was entered at all.
                long reachedSameDeck = reachable.stream()
                        .filter(reachedPos -> reachedPos.getY() == target.getY())
                        .count();
                failures.add("required stationary access target unreachable: " + target
                        + " walkable=" + walkableFeet().contains(target)
                        + " reachedSameY=" + reachedSameDeck);
            }
        }
        // If no reached cell lies on the bilge level Y -1, the stair descent broke. The message
        // reports each stair's feet cell from (0,2,3) down to (0,-1,0).
        if (reachable.stream().noneMatch(reachedPos -> reachedPos.getY() == -1)) {
            failures.add("lower stair diagnostics: " + List.of(
                    stairDiagnostic(new BlockPos(0, 2, 3), reachable),
                    stairDiagnostic(new BlockPos(0, 1, 2), reachable),
                    stairDiagnostic(new BlockPos(0, 0, 1), reachable),
                    stairDiagnostic(new BlockPos(0, -1, 0), reachable)));
        }
        for (BlockPos clearance : LOWER_STAIR_TRANSITION_CLEARANCE) {
            if (blocksPlayer(clearance)) {
                failures.add("lower stair transition head clearance blocked at " + clearance);
            }
        }
        // Counts Y 2 supports beyond X ±2. The upper ladder backing at (-3,2,0) is the one allowed
        // exception, because it carries the top-out step.
        long mainDeckWidthViolations = WALKABLE_SUPPORTS.stream()
                .filter(support -> support.getY() == 2
                        && Math.abs(support.getX()) > 2
                        && !support.equals(BOARDING_UPPER_LADDER_SUPPORT))
                .count();
        if (mainDeckWidthViolations != 0) failures.add("main working deck exceeds five-block width");
        // Only anchor ids are counted here; the placed cannon blocks are checked by the next loop.
        if (COMPONENT_ANCHORS.stream()
                .filter(componentAnchor -> componentAnchor.id().startsWith("cannon."))
                .count() != 2) {
            failures.add("Sloop must have one custom cannon anchor per side");
        }
        for (Direction facing : List.of(
                Direction.WEST,
                Direction.EAST)) {
            // The port station is at X -2 facing WEST and the starboard one at X 2 facing EAST,
            // both at Y 3, Z 2.
            int x = facing == Direction.WEST ? -2 : 2;
            BlockPos cannon = new BlockPos(x, 3, 2);
            Placement placement = BLOCKS.get(cannon);
            if (placement == null || placement.role() != Role.WEAPON
                    || !placement.state().is(RoveRegistries.BRIG_CANNON_BLOCK.get())
                    || placement.state().getValue(BrigCannonBlock.FACING) != facing) {
                failures.add("visible Sloop cannon station missing or misoriented at " + cannon);
            }
            if (!BLOCKS.containsKey(cannon.below())) {
                failures.add("visible Sloop cannon station unsupported at " + cannon);
            }
        }
        // These cells also form the aft end cap that hullIntegrityFailures requires.
        for (int y = -1; y <= 1; y++) {
            Placement transom = BLOCKS.get(new BlockPos(0, y, 7));
            if (transom == null || transom.role() != Role.HULL || !transom.state().is(Blocks.DARK_OAK_PLANKS)) {
                failures.add("open back transom at local (0," + y + ",7)");
            }
        }
        // Stricter than the rail loop below: these cells must be spruce fence, not merely any
        // RAIL.
        for (BlockPos rail : raisedAftRailCells()) {
            Placement placement = BLOCKS.get(rail);
            if (placement == null || placement.role() != Role.RAIL
                    || !placement.state().is(Blocks.SPRUCE_FENCE)) {
                failures.add("raised-aft rail gap at " + rail);
            }
        }
        // allRailCells has already dropped declared cells not holding a RAIL, such as the cannon
        // cells at (±2,3,2), so this loop checks support and connections of the remaining rails.
        for (BlockPos rail : allRailCells()) {
            Placement placement = BLOCKS.get(rail);
            if (placement == null || placement.role() != Role.RAIL) {
                failures.add("declared Sloop rail missing at " + rail);
                continue;
            }
            Placement support = BLOCKS.get(rail.below());
            if (support == null) failures.add("unsupported Sloop rail at " + rail);
            // Counts true connection properties, which connectRailStates set from RAIL or
            // RAIL_GATE neighbours; zero means an isolated fence post.
            int connections = 0;
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                if (placement.state().getValue(connectionProperty(direction))) {
                    connections++;
                }
            }
            if (connections == 0) failures.add("unconnected Sloop fence state at " + rail);
        }
        // The boarding and hull checks build their own lists, which are appended here.
        failures.addAll(primaryLadderBoardingFailures());
        // The spar cells run forward from Z -8 to -10 and must be logs lying along the Z axis.
        for (int z = -8; z >= -10; z--) {
            Placement spur = BLOCKS.get(new BlockPos(0, 3, z));
            if (spur == null || !spur.state().is(Blocks.STRIPPED_SPRUCE_LOG)
                    || spur.state().getValue(BlockStateProperties.AXIS) != Direction.Axis.Z) {
                failures.add("front spur is not a horizontal log at local (0,3," + z + ")");
            }
        }
        failures.addAll(hullIntegrityFailures());
        return List.copyOf(failures);
    }

    /**
     * Checks that the boarding ladder, its backing blocks, the gate and the
     * declared route steps form one continuous climb onto the main deck.
     */
    public static List<String> primaryLadderBoardingFailures() {
        List<String> failures = new ArrayList<>();

        // Scans all placements in insertion order for ladder blocks regardless of role, so a
        // ladder anywhere else also shows up as drift.
        List<BlockPos> ladders = BLOCKS.entrySet().stream()
                .filter(entry -> entry.getValue().state().is(Blocks.LADDER))
                .map(Map.Entry::getKey)
                .toList();

        // List equality depends on order: the lower ladder must have been inserted before the
        // upper one.
        if (!ladders.equals(List.of(BOARDING_LOWER_LADDER, BOARDING_UPPER_LADDER))) {
            failures.add("primary boarding ladder identity drift: " + ladders);
        }

        for (BlockPos ladder : List.of(BOARDING_LOWER_LADDER, BOARDING_UPPER_LADDER)) {
            Placement placement = BLOCKS.get(ladder);
            // Ladders face WEST, so the block each hangs on is its EAST neighbour, the backing
            // cells at X -3.
            BlockPos supportPosition = ladder.relative(Direction.EAST);
            Placement support = BLOCKS.get(supportPosition);
            if (placement == null
                    || placement.role() != Role.LADDER
                    || !placement.state().is(Blocks.LADDER)
                    || placement.state().getValue(BlockStateProperties.HORIZONTAL_FACING) != Direction.WEST) {
                failures.add("primary boarding ladder state is invalid at " + ladder);
            }
            if (support == null) {
                failures.add("primary boarding ladder lacks backing at " + supportPosition);
            }
        }

        // The lower backing is the hull side plank in the waterline row; the upper backing is the
        // extra spruce deck plank at (-3,2,0).
        Placement lowerBacking = BLOCKS.get(BOARDING_LOWER_LADDER_SUPPORT);
        if (lowerBacking == null
                || lowerBacking.role() != Role.HULL
                || !lowerBacking.state().is(Blocks.DARK_OAK_PLANKS)) {
            failures.add("lower boarding ladder lacks its full dark-oak sealing backing");
        }
        Placement upperBacking = BLOCKS.get(BOARDING_UPPER_LADDER_SUPPORT);
        if (upperBacking == null
                || upperBacking.role() != Role.WALKABLE
                || !upperBacking.state().is(Blocks.SPRUCE_PLANKS)) {
            failures.add("upper boarding ladder lacks its full spruce deck backing");
        }
        // The lower ladder must sit at Y 1, with the upper ladder directly above it.
        if (BOARDING_LOWER_LADDER.getY() != 1
                || !BOARDING_UPPER_LADDER.equals(BOARDING_LOWER_LADDER.above())) {
            failures.add("primary boarding ladder does not start at the waterline as one vertical run");
        }
        Placement formerLedge = BLOCKS.get(BOARDING_UPPER_LADDER);
        if (formerLedge == null || formerLedge.role() != Role.LADDER) {
            failures.add("former ladderless shell ledge was not replaced by the upper ladder");
        }
        // The top-out feet (-3,3,0) stand on the upper backing, and their head cell (-3,4,0) must
        // be free.
        if (blocksPlayer(BOARDING_TOP_OUT_FEET.above())) {
            failures.add("primary ladder top-out head clearance is blocked");
        }

        // Must be a closed fence gate facing WEST; the open state alone fails this check.
        Placement gate = BLOCKS.get(BOARDING_GATE);
        if (gate == null
                || gate.role() != Role.RAIL_GATE
                || !(gate.state().getBlock() instanceof FenceGateBlock)
                || gate.state().getValue(BlockStateProperties.OPEN)
                || gate.state().getValue(BlockStateProperties.HORIZONTAL_FACING) != Direction.WEST) {
            failures.add("boarding gate is not the closed west-facing supported spruce gate");
        }
        Placement deckSupport = BLOCKS.get(BOARDING_GATE.below());
        if (deckSupport == null
                || deckSupport.role() != Role.WALKABLE
                || !deckSupport.state().is(Blocks.SPRUCE_PLANKS)) {
            failures.add("boarding gate lacks its full spruce deck support");
        }
        // The neighbour north of the gate (Z -1) must connect SOUTH toward it, and the one south
        // (Z 1) must connect NORTH. connectRailStates sets both because RAIL_GATE counts as
        // joinable.
        for (Direction direction : List.of(Direction.NORTH, Direction.SOUTH)) {
            BlockPos neighborPosition = BOARDING_GATE.relative(direction);
            Placement neighbor = BLOCKS.get(neighborPosition);
            Direction towardGate = direction.getOpposite();
            if (neighbor == null
                    || neighbor.role() != Role.RAIL
                    || !neighbor.state().getValue(connectionProperty(towardGate))) {
                failures.add("boarding gate is not joined to the fence line at " + neighborPosition);
            }
        }

        // The arrival cell (-1,3,0) needs a block beneath it and must be reached by the walk from
        // MAIN_DECK_ENTRY, which ties the route to the rest of the deck.
        if (BLOCKS.get(BOARDING_INBOARD_FEET.below()) == null
                || !reachableFromMainDeck().contains(BOARDING_INBOARD_FEET)) {
            failures.add("boarding route does not arrive on the reachable main deck");
        }

        // With the upper ladder at Y 2, the top-out, gate and inboard feet must all be at Y 3.
        if (BOARDING_TOP_OUT_FEET.getY() != BOARDING_UPPER_LADDER.getY() + 1
                || BOARDING_DECK_FEET.getY() != BOARDING_TOP_OUT_FEET.getY()
                || BOARDING_INBOARD_FEET.getY() != BOARDING_DECK_FEET.getY()) {
            failures.add("primary ladder route does not top out level with the main deck");
        }
        // Trace of Manhattan distances: (-5,1,0) to (-4,1,0) to (-4,2,0) are 1 each; (-4,2,0) to
        // (-3,3,0) is 2, allowed for that pair only; then (-2,3,0) and (-1,3,0) are 1 each.
        for (int index = 1; index < PRIMARY_LADDER_BOARDING_ROUTE.size(); index++) {
            BlockPos previous = PRIMARY_LADDER_BOARDING_ROUTE.get(index - 1).feet();
            BlockPos current = PRIMARY_LADDER_BOARDING_ROUTE.get(index).feet();
            int distance = Math.abs(current.getX() - previous.getX())
                    + Math.abs(current.getY() - previous.getY())
                    + Math.abs(current.getZ() - previous.getZ());
            boolean supportedLadderTopOut = previous.equals(BOARDING_UPPER_LADDER)
                    && current.equals(BOARDING_TOP_OUT_FEET);
            if (distance != 1 && !(supportedLadderTopOut && distance == 2)) {
                failures.add("primary ladder route contains a non-adjacent move: "
                        + previous + " -> " + current);
            }
        }
        return List.copyOf(failures);
    }

    /**
     * Checks that the fore and aft end caps are present, that no open axial
     * path runs from bow to stern, and that air from outside the hull cannot
     * flood into the protected interior.
     */
    public static List<String> hullIntegrityFailures() {
        List<String> failures = new ArrayList<>();
        // End caps at X 0, Y -1 to 1, Z -7 and 7. At Z -7 the half-width is 0, so both side planks
        // land on X 0; at Z 7 the transom fills the cell.
        for (int y = -1; y <= 1; y++) {
            for (BlockPos cap : List.of(new BlockPos(0, y, -7), new BlockPos(0, y, 7))) {
                Placement placement = BLOCKS.get(cap);
                if (placement == null || placement.role() != Role.HULL) {
                    failures.add("Sloop axial end cap missing at " + cap);
                }
            }
        }
        // Floods from the three bow cells just forward of the cap, within X -2..2, Y -2..1, Z
        // -8..8. Any reached cell at Z 8 means an open tunnel from bow to stern.
        Set<BlockPos> axialReach = flood(List.of(
                new BlockPos(0, -1, -8),
                new BlockPos(0, 0, -8),
                new BlockPos(0, 1, -8)), -2, 2, -2, 1, -8, 8);
        if (axialReach.stream().anyMatch(pos -> pos.getZ() == 8)) {
            failures.add("Sloop continuous front-to-back axial void remains open");
        }

        // Seed the faces of the bounding volume and flood the unoccupied space.
        List<BlockPos> exteriorSeeds = new ArrayList<>();
        // Seeds cover the bow and stern faces, both side faces and the bottom face Y -3 of the box
        // X -4..4, Y -3..1, Z -8..8. The top face at Y 1 is seeded only along its edges; occupied
        // seeds are dropped by flood.
        for (int x = -4; x <= 4; x++) {
            for (int y = -3; y <= 1; y++) {
                exteriorSeeds.add(new BlockPos(x, y, -8));
                exteriorSeeds.add(new BlockPos(x, y, 8));
            }
        }
        for (int z = -8; z <= 8; z++) {
            for (int y = -3; y <= 1; y++) {
                exteriorSeeds.add(new BlockPos(-4, y, z));
                exteriorSeeds.add(new BlockPos(4, y, z));
            }
            for (int x = -4; x <= 4; x++) {
                exteriorSeeds.add(new BlockPos(x, -3, z));
            }
        }
        Set<BlockPos> exteriorReach = flood(
                exteriorSeeds,
                -4, 4, -3, 1, -8, 8);
        // Probes the core X -1..1, Y -1..1, Z -4..4. An empty probe reached by the exterior flood
        // counts as a leak, while occupied probes such as stair steps are skipped.
        List<BlockPos> reachedProtected = new ArrayList<>();
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -4; z <= 4; z++) {
                    BlockPos probe = new BlockPos(x, y, z);
                    if (!BLOCKS.containsKey(probe) && exteriorReach.contains(probe)) {
                        reachedProtected.add(probe);
                    }
                }
            }
        }
        if (!reachedProtected.isEmpty()) {
            failures.add("Sloop exterior flood reached protected interior: count="
                    + reachedProtected.size() + " first=" + reachedProtected.getFirst());
        }
        return List.copyOf(failures);
    }

    /**
     * Breadth-first flood through cells absent from BLOCKS, stepping in all six directions
     * including up and down, inside the inclusive box. Seeds are kept only if unoccupied and are
     * not bounds-checked.
     */
    private static Set<BlockPos> flood(List<BlockPos> seeds,
                                       int minX,
                                       int maxX,
                                       int minY,
                                       int maxY,
                                       int minZ,
                                       int maxZ) {
        Set<BlockPos> reached = new LinkedHashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        for (BlockPos seed : seeds) {
            if (!BLOCKS.containsKey(seed) && reached.add(seed)) {
                queue.addLast(seed);
            }
        }
        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                if (next.getX() < minX || next.getX() > maxX
                        || next.getY() < minY || next.getY() > maxY
                        || next.getZ() < minZ || next.getZ() > maxZ
                        || BLOCKS.containsKey(next)) {
                    continue;
                }
                if (reached.add(next)) {
                    queue.addLast(next);
                }
            }
        }
        // Returns the mutable working set; callers here only read from it.
        return reached;
    }

    /**
     * Raised aft rail cells at Y 4: both sides for Z 6 to 8 and the stern row at Z 8 across X
     * -2..2. The static initializer places the same cells with its own loops.
     */
    private static List<BlockPos> raisedAftRailCells() {
        return List.of(
                new BlockPos(-2, 4, 6),
                new BlockPos(2, 4, 6),
                new BlockPos(-2, 4, 7),
                new BlockPos(2, 4, 7),
                new BlockPos(-2, 4, 8),
                new BlockPos(-1, 4, 8),
                new BlockPos(0, 4, 8),
                new BlockPos(1, 4, 8),
                new BlockPos(2, 4, 8));
    }

    /**
     * Declared main-deck rail cells at Y 3, used both to place rails and to audit them. The list
     * includes (±2,3,2), which the cannons later overwrite.
     */
    private static List<BlockPos> mainDeckRailCells() {
        List<BlockPos> rails = new ArrayList<>();
        // Bow rails, then both side rails; the port side leaves the boarding gate cell free.
        rails.add(new BlockPos(-1, 3, -6));
        rails.add(new BlockPos(1, 3, -6));
        rails.add(new BlockPos(-1, 3, -5));
        rails.add(new BlockPos(1, 3, -5));
        for (int z = -5; z <= 5; z++) {
            BlockPos port = new BlockPos(-2, 3, z);
            if (!port.equals(BOARDING_GATE)) rails.add(port);
            rails.add(new BlockPos(2, 3, z));
        }
        return List.copyOf(rails);
    }

    /**
     * Concatenates the main and raised aft declarations, then keeps only cells that currently hold
     * a RAIL placement, in declaration order.
     */
    public static List<BlockPos> allRailCells() {
        List<BlockPos> rails = new ArrayList<>(mainDeckRailCells());
        rails.addAll(raisedAftRailCells());
        rails.removeIf(position -> {
            Placement placement = BLOCKS.get(position);
            return placement == null || placement.role() != Role.RAIL;
        });
        return List.copyOf(rails);
    }

    /**
     * Maps a horizontal direction to the fence connection property of the same name; UP or DOWN
     * throws, and every caller passes horizontal directions.
     */
    private static BooleanProperty connectionProperty(Direction direction) {
        return switch (direction) {
            case NORTH -> BlockStateProperties.NORTH;
            case EAST -> BlockStateProperties.EAST;
            case SOUTH -> BlockStateProperties.SOUTH;
            case WEST -> BlockStateProperties.WEST;
            default -> throw new IllegalArgumentException("horizontal direction required");
        };
    }

    /**
     * Builds one diagnostic line for a stair feet cell: walkability, whether the walk reached it,
     * and the placements at the feet and head cells, printed as null when a cell is empty.
     */
    private static String stairDiagnostic(BlockPos feet, Set<BlockPos> reachable) {
        return feet + " walkable=" + walkableFeet().contains(feet)
                + " reached=" + reachable.contains(feet)
                + " body=" + BLOCKS.get(feet) + " head=" + BLOCKS.get(feet.above());
    }

    public static List<ComponentAnchor> componentAnchors() {
        return COMPONENT_ANCHORS;
    }

    /**
     * Examples: Z -7 gives 0, a single-column bow point; Z 0 gives 3, so the hull sides stand at X
     * ±3 while the deck, capped at 2, spans X -2..2.
     */
    private static int halfWidth(int z) {
        // Hull half-width for each row along Z.
        return switch (z) {
            case -7 -> 0;
            case -6, 7 -> 1;
            case -5, 6 -> 2;
            default -> 3;
        };
    }

    /**
     * Accumulates placements before they are frozen; it is created and used only inside the static
     * initializer.
     */
    private static final class Builder {
        private final Map<BlockPos, Placement> blocks = new LinkedHashMap<>();
        private final Set<BlockPos> walkableSupports = new LinkedHashSet<>();

        /**
         * A later put at the same cell replaces the earlier placement and resets its walkable
         * flag, so call order in the static initializer decides the final layout. immutable()
         * keeps a mutable position from changing the stored key.
         */
        private void put(BlockPos position, BlockState state, Role role, boolean walkable) {
            BlockPos immutable = position.immutable();
            blocks.put(immutable, new Placement(state, role));
            if (walkable) walkableSupports.add(immutable);
            else walkableSupports.remove(immutable);
        }

        /**
         * Every call here faces SOUTH and marks the stair walkable; the descent drops one block
         * per Z step, from (0,2,4) down to (0,-2,0).
         */
        private void stair(BlockPos position, Direction facing) {
            put(position, Blocks.SPRUCE_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, facing), Role.WALKABLE, true);
        }

        /**
         * Rail positions are collected into a list first, so the map is read and rewritten in
         * separate passes.
         */
        private void connectRailStates() {
            List<BlockPos> rails = blocks.entrySet().stream()
                    .filter(entry -> entry.getValue().role() == Role.RAIL)
                    .map(Map.Entry::getKey)
                    .toList();
            for (BlockPos rail : rails) {
                BlockState state = blocks.get(rail).state();
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    Placement neighbor = blocks.get(rail.relative(direction));
                    // A side connects only to a RAIL or RAIL_GATE neighbour. For example, (-2,3,1)
                    // connects NORTH to the gate at (-2,3,0) but not SOUTH, because (-2,3,2) holds
                    // a WEAPON.
                    state = state.setValue(connectionProperty(direction),
                            neighbor != null && (neighbor.role() == Role.RAIL
                                    || neighbor.role() == Role.RAIL_GATE));
                }
                blocks.put(rail, new Placement(state, Role.RAIL));
            }
        }
    }

    static {
        Builder builder = new Builder();

        // Keel, bilge floor, hull sides and main deck.
        for (int z = -4; z <= 4; z++) {
            // The keel runs Z -4 to 4 under X 0 at Y -3 and is not walkable.
            builder.put(new BlockPos(0, -3, z), Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState(), Role.HULL, false);
        }
        // The bilge floor at Y -2 is one block narrower than the hull on each side: Z 0 (half 3)
        // spans X -2..2, while Z -6 (half 1) covers only X 0. These planks carry the Y -1 feet
        // targets.
        for (int z = -6; z <= 6; z++) {
            int half = halfWidth(z);
            if (half < 1) {
                continue;
            }
            for (int x = -Math.max(0, half - 1); x <= Math.max(0, half - 1); x++) {
                builder.put(new BlockPos(x, -2, z), Blocks.DARK_OAK_PLANKS.defaultBlockState(), Role.WALKABLE, true);
            }
        }
        // Hull sides at Y -1 to 1 on X ±half from Z -7 to 7; at Z -7 both puts hit X 0.
        for (int z = -7; z <= 7; z++) {
            int half = halfWidth(z);
            for (int y = -1; y <= 1; y++) {
                builder.put(new BlockPos(-half, y, z), Blocks.DARK_OAK_PLANKS.defaultBlockState(), Role.HULL, false);
                builder.put(new BlockPos(half, y, z), Blocks.DARK_OAK_PLANKS.defaultBlockState(), Role.HULL, false);
            }
            // The deck at Y 2 is capped at half-width 2: at Z 0 it spans X -2..2 inside walls at X
            // ±3, and at Z -7 it covers just X 0.
            int deckHalf = Math.min(2, half);
            for (int x = -deckHalf; x <= deckHalf; x++) {
                // Leaves open the stairwell cells at X 0, Z 1 to 3 that
                // LOWER_STAIR_TRANSITION_CLEARANCE names.
                if (x == 0 && z >= 1 && z <= 3) continue;
                builder.put(new BlockPos(x, 2, z), Blocks.SPRUCE_PLANKS.defaultBlockState(), Role.WALKABLE, true);
            }
        }
        // Port-side boarding ladder and the blocks backing it.
        builder.put(BOARDING_LOWER_LADDER_SUPPORT, Blocks.DARK_OAK_PLANKS.defaultBlockState(),
                Role.HULL, false);
        // A walkable plank outside the normal deck edge gives the climber a support to top out
        // onto. The lower backing just above overwrites an identical hull side plank at (-3,1,0).
        builder.put(BOARDING_UPPER_LADDER_SUPPORT, Blocks.SPRUCE_PLANKS.defaultBlockState(),
                Role.WALKABLE, true);
        for (BlockPos ladder : List.of(BOARDING_LOWER_LADDER, BOARDING_UPPER_LADDER)) {
            // Each ladder faces WEST, outboard, hanging on the backing at X -3.
            builder.put(ladder, Blocks.LADDER.defaultBlockState()
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST),
                    Role.LADDER, false);
        }
        // Main deck rails.
        for (BlockPos rail : mainDeckRailCells()) {
            // Placed with the default fence state; connectRailStates fills in the connections at
            // the end.
            builder.put(rail, Blocks.SPRUCE_FENCE.defaultBlockState(), Role.RAIL, false);
        }
        // One cannon per side, facing outboard.
        builder.put(new BlockPos(-2, 3, 2), RoveRegistries.BRIG_CANNON_BLOCK.get()
                .defaultBlockState()
                .setValue(BrigCannonBlock.FACING, Direction.WEST), Role.WEAPON, false);
        // Both cannons overwrite declared main-deck rail cells at (±2,3,2), so those cells are no
        // longer RAIL.
        builder.put(new BlockPos(2, 3, 2), RoveRegistries.BRIG_CANNON_BLOCK.get()
                .defaultBlockState()
                .setValue(BrigCannonBlock.FACING, Direction.EAST), Role.WEAPON, false);
        // Closed, west-facing boarding gate in the port rail.
        builder.put(BOARDING_GATE, Blocks.SPRUCE_FENCE_GATE.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST)
                        .setValue(BlockStateProperties.OPEN, false),
                Role.RAIL_GATE, false);

        // Aft transom, stairs down from the deck, and the raised aft deck with helm and rails.
        for (int y = -1; y <= 1; y++) {
            // The transom fills X 0 at Z 7, between the side planks at X ±1.
            builder.put(new BlockPos(0, y, 7), Blocks.DARK_OAK_PLANKS.defaultBlockState(), Role.HULL, false);
        }
        // The stair descends from the main deck to the bilge floor; its end steps (0,2,4) and
        // (0,-2,0) replace a deck plank and a floor plank.
        builder.stair(new BlockPos(0, -2, 0), Direction.SOUTH);
        builder.stair(new BlockPos(0, -1, 1), Direction.SOUTH);
        builder.stair(new BlockPos(0, 0, 2), Direction.SOUTH);
        builder.stair(new BlockPos(0, 1, 3), Direction.SOUTH);
        builder.stair(new BlockPos(0, 2, 4), Direction.SOUTH);
        // Three stairs at Y 3, Z 5 lead up from the main deck onto the raised aft planks at Y 3, Z
        // 6 to 8.
        for (int x = -1; x <= 1; x++) {
            builder.stair(new BlockPos(x, 3, 5), Direction.SOUTH);
        }
        for (int z = 6; z <= 8; z++) {
            for (int x = -2; x <= 2; x++) {
                builder.put(new BlockPos(x, 3, z), Blocks.SPRUCE_PLANKS.defaultBlockState(), Role.WALKABLE, true);
            }
        }
        // The helm stands on the raised plank (0,3,6) facing NORTH, toward the bow; that plank
        // stays in the walkable set.
        builder.put(new BlockPos(0, 4, 6), RoveRegistries.HELM_WHEEL_BLOCK.get()
                .defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), Role.COMPONENT, false);
        for (int z = 6; z <= 8; z++) {
            builder.put(new BlockPos(-2, 4, z), Blocks.SPRUCE_FENCE.defaultBlockState(), Role.RAIL, false);
            builder.put(new BlockPos(2, 4, z), Blocks.SPRUCE_FENCE.defaultBlockState(), Role.RAIL, false);
        }
        // The stern row's corner cells at X ±2 repeat cells from the side loop, which put simply
        // replaces.
        for (int x = -2; x <= 2; x++) builder.put(new BlockPos(x, 4, 8), Blocks.SPRUCE_FENCE.defaultBlockState(), Role.RAIL, false);

        // Chests at the inventory binding anchors.
        for (SloopChestBindings.Anchor anchor : SloopChestBindings.ANCHORS) {
            // Built from each anchor the same way auditFailures rebuilds the position, so the two
            // stay matched.
            builder.put(new BlockPos(anchor.localX(), anchor.physicalBlockY(), anchor.localZ()),
                    Blocks.CHEST.defaultBlockState(), Role.CHEST, false);
        }

        // Mast, sail cells, and the forward spar along local -Z.
        for (int y = 3; y <= 12; y++) {
            // Mast column at X 0, Z -1, from Y 3 to 12, standing on the deck plank (0,2,-1).
            builder.put(new BlockPos(0, y, -1), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), Role.RIG, false);
        }
        // Each pair is {X, Y} in the mast plane Z -1; no pair uses X 0, which the mast occupies.
        int[][] sailCells = {
                {-3, 6}, {-2, 6}, {2, 6}, {3, 6},
                {-3, 7}, {-2, 7}, {-1, 7}, {1, 7}, {2, 7}, {3, 7},
                {-2, 8}, {-1, 8}, {1, 8}, {2, 8},
                {-2, 9}, {-1, 9}, {1, 9}, {2, 9},
                {-1, 10}, {1, 10}, {-1, 11}, {1, 11}
        };
        for (int[] cell : sailCells) {
            builder.put(new BlockPos(cell[0], cell[1], -1),
                    RoveRegistries.COHERENT_SAIL_BLOCK.get()
                            .defaultBlockState()
                            .setValue(CoherentSailBlock.LONGITUDINAL, false)
                            .setValue(CoherentSailBlock.MANAGED, true),
                    Role.RIG, false);
        }
        // Forward spar from Z -8 to -10 at Y 3, with logs turned to lie along Z; the audit checks
        // exactly these cells.
        for (int z = -8; z >= -10; z--) {
            builder.put(new BlockPos(0, 3, z), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
                    .setValue(BlockStateProperties.AXIS, Direction.Axis.Z), Role.RIG, false);
        }
        // Must follow every put, including the gate and cannons, because connections read the
        // final neighbour roles.
        builder.connectRailStates();

        // Frozen views of the Builder's collections; the Builder is local to this block, so they
        // cannot change afterwards.
        BLOCKS = Collections.unmodifiableMap(builder.blocks);
        WALKABLE_SUPPORTS = Collections.unmodifiableSet(builder.walkableSupports);
    }
}
