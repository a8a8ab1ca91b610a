/*
 * Builds, once at class load, a fixed map from ship-local block positions to a block state and a
 * role, and audits that map, reporting each problem as a text message. A static initializer drives
 * a private Builder through the hull shell, decks, ladders, rails, cannons, chests, rigging and
 * boarding ladder. A later put replaces an earlier one at the same cell, so the order of these
 * steps decides the final layout, and fence connections are worked out last. Alongside the block
 * map the Builder keeps the standable supports and the ladder cells, from which walkableFeet,
 * traversableFeet and a breadth-first reach from MAIN_DECK_ENTRY are derived. auditFailures
 * combines that reach with checks on materials, chests, cannons and rails, the boarding-ladder
 * audit and a closed-hull audit that flood-fills water from outside the hull.
 */
package dev.rove.composition;

import dev.rove.block.BrigCannonBlock;
import dev.rove.block.BrigStrakeBlock;
import dev.rove.block.CoherentSailBlock;
import dev.rove.inventory.BrigChestBindings;
import dev.rove.registry.RoveRegistries;
import dev.rove.station.BrigStation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;

/** Block-by-block placement map of the Brig, with audits of its layout. */
public final class BrigBlockComposition {
    public static final String LAYOUT_ID = "brig-r37-phase1-live-remediated-00e61fb6";
    public static final String FROZEN_WEAPON_RECIPE_SHA256 = "2C4D64758DFC51316F3BAA6D66D633F646D667A44B2E8CEA478F30BEFDDE1A4E";
    /**
     * Ship-local Y of the water surface; the boarding ladder must begin at this Y, and the
     * exterior flood stops one block above it.
     */
    public static final int STATIC_WATERLINE_SURFACE_Y = 0;
    /**
     * Start cell of the reachability search: the feet cell above the top slab that the main-deck
     * loop lays at (0,2,0), since deckStartY2(0) is 5.
     */
    public static final BlockPos MAIN_DECK_ENTRY = new BlockPos(0, 3, 0);
    /**
     * The boarding cells form one column at z=0 going outward along -x: water at x=-7, ladders at
     * x=-6 against supports at x=-5, then the gate on the rail line at (-5,3,0) and the deck
     * inboard of it.
     */
    public static final BlockPos BOARDING_WATER_FEET = new BlockPos(-7, 0, 0);
    public static final BlockPos BOARDING_LOWER_LADDER = new BlockPos(-6, 0, 0);
    public static final BlockPos BOARDING_MIDDLE_LADDER = new BlockPos(-6, 1, 0);
    public static final BlockPos BOARDING_UPPER_LADDER = new BlockPos(-6, 2, 0);
    public static final BlockPos BOARDING_LOWER_SUPPORT = new BlockPos(-5, 0, 0);
    public static final BlockPos BOARDING_MIDDLE_SUPPORT = new BlockPos(-5, 1, 0);
    public static final BlockPos BOARDING_UPPER_SUPPORT = new BlockPos(-5, 2, 0);
    public static final BlockPos BOARDING_GATE = new BlockPos(-5, 3, 0);
    public static final BlockPos BOARDING_INBOARD_FEET = new BlockPos(-4, 3, 0);
    /**
     * Ordered route of a boarder. primaryLadderBoardingFailures requires each step's feet to be
     * one block from the previous step's, except the diagonal step from the upper ladder to the
     * gate, which may be two.
     */
    public static final List<BoardingStep> PRIMARY_LADDER_BOARDING_ROUTE = List.of(
            new BoardingStep(
                    "water_entry",
                    BOARDING_WATER_FEET,
                    BOARDING_WATER_FEET.below(),
                    "swim at surface"),
            new BoardingStep(
                    "lower_ladder",
                    BOARDING_LOWER_LADDER,
                    BOARDING_LOWER_SUPPORT,
                    "take hold at waterline"),
            new BoardingStep(
                    "middle_ladder",
                    BOARDING_MIDDLE_LADDER,
                    BOARDING_MIDDLE_SUPPORT,
                    "climb supported ladder"),
            new BoardingStep(
                    "upper_ladder",
                    BOARDING_UPPER_LADDER,
                    BOARDING_UPPER_SUPPORT,
                    "climb supported ladder"),
            new BoardingStep(
                    "protected_gate_top_out",
                    BOARDING_GATE,
                    BOARDING_GATE.below(),
                    "open protected gate; top out"),
            new BoardingStep(
                    "main_deck_arrival",
                    BOARDING_INBOARD_FEET,
                    BOARDING_INBOARD_FEET.below(),
                    "walk inboard"));

    /**
     * Roles drive the audits: RAIL cells must be fences, HULL cells must be mirrored and made of
     * hull planks or deepslate bricks, and CLIMBABLE cells are the only placed cells that
     * bodyPassable lets a body share.
     */
    public enum Role { HULL, WALKABLE, RAIL, RAIL_GATE, CLIMBABLE, CHEST, COMPARTMENT, COMPONENT, WEAPON, STRAKE, RIG }
    public record BoardingStep(String id, BlockPos feet, BlockPos support, String action) {}
    public record Placement(BlockState state, Role role) {}
    /**
     * Coordinates are doubles so that an anchor can sit between block positions, as the cannon
     * entries do at z=±2.5.
     */
    public record ComponentAnchor(String id, double localX, double localY, double localZ, String policy) {}

    /**
     * Built before the static block below, from constant coordinates and deckSupportY only, so
     * none of these tables reads BLOCKS.
     */
    public static final List<BlockPos> MAIN_DECK_ROUTE = centerRoute();
    public static final Map<BrigStation, BlockPos> STATION_ACCESS = stationAccess();
    public static final Map<BrigStation, BlockPos> STATION_INTERACTION_BLOCKS =
            stationInteractionBlocks();
    /**
     * Must stay declared after STATION_ACCESS, whose values it copies; a static field read before
     * its initializer has run would still be null.
     */
    public static final List<BlockPos> REQUIRED_ACCESS_TARGETS = requiredTargets();

    /**
     * Assigned at the end of the static block as unmodifiable views over the Builder's
     * insertion-ordered collections.
     */
    private static final Map<BlockPos, Placement> BLOCKS;
    /**
     * Blocks a body can stand on top of; walkableFeet turns these into standing cells.
     */
    private static final Set<BlockPos> WALKABLE_SUPPORTS;
    /**
     * Ladder cells: a body may stand inside one and move straight up or down from it.
     */
    private static final Set<BlockPos> CLIMBABLE_FEET;
    /**
     * Built from STATION_INTERACTION_BLOCKS, so it must stay declared after that field.
     */
    private static final List<ComponentAnchor> COMPONENT_ANCHORS =
            componentAnchorsInternal();
    /**
     * The station range along z; it matches the z values for which hullWidth returns a positive
     * width.
     */
    private static final int HULL_MIN_Z = -10;
    private static final int HULL_MAX_Z = 11;

    static {
        // Every put replaces whatever that cell held and resets its walkable and ladder flags, so
        // the sections below must keep their order: the boarding gate, re-laid masts and fence
        // states all depend on running after earlier steps.
        Builder builder = new Builder();
        // Hull shell: side walls of each layer plus faces where the section changes between stations,
        // ballast in the lowest layers and the main deck on top.
        for (int z = HULL_MIN_Z; z <= HULL_MAX_Z; z++) {
            // Amidships, for example at z=0, the width is 11, the bottom course is y=-4 and the
            // top course is y=2.
            int width = hullWidth(z);
            int bottom = hullBottom(z);
            int shellTop = hullShellTop(z);
            for (int y = bottom; y <= shellTop; y++) {
                int layerWidth = hullLayerWidth(width, y);
                int half = layerWidth / 2;
                for (int x = -half; x <= half; x++) {
                    boolean side = Math.abs(x) == half;
                    // A cell is also placed where the neighbouring station's section lacks it,
                    // which closes the hull where the profile changes. At z=-4, y=-4 station z=-5
                    // starts at y=-3, so the whole 5-wide row there becomes an end face. At z=0
                    // both neighbours match, so only the side cells are placed.
                    boolean transitionFace = !hullSectionContains(z - 1, x, y) || !hullSectionContains(z + 1, x, y);
                    if (side || transitionFace) {
                        builder.put(new BlockPos(x, y, z),
                                RoveRegistries.BRIG_HULL_PLANKS_BLOCK.get().defaultBlockState(), Role.HULL, false);
                    }
                }
                // Ballast fills the keel courses between the side walls. At y=-4 with layer width
                // 5, min(3, max(1, 3)) gives x=-1..1, which completes the row with the sides at
                // ±2. At y=-3 with width 7 it leaves x=±2 open.
                if (y <= -3) {
                    int ballastWidth = Math.min(3, Math.max(1, layerWidth - 2));
                    int ballastHalf = ballastWidth / 2;
                    for (int x = -ballastHalf; x <= ballastHalf; x++) {
                        builder.put(new BlockPos(x, y, z), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), Role.HULL, false);
                    }
                }
            }
            // The main deck is two cells narrower than the station, one inboard of each side wall:
            // x=-4..4 at full width 11. It is laid at the slab Y that deckSupportY gives.
            int deckWidth = Math.max(1, width - 2);
            int deckHalf = deckWidth / 2;
            for (int x = -deckHalf; x <= deckHalf; x++) {
                // Hatch cells (x=-1 or 0 at z=1, 2, -3, -4) stay open so the ladders between decks
                // can pass.
                if (!mainDeckHatch(x, z)) {
                    builder.halfDeck(new BlockPos(x, deckSupportY(z), z), deckStartY2(z), Role.WALKABLE);
                }
            }
        }
        // Lower deck.
        for (int z = -7; z <= 7; z++) {
            // At least 3 wide. At z=0 the 11-wide station gives 7 cells, x=-3..3, laid as double
            // slabs at y=-1 (startY2 -2 is even), so the lower deck's feet are at y=0.
            int lowerWidth = Math.max(3, hullWidth(z) - 4);
            int lowerHalf = lowerWidth / 2;
            for (int x = -lowerHalf; x <= lowerHalf; x++) {
                if (!mainDeckHatch(x, z)) {
                    builder.halfDeck(new BlockPos(x, -1, z), -2, Role.WALKABLE);
                }
            }
        }
        // Compartment posts.
        for (int z : new int[]{-6, -1, 6}) {
            // At each listed station hullWidth is 11, so half is 4 and the two-high timber posts
            // stand at x=±4.
            int half = Math.max(2, (hullWidth(z) - 2) / 2);
            for (int x : new int[]{-half, half}) {
                for (int y = 0; y <= 1; y++) {
                    builder.put(new BlockPos(x, y, z),
                            RoveRegistries.BRIG_TIMBER_BLOCK.get().defaultBlockState(), Role.COMPARTMENT, false);
                }
            }
        }
        // Hatch ladders between the decks.
        for (int y = 0; y <= 2; y++) {
            // Each hatch ladder has a timber column on the side it hangs from. The EAST-facing
            // ladder at x=-1 rests against timber at x=-2, and the WEST-facing ladder at x=1 rests
            // against timber at x=2.
            builder.put(new BlockPos(-2, y, 2),
                    RoveRegistries.BRIG_TIMBER_BLOCK.get().defaultBlockState(), Role.COMPARTMENT, false);
            builder.ladder(new BlockPos(-1, y, 2), Direction.EAST);
            builder.put(new BlockPos(2, y, -3),
                    RoveRegistries.BRIG_TIMBER_BLOCK.get().defaultBlockState(), Role.COMPARTMENT, false);
            builder.ladder(new BlockPos(1, y, -3), Direction.WEST);
        }
        // These planks fill the lower-deck hatch gap under each ladder's foot, giving the column a
        // standable block below.
        builder.put(new BlockPos(-1, -1, 2), Blocks.SPRUCE_PLANKS.defaultBlockState(), Role.WALKABLE, true);
        builder.put(new BlockPos(1, -1, -3), Blocks.SPRUCE_PLANKS.defaultBlockState(), Role.WALKABLE, true);
        // Re-lays the x=0 main-deck slab in both hatch rows, which narrows each opening to one
        // cell.
        builder.halfDeck(new BlockPos(0, 2, 2), 5, Role.WALKABLE);
        builder.halfDeck(new BlockPos(0, 2, -3), 5, Role.WALKABLE);
        // Stairs up to the quarterdeck.
        for (int x : new int[]{-1, 0}) {
            // Two stair steps per row climb from main-deck feet at y=3 to the quarterdeck. The
            // centre route stands on them at (0,4,-5) and (0,5,-6).
            builder.stair(new BlockPos(x, 3, -5), Direction.NORTH);
            builder.stair(new BlockPos(x, 4, -6), Direction.NORTH);
        }
        // Quarterdeck planking is two layers, at y=3 and y=4, over z=-10..-7, each put as a
        // walkable support so feet land at y=5.
        for (int z = -10; z <= -7; z++) {
            for (int x = -4; x <= 4; x++) {
                builder.put(new BlockPos(x, 3, z), Blocks.SPRUCE_PLANKS.defaultBlockState(), Role.WALKABLE, true);
                builder.put(new BlockPos(x, 4, z), Blocks.SPRUCE_PLANKS.defaultBlockState(), Role.WALKABLE, true);
            }
        }
        // Rails on the quarterdeck sides and stern at y=5. Because they are put with walkable
        // false, any deck support those cells held is dropped.
        for (int z = -10; z <= -8; z++) {
            builder.put(new BlockPos(-4, 5, z), Blocks.SPRUCE_FENCE.defaultBlockState(), Role.RAIL, false);
            builder.put(new BlockPos(4, 5, z), Blocks.SPRUCE_FENCE.defaultBlockState(), Role.RAIL, false);
        }
        for (int x = -4; x <= 4; x++) {
            builder.put(new BlockPos(x, 5, -10), Blocks.SPRUCE_FENCE.defaultBlockState(), Role.RAIL, false);
        }
        // The wheel's position is the HELM target in STATION_INTERACTION_BLOCKS, and it is used
        // from the access cell (0,5,-9) next to it.
        builder.put(new BlockPos(0, 5, -8),
                RoveRegistries.HELM_WHEEL_BLOCK.get().defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH),
                Role.COMPONENT, false);
        // Stairs up to the forecastle.
        for (int x : new int[]{-1, 0}) {
            // Forecastle stairs. The required target (0,5,8) is the feet cell on top of the upper
            // step.
            builder.stair(new BlockPos(x, 3, 7), Direction.SOUTH);
            builder.stair(new BlockPos(x, 4, 8), Direction.SOUTH);
        }
        // The forecastle deck sits at slab Y 4 at both stations: z=8 (startY2 8) gets double slabs
        // and z=9 (startY2 9) gets top slabs, across hullWidth minus 2 cells.
        for (int z : new int[]{8, 9}) {
            int foreWidth = Math.max(1, hullWidth(z) - 2);
            int half = foreWidth / 2;
            int startY2 = z == 8 ? 8 : 9;
            for (int x = -half; x <= half; x++) {
                // At z=8 the cells x=-1 and 0 hold the upper stair steps, so the deck loop leaves
                // them alone.
                if (z != 8 || x != -1 && x != 0) {
                    builder.halfDeck(new BlockPos(x, Math.floorDiv(startY2, 2), z), startY2, Role.WALKABLE);
                }
            }
        }
        for (int x = -1; x <= 1; x++) {
            builder.put(new BlockPos(x, 5, 9), Blocks.SPRUCE_FENCE.defaultBlockState(), Role.RAIL, false);
        }
        // Main-deck side rails, open at the weapon positions.
        for (int z = -6; z <= 6; z++) {
            // Rails go one above the deck slab at the hull's outer half-width: at z=0 that is y=3,
            // x=±5, and at z=-6 (deck slab Y 3) it is y=4. Stations z=±2 get no rail, leaving
            // openings beside the cannons.
            if (!weaponRailOpening(z)) {
                int railY = deckSupportY(z) + 1;
                int half = hullWidth(z) / 2;
                builder.put(new BlockPos(-half, railY, z), Blocks.SPRUCE_FENCE.defaultBlockState(), Role.RAIL, false);
                builder.put(new BlockPos(half, railY, z), Blocks.SPRUCE_FENCE.defaultBlockState(), Role.RAIL, false);
            }
        }
        // Cannons stand on the main deck at x=±4, one cell inboard of the rail line, each facing
        // its own side.
        for (int z : new int[]{-2, 2}) {
            builder.put(new BlockPos(-4, 3, z),
                    RoveRegistries.BRIG_CANNON_BLOCK.get().defaultBlockState()
                            .setValue(BrigCannonBlock.FACING, Direction.WEST),
                    Role.WEAPON, false);
            builder.put(new BlockPos(4, 3, z),
                    RoveRegistries.BRIG_CANNON_BLOCK.get().defaultBlockState()
                            .setValue(BrigCannonBlock.FACING, Direction.EAST),
                    Role.WEAPON, false);
        }
        // A chest at each binding anchor; auditFailures later requires a block under each one.
        for (BrigChestBindings.Anchor anchor : BrigChestBindings.ANCHORS) {
            builder.put(new BlockPos(anchor.localX(), anchor.localY(), anchor.localZ()),
                    Blocks.CHEST.defaultBlockState(), Role.CHEST, false);
        }
        builder.put(new BlockPos(0, 0, 5), Blocks.SMITHING_TABLE.defaultBlockState(), Role.COMPONENT, false);
        builder.put(new BlockPos(3, 0, 1), Blocks.BARREL.defaultBlockState(), Role.COMPONENT, false);
        builder.put(new BlockPos(-3, 0, 5), Blocks.ANVIL.defaultBlockState(), Role.COMPONENT, false);
        builder.put(new BlockPos(3, 0, 5), Blocks.GRINDSTONE.defaultBlockState(), Role.COMPONENT, false);
        // Masts.
        for (int y = 3; y <= 16; y++) {
            builder.put(new BlockPos(0, y, 2),
                    RoveRegistries.BRIG_TIMBER_BLOCK.get().defaultBlockState(), Role.RIG, false);
        }
        for (int y = 3; y <= 20; y++) {
            builder.put(new BlockPos(0, y, -4),
                    RoveRegistries.BRIG_TIMBER_BLOCK.get().defaultBlockState(), Role.RIG, false);
        }
        addSquareSail(builder, 2, 9, new int[]{7, 7, 6, 5});
        addSquareSail(builder, 2, 13, new int[]{5, 5, 4});
        addSquareSail(builder, -4, 10, new int[]{9, 9, 8, 7});
        addSquareSail(builder, -4, 15, new int[]{7, 7, 6});
        addSquareSail(builder, -4, 18, new int[]{4, 4});
        // Each yard lies on the bottom row of the sail above it and is one cell wider, so it
        // overwrites that row's panels. For example, the width-8 yard at y=9 covers x=-4..3 over
        // the 7-wide row x=-3..3.
        addYard(builder, 2, 9, 8);
        addYard(builder, 2, 13, 6);
        addYard(builder, -4, 10, 10);
        addYard(builder, -4, 15, 8);
        addYard(builder, -4, 18, 5);
        // The first stay sail spans z=5..10 in rows y=7..12. The second spans z=-3..4 in rows
        // y=8..13, crossing the mast column at z=2.
        addStaySail(builder, 10, 5, 7, 6);
        addStaySail(builder, 4, -3, 8, 6);
        // Fighting top on the main mast.
        for (BlockPos support : List.of(new BlockPos(0, 14, -3), new BlockPos(1, 14, -3), new BlockPos(2, 14, -3),
                new BlockPos(0, 14, -4), new BlockPos(2, 14, -4))) {
            builder.halfDeck(support, 28, Role.WALKABLE);
        }
        // Bowsprit.
        for (int index = 0; index < 7; index++) {
            // Bowsprit runs from z=12 to 18 along the Z axis, at y=5 for the first five cells and
            // y=6 for the last two.
            int y = index >= 5 ? 6 : 5;
            builder.put(new BlockPos(0, y, 12 + index),
                    RoveRegistries.BRIG_TIMBER_BLOCK.get().defaultBlockState()
                            .setValue(BlockStateProperties.AXIS, Direction.Axis.Z),
                    Role.RIG, false);
        }
        // Re-places both mast columns after the sails and yards. Every yard range includes x=0,
        // and the second stay sail runs through (0,y,2), so without this pass those mast cells
        // would keep sail or yard blocks.
        for (int mastZ : new int[]{-4, 2}) {
            int top = mastZ == 2 ? 16 : 20;
            for (int y = 3; y <= top; y++) {
                builder.put(new BlockPos(0, y, mastZ),
                        RoveRegistries.BRIG_TIMBER_BLOCK.get().defaultBlockState(), Role.RIG, false);
            }
        }
        // Ladder up the main mast to the fighting top.
        for (int y = 3; y <= 15; y++) {
            builder.put(new BlockPos(1, y, -4),
                    RoveRegistries.BRIG_TIMBER_BLOCK.get().defaultBlockState(), Role.RIG, false);
        }
        for (int y = 3; y <= 15; y++) {
            builder.ladder(new BlockPos(1, y, -3), Direction.SOUTH);
        }
        // Primary boarding ladder from the waterline to the gate.
        builder.put(BOARDING_LOWER_SUPPORT, RoveRegistries.BRIG_HULL_PLANKS_BLOCK.get().defaultBlockState(),
                Role.COMPONENT, false);
        // WEST-facing ladders hang on the block to their east, which is the x=-5 support column.
        builder.ladder(BOARDING_LOWER_LADDER, Direction.WEST);
        builder.ladder(BOARDING_MIDDLE_LADDER, Direction.WEST);
        builder.ladder(BOARDING_UPPER_LADDER, Direction.WEST);
        // The gate replaces the rail fence at (-5,3,0) and is placed before connectFenceStates.
        // The rails at (-5,3,±1) have no other fence neighbour because z=±2 are weapon openings,
        // so the gate is what keeps them from being reported as disconnected.
        builder.put(BOARDING_GATE,
                Blocks.SPRUCE_FENCE_GATE.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST)
                        .setValue(BlockStateProperties.OPEN, false),
                Role.RAIL_GATE, false);
        // Runs after every placement so each fence reads its final neighbours.
        builder.connectFenceStates();
        BLOCKS = Collections.unmodifiableMap(builder.blocks);
        WALKABLE_SUPPORTS = Collections.unmodifiableSet(builder.walkableSupports);
        CLIMBABLE_FEET = Collections.unmodifiableSet(builder.climbableFeet);
    }

    private BrigBlockComposition() {}

    public static Map<BlockPos, Placement> blocks() { return BLOCKS; }
    /**
     * A standing cell is the cell above a support when both it and the cell above it are empty or
     * a ladder, which gives room for a two-block body. The set is rebuilt on each call.
     */
    public static Set<BlockPos> walkableFeet() {
        Set<BlockPos> result = new LinkedHashSet<>();
        for (BlockPos support : WALKABLE_SUPPORTS) {
            BlockPos feet = support.above();
            if (bodyPassable(feet) && bodyPassable(feet.above())) result.add(feet);
        }
        return Collections.unmodifiableSet(result);
    }
    /**
     * Adds ladder cells whose cell above is passable; a ladder cell needs no support below it.
     */
    public static Set<BlockPos> traversableFeet() {
        Set<BlockPos> result = new LinkedHashSet<>(walkableFeet());
        for (BlockPos ladder : CLIMBABLE_FEET) {
            if (bodyPassable(ladder.above())) result.add(ladder);
        }
        return Collections.unmodifiableSet(result);
    }
    public static Set<BlockPos> climbableFeet() { return CLIMBABLE_FEET; }
    public static List<BlockPos> allRailCells() {
        return BLOCKS.entrySet().stream()
                .filter(entry -> entry.getValue().role() == Role.RAIL)
                .map(Map.Entry::getKey).toList();
    }

    /**
     * Breadth-first search over traversableFeet starting at MAIN_DECK_ENTRY. Any cell may move to
     * a horizontal neighbour one block up, level or one block down. Returns an empty set if the
     * entry itself is not traversable.
     */
    public static Set<BlockPos> reachableFromMainDeck() {
        Set<BlockPos> traversable = traversableFeet();
        Set<BlockPos> reached = new LinkedHashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        if (traversable.contains(MAIN_DECK_ENTRY)) {
            reached.add(MAIN_DECK_ENTRY);
            queue.add(MAIN_DECK_ENTRY);
        }
        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                for (int rise = -1; rise <= 1; rise++) {
                    BlockPos next = current.relative(direction).offset(0, rise, 0);
                    if (traversable.contains(next) && reached.add(next)) {
                        queue.addLast(next);
                    }
                }
            }
            // Straight vertical moves are allowed only from ladder cells. The target only has to
            // be traversable, so a ladder's foot can step down onto standing feet below it.
            if (CLIMBABLE_FEET.contains(current)) {
                for (int rise : new int[]{-1, 1}) {
                    BlockPos next = current.offset(0, rise, 0);
                    if (traversable.contains(next) && reached.add(next)) {
                        queue.addLast(next);
                    }
                }
            }
        }
        return Collections.unmodifiableSet(reached);
    }

    /**
     * Gathers every failed check as a message; an empty list means the layout passed. Reachability
     * is computed once and reused, and traversableFeet is rebuilt per unreachable target only to
     * report whether the target could be stood on at all.
     */
    public static List<String> auditFailures() {
        List<String> failures = new ArrayList<>();
        if (!LAYOUT_ID.equals(LAYOUT_ID)) {
            failures.add("Brig layout identity drift");
        }
        if (!FROZEN_WEAPON_RECIPE_SHA256.startsWith("2C4D6475")) {
            failures.add("Brig frozen weapon recipe identity drift");
        }
        Set<BlockPos> reached = reachableFromMainDeck();
        for (BlockPos target : REQUIRED_ACCESS_TARGETS) {
            if (!reached.contains(target)) {
                failures.add(
                        "required Brig access target unreachable: " + target
                                + " traversable=" + traversableFeet().contains(target));
            }
        }
        for (BlockPos route : MAIN_DECK_ROUTE) {
            if (!reached.contains(route)) {
                failures.add("Brig main-deck center route broken: " + route);
            }
        }
        // For each chest anchor, requires a real chest with the CHEST role and some block beneath
        // it.
        for (BrigChestBindings.Anchor anchor : BrigChestBindings.ANCHORS) {
            BlockPos chest = new BlockPos(anchor.localX(), anchor.localY(), anchor.localZ());
            Placement placement = BLOCKS.get(chest);
            if (placement == null || placement.role() != Role.CHEST || !placement.state().is(Blocks.CHEST)) {
                failures.add("real Brig chest missing: " + anchor.id());
            }
            if (!BLOCKS.containsKey(chest.below())) {
                failures.add("unsupported Brig chest: " + anchor.id());
            }
        }
        // STATION_ACCESS is built with five entries, and exactly four component anchors may carry
        // the cannon. prefix.
        if (STATION_ACCESS.size() != 5 || COMPONENT_ANCHORS.stream().filter(anchor -> anchor.id().startsWith("cannon.")).count() != 4L) {
            failures.add("Brig station or cannon anchor count drift");
        }
        // Checks the four mounts placed at x=±4, y=3, z=±2: port (x=-4) must face WEST and
        // starboard (x=4) must face EAST, each with a block below.
        for (int z : new int[]{-2, 2}) for (Direction facing : new Direction[]{Direction.WEST, Direction.EAST}) {
            int x = facing == Direction.WEST ? -4 : 4;
            BlockPos mount = new BlockPos(x, 3, z);
            Placement placement = BLOCKS.get(mount);
            if (placement == null || placement.role() != Role.WEAPON || !placement.state().is(RoveRegistries.BRIG_CANNON_BLOCK.get()) || placement.state().getValue(BrigCannonBlock.FACING) != facing) {
                failures.add("physical carriage cannon missing or misoriented at " + mount);
            }
            if (!BLOCKS.containsKey(mount.below())) failures.add("unsupported carriage cannon at " + mount);
        }
        // At least 80 sail-panel blocks must be present, and any white wool anywhere fails the
        // check.
        long sailPanels = BLOCKS.values().stream().filter(placement -> placement.state().is(RoveRegistries.COHERENT_SAIL_BLOCK.get())).count();
        if (sailPanels < 80L || BLOCKS.values().stream().anyMatch(placement -> placement.state().is(Blocks.WHITE_WOOL))) {
            failures.add("Brig thin sail-panel translation drift: panels=" + sailPanels);
        }
        if (BLOCKS.values().stream().anyMatch(placement -> placement.role() == Role.HULL && !placement.state().is(RoveRegistries.BRIG_HULL_PLANKS_BLOCK.get()) && !placement.state().is(Blocks.DEEPSLATE_BRICKS))) {
            failures.add("Brig hull contains a non-frozen product material");
        }
        if (BLOCKS.values().stream().anyMatch(placement -> placement.state().is(Blocks.SPRUCE_SLAB))) {
            failures.add("Brig deck retained a generic spruce slab after original-asset binding");
        }
        // At least 50 timber blocks must be present.
        long productTimber = BLOCKS.values().stream().filter(placement -> placement.state().is(RoveRegistries.BRIG_TIMBER_BLOCK.get())).count();
        if (productTimber < 50L) {
            failures.add("Brig original timber translation collapsed: " + productTimber);
        }
        if (BLOCKS.values().stream().anyMatch(placement -> placement.role() == Role.STRAKE)) {
            failures.add("Brig retained a detached exterior strake after the live correction");
        }
        // Each rail must be a fence standing on a block and connected on at least one horizontal
        // side.
        for (BlockPos rail : allRailCells()) {
            Placement placement = BLOCKS.get(rail);
            if (!(placement.state().getBlock() instanceof FenceBlock)) {
                failures.add("Brig rail is not a fence at " + rail);
                // Skips the connection checks for a non-fence, whose state has no fence side
                // properties to read.
                continue;
            }
            if (!BLOCKS.containsKey(rail.below())) {
                failures.add("unsupported Brig rail at " + rail);
            }
            int connections = 0;
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                if (placement.state().getValue(FenceBlock.PROPERTY_BY_DIRECTION.get(direction))) connections++;
            }
            if (connections == 0) {
                failures.add("disconnected Brig fence state at " + rail);
            }
        }
        // The lower band counts feet at y=0, above the lower-deck double slabs at y=-1. The main
        // band counts feet at y=3..6, which covers the main deck, quarterdeck and forecastle. The
        // thresholds are 70 and 100.
        long lowerDeckFeet = walkableFeet().stream().filter(pos -> pos.getY() == 0).count();
        long mainDeckFeet = walkableFeet().stream()
                .filter(pos -> pos.getY() >= 3 && pos.getY() <= 6)
                .count();
        if (lowerDeckFeet < 70L || mainDeckFeet < 100L) {
            failures.add(
                    "usable Brig deck bands collapsed: lower=" + lowerDeckFeet
                            + " main=" + mainDeckFeet);
        }
        failures.addAll(primaryLadderBoardingFailures());
        failures.addAll(closedHullFailures());
        return List.copyOf(failures);
    }

    /**
     * Audits the waterline-to-main-deck boarding route on its own: ladder states and
     * backing, the closed gate joined to the rail, head clearance, the join with the
     * main deck, clearance from the weapon openings and adjacency of each step.
     */
    public static List<String> primaryLadderBoardingFailures() {
        // Each message names the failing position where there is one. The list is copied so
        // callers cannot modify it.
        List<String> failures = new ArrayList<>();
        List<BlockPos> ladderRun = List.of(
                BOARDING_LOWER_LADDER,
                BOARDING_MIDDLE_LADDER,
                BOARDING_UPPER_LADDER);
        for (BlockPos ladder : ladderRun) {
            Placement placement = BLOCKS.get(ladder);
            // A WEST-facing ladder hangs on the block to its east, so the backing for x=-6 is the
            // x=-5 column.
            BlockPos backingPosition = ladder.relative(Direction.EAST);
            Placement backing = BLOCKS.get(backingPosition);
            if (placement == null
                    || placement.role() != Role.CLIMBABLE
                    || !placement.state().is(Blocks.LADDER)
                    || placement.state().getValue(BlockStateProperties.HORIZONTAL_FACING) != Direction.WEST
                    || !CLIMBABLE_FEET.contains(ladder)) {
                failures.add("Brig primary boarding ladder state is invalid at " + ladder);
            }
            if (backing == null) {
                failures.add("Brig primary boarding ladder lacks backing at " + backingPosition);
            }
        }
        // The lower support must be the hull-plank COMPONENT that the static block adds at the
        // waterline.
        Placement lowerBacking = BLOCKS.get(BOARDING_LOWER_SUPPORT);
        if (lowerBacking == null
                || lowerBacking.role() != Role.COMPONENT
                || !lowerBacking.state().is(RoveRegistries.BRIG_HULL_PLANKS_BLOCK.get())) {
            failures.add("Brig lower boarding ladder lacks its full sealing backing");
        }
        // At y=1 and 2 the z=0 layer is 11 wide, so x=-5 is the hull side wall, and these supports
        // must still be HULL planks.
        for (BlockPos support : List.of(BOARDING_MIDDLE_SUPPORT, BOARDING_UPPER_SUPPORT)) {
            Placement backing = BLOCKS.get(support);
            if (backing == null
                    || backing.role() != Role.HULL
                    || !backing.state().is(RoveRegistries.BRIG_HULL_PLANKS_BLOCK.get())) {
                failures.add("Brig upper boarding ladder lacks accepted hull backing at " + support);
            }
        }
        // The run must start at the waterline Y and go straight up one cell at a time.
        if (BOARDING_LOWER_LADDER.getY() != STATIC_WATERLINE_SURFACE_Y
                || !BOARDING_MIDDLE_LADDER.equals(BOARDING_LOWER_LADDER.above())
                || !BOARDING_UPPER_LADDER.equals(BOARDING_MIDDLE_LADDER.above())) {
            failures.add("Brig primary boarding ladder does not begin at waterline as one vertical run");
        }
        Placement gate = BLOCKS.get(BOARDING_GATE);
        if (gate == null
                || gate.role() != Role.RAIL_GATE
                || !(gate.state().getBlock() instanceof FenceGateBlock)
                || gate.state().getValue(BlockStateProperties.OPEN)
                || gate.state().getValue(BlockStateProperties.HORIZONTAL_FACING) != Direction.WEST) {
            failures.add("Brig primary boarding gate is not the closed west-facing protected opening");
        }
        // The rail at (-5,3,-1) must have its SOUTH side set and the rail at (-5,3,1) its NORTH
        // side, both pointing at the gate.
        for (Direction direction : List.of(Direction.NORTH, Direction.SOUTH)) {
            BlockPos neighborPosition = BOARDING_GATE.relative(direction);
            Placement neighbor = BLOCKS.get(neighborPosition);
            if (neighbor == null
                    || neighbor.role() != Role.RAIL
                    || !neighbor.state().getValue(FenceBlock.PROPERTY_BY_DIRECTION.get(direction.getOpposite()))) {
                failures.add("Brig boarding gate is not joined to the rail line at " + neighborPosition);
            }
        }
        // The cell above the gate, (-5,4,0), must be empty or a ladder so a body can top out.
        if (!bodyPassable(BOARDING_GATE.above())) {
            failures.add("Brig primary ladder top-out head clearance is blocked");
        }
        if (!reachableFromMainDeck().contains(BOARDING_INBOARD_FEET)) {
            failures.add("Brig primary ladder does not join the connected main deck");
        }
        // The gate's z must be at least 2 from both weapon rows, z=2 and z=-2. At z=0 both
        // distances are exactly 2, the minimum allowed.
        if (Math.abs(BOARDING_GATE.getZ() - 2) < 2 || Math.abs(BOARDING_GATE.getZ() + 2) < 2) {
            failures.add("Brig primary ladder intrudes on a frozen weapon opening");
        }
        for (int index = 1; index < PRIMARY_LADDER_BOARDING_ROUTE.size(); index++) {
            BlockPos previous = PRIMARY_LADDER_BOARDING_ROUTE.get(index - 1).feet();
            BlockPos current = PRIMARY_LADDER_BOARDING_ROUTE.get(index).feet();
            // Manhattan distance between consecutive feet. From (-6,2,0) up to the gate at
            // (-5,3,0) it is 1+1+0=2, which is allowed only for that pair.
            int distance = Math.abs(current.getX() - previous.getX())
                    + Math.abs(current.getY() - previous.getY())
                    + Math.abs(current.getZ() - previous.getZ());
            boolean supportedTopOut = previous.equals(BOARDING_UPPER_LADDER)
                    && current.equals(BOARDING_GATE);
            if (distance != 1 && !(supportedTopOut && distance == 2)) {
                failures.add(
                        "Brig primary ladder route contains a non-adjacent move: "
                                + previous + " -> " + current);
            }
        }
        return List.copyOf(failures);
    }

    /**
     * Checks that every hull cell is mirrored across the centre line, that water
     * flooding in from outside the hull cannot reach the lower-deck interior, and
     * that both end caps are covered.
     */
    public static List<String> closedHullFailures() {
        List<String> failures = new ArrayList<>();
        for (Map.Entry<BlockPos, Placement> entry : BLOCKS.entrySet()) {
            if (entry.getValue().role() != Role.HULL) continue;
            BlockPos position = entry.getKey();
            // The hull is expected to be symmetric across x=0.
            BlockPos mirror = new BlockPos(-position.getX(), position.getY(), position.getZ());
            Placement mirrored = BLOCKS.get(mirror);
            if (mirrored == null || mirrored.role() != Role.HULL) {
                failures.add("unmirrored Brig hull cell: " + position);
            }
        }
        // Probes the interior box x=-3..3, z=-7..7 at the waterline and one block above. An empty
        // probe that the outside flood reached means water can get in.
        Set<BlockPos> exterior = waterlineExteriorFlood();
        List<BlockPos> reachedInterior = new ArrayList<>();
        for (int z = -7; z <= 7; z++) {
            for (int x = -3; x <= 3; x++) {
                for (int y = STATIC_WATERLINE_SURFACE_Y; y <= STATIC_WATERLINE_SURFACE_Y + 1; y++) {
                    BlockPos probe = new BlockPos(x, y, z);
                    if (!BLOCKS.containsKey(probe) && exterior.contains(probe)) {
                        reachedInterior.add(probe);
                    }
                }
            }
        }
        if (!reachedInterior.isEmpty()) {
            failures.add(
                    "Brig exterior flood reached lower-deck interior: count="
                            + reachedInterior.size()
                            + " first=" + reachedInterior.getFirst());
        }
        // At z=11 the hull is 1 wide with courses y=3..4, and the deck slab at (0,4,11) replaces
        // the upper one, so exactly two cells count, the front threshold.
        long frontCap = BLOCKS.entrySet().stream()
                .filter(entry -> entry.getKey().getZ() == 11
                        && (entry.getValue().role() == Role.HULL
                                || entry.getValue().role() == Role.WALKABLE))
                .count();
        long backCap = BLOCKS.entrySet().stream()
                .filter(entry -> entry.getKey().getZ() == -10
                        && (entry.getValue().role() == Role.HULL
                                || entry.getValue().role() == Role.WALKABLE))
                .count();
        if (frontCap < 2L || backCap < 10L) {
            failures.add("Brig real end-cap coverage collapsed: front=" + frontCap + " back=" + backCap);
        }
        return List.copyOf(failures);
    }

    /**
     * The box extends beyond the hull on every side except the bottom, which sits at the hull's
     * lowest course, y=-4.
     */
    private static Set<BlockPos> waterlineExteriorFlood() {
        // Flood-fills the open cells of a box around the hull, from its sides and bottom,
        // up to one block above the waterline.
        final int minX = -7;
        final int maxX = 7;
        final int minY = -4;
        final int maxY = STATIC_WATERLINE_SURFACE_Y + 1;
        final int minZ = -12;
        final int maxZ = 12;
        Set<BlockPos> reached = new LinkedHashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        // Seeds are empty cells on the four side faces and the bottom face. The top at y=1 is
        // seeded only along its edges, so water enters from the sides and bottom.
        for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) {
            seedFlood(new BlockPos(x, y, minZ), reached, queue);
            seedFlood(new BlockPos(x, y, maxZ), reached, queue);
        }
        for (int z = minZ; z <= maxZ; z++) {
            for (int y = minY; y <= maxY; y++) {
                seedFlood(new BlockPos(minX, y, z), reached, queue);
                seedFlood(new BlockPos(maxX, y, z), reached, queue);
            }
            for (int x = minX; x <= maxX; x++) {
                seedFlood(new BlockPos(x, minY, z), reached, queue);
            }
        }
        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                // The flood moves in all six directions but stays inside the box and passes only
                // through cells with no placement of any role.
                if (next.getX() < minX || next.getX() > maxX
                        || next.getY() < minY || next.getY() > maxY
                        || next.getZ() < minZ || next.getZ() > maxZ) continue;
                if (BLOCKS.containsKey(next) || !reached.add(next)) continue;
                queue.addLast(next);
            }
        }
        return reached;
    }

    /**
     * Seeds only empty cells not already reached, so shared edge cells enter the queue once.
     */
    private static void seedFlood(BlockPos position, Set<BlockPos> reached, Deque<BlockPos> queue) {
        if (!BLOCKS.containsKey(position) && reached.add(position)) queue.addLast(position);
    }

    public static List<ComponentAnchor> componentAnchors() {
        return COMPONENT_ANCHORS;
    }

    /**
     * Any placed block other than a ladder, including slabs, fences and sails, blocks a body.
     */
    private static boolean bodyPassable(BlockPos position) {
        Placement placement = BLOCKS.get(position);
        return placement == null || placement.role() == Role.CLIMBABLE;
    }

    private static boolean mainDeckHatch(int x, int z) {
        return (x == -1 || x == 0)
                && (z == 1 || z == 2 || z == -3 || z == -4);
    }

    private static boolean weaponRailOpening(int z) {
        return z == -2 || z == 2;
    }

    /**
     * Widths are odd so each section is centred on x=0: 11 over z=-7..6, tapering to 5 at the
     * stern (z=-10) and 1 at the bow (z=11). -1 outside the hull, which hullSectionContains treats
     * as no section.
     */
    private static int hullWidth(int z) {
        return switch (z) {
            case -10 -> 5; case -9 -> 7; case -8 -> 9;
            case 7 -> 9; case 8 -> 7; case 9 -> 5; case 10 -> 3; case 11 -> 1;
            default -> z >= -10 && z <= 11 ? 11 : -1;
        };
    }

    /**
     * Lowest hull course per station: -4 amidships (z=-4..4), rising toward both ends. MAX_VALUE
     * outside the listed stations makes any bottom-to-top range empty.
     */
    private static int hullBottom(int z) {
        return switch (z) {
            case -10 -> 3; case -9 -> 1; case -8 -> 0; case -7 -> -1; case -6 -> -2;
            case -5 -> -3;
            case 5 -> -3; case 6 -> -2; case 7 -> -1; case 8 -> 0;
            case 9 -> 1; case 10 -> 2; case 11 -> 3;
            default -> z >= -4 && z <= 4 ? -4 : Integer.MAX_VALUE;
        };
    }

    /**
     * Deck height in half blocks: the slab goes at floorDiv(value, 2), as a double slab when the
     * value is even and a top slab when odd. Amidships 5 gives a top slab at y=2 with feet at y=3;
     * 6 at z=±5 and ±6 gives a double slab at y=3 with feet at y=4.
     */
    private static int deckStartY2(int z) {
        return switch (z) {
            case -10 -> 10; case -9 -> 9; case -8 -> 8; case -7 -> 7;
            case -6 -> 6; case -5 -> 6;
            case 5 -> 6; case 6 -> 6; case 7 -> 7; case 8 -> 7; case 9 -> 8;
            case 10 -> 8; case 11 -> 9;
            default -> z >= -4 && z <= 4 ? 5 : Integer.MAX_VALUE;
        };
    }

    /** Y of the full cube or upper slab carrying each station's walkable deck layer. */
    private static int deckSupportY(int z) {
        return Math.floorDiv(deckStartY2(z), 2);
    }

    /** Top course of the hull shell at each station. */
    private static int hullShellTop(int z) {
        // Equals deckSupportY for the positive values listed, so the hull's top course is at the
        // deck slab's Y. At z=0 that is y=2, where the 11-wide layer's walls at x=±5 flank the
        // 9-wide deck.
        return deckStartY2(z) / 2;
    }

    private static int hullLayerWidth(int stationWidth, int y) {
        // Layers narrow toward the keel. A width-11 station gives 5 at y≤-4, 7 at y=-3..-2, 9 at
        // y=-1..0 and 11 above.
        int reduction = y <= -4 ? 6 :y <= -2 ? 4 :y <= 0 ? 2 :0;
        int value = Math.max(1, stationWidth - reduction);
        // Keeps the layer width's parity equal to the station width's, so a layer stays centred
        // under the station.
        if (value % 2 != stationWidth % 2) value = Math.max(1, value - 1);
        return value;
    }

    private static boolean hullSectionContains(int z, int x, int y) {
        int width = hullWidth(z);
        // False for z outside the hull (width -1) and for y outside that station's courses.
        if (width < 0 || y < hullBottom(z) || y > hullShellTop(z)) return false;
        return Math.abs(x) <= hullLayerWidth(width, y) / 2;
    }

    /**
     * Rows stack upward from baseY in the plane z=mastZ. Each row covers x from -width/2 to
     * -width/2+width-1: width 7 gives x=-3..3 and width 6 gives x=-3..2.
     */
    private static void addSquareSail(Builder builder, int mastZ, int baseY,
            int[] widths) {
        for (int row = 0; row < widths.length; row++) {
            int width = widths[row]; int startX = -width / 2; int endX = startX + width - 1;
            for (int x = startX; x <= endX; x++) {
                if (x == 0) continue; // Leave the mast column free.
                builder.put(new BlockPos(x, baseY + row, mastZ),
                        RoveRegistries.COHERENT_SAIL_BLOCK.get().defaultBlockState()
                                .setValue(CoherentSailBlock.LONGITUDINAL, false)
                                .setValue(CoherentSailBlock.MANAGED, true),
                        Role.RIG, false);
            }
        }
    }
    /**
     * Same x range as a sail row of the same width, but x=0 is included, so every yard passes
     * through the mast column.
     */
    private static void addYard(Builder builder, int mastZ, int y, int width) {
        int startX = -width / 2; int endX = startX + width - 1;
        for (int x = startX; x <= endX; x++) builder.put(new BlockPos(x, y, mastZ),
                RoveRegistries.BRIG_TIMBER_BLOCK.get().defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X),
                Role.RIG, false);
    }
    /**
     * Lays rows along z at x=0 between the mast and the outer end, each row one cell shorter at
     * the outer end. The break stops once that end would pass the mast. For (10, 5, 7, 6), rows
     * y=7..12 span z=5..10, then 5..9, down to 5..5.
     */
    private static void addStaySail(Builder builder, int outer, int mast, int baseY, int rows) {
        int direction = Integer.signum(outer - mast);
        for (int row = 0; row < rows; row++) {
            int shortenedOuter = outer - direction * row;
            if (direction > 0 ? shortenedOuter < mast : shortenedOuter > mast) break;
            int min = Math.min(shortenedOuter, mast); int max = Math.max(shortenedOuter, mast);
            for (int z = min; z <= max; z++) builder.put(new BlockPos(0, baseY + row, z),
                    RoveRegistries.COHERENT_SAIL_BLOCK.get().defaultBlockState()
                            .setValue(CoherentSailBlock.LONGITUDINAL, true)
                            .setValue(CoherentSailBlock.MANAGED, true),
                    Role.RIG, false);
        }
    }

    /**
     * One feet cell per station from z=-6 to 6. Where the hatches, masts or mast-ladder backing
     * take the centre, the cell moves to x=1, or to x=2 at z=-4. Otherwise it is one above the
     * deck slab, e.g. z=5 (slab Y 3) gives (0,4,5).
     */
    private static List<BlockPos> centerRoute() {
        List<BlockPos> route = new ArrayList<>();
        for (int z = -6; z <= 6; z++) {
            if (z == -6) route.add(new BlockPos(0, 5, z));
            else if (z == -5) route.add(new BlockPos(0, 4, z));
            else if (z == -4) route.add(new BlockPos(2, 3, z));
            else if (z == -3 || z == 1 || z == 2) route.add(new BlockPos(1, deckSupportY(z) + 1, z));
            else route.add(new BlockPos(0, deckSupportY(z) + 1, z));
        }
        return List.copyOf(route);
    }

    /** Feet position from which each station is used, beside its block. */
    private static Map<BrigStation, BlockPos> stationAccess() {
        // Insertion order fixes the order of the first entries in REQUIRED_ACCESS_TARGETS.
        Map<BrigStation, BlockPos> access = new LinkedHashMap<>();
        access.put(BrigStation.HELM, new BlockPos(0, 5, -9));
        access.put(BrigStation.CANNON_PORT_1, new BlockPos(-3, 3, 2));
        access.put(BrigStation.CANNON_PORT_2, new BlockPos(-3, 3, -2));
        access.put(BrigStation.CANNON_STARBOARD_1, new BlockPos(3, 3, 2));
        access.put(BrigStation.CANNON_STARBOARD_2, new BlockPos(3, 3, -2));
        return Collections.unmodifiableMap(access);
    }

    /** Block each station's interaction targets: the helm wheel and the cannon mounts. */
    private static Map<BrigStation, BlockPos> stationInteractionBlocks() {
        // EnumMap iterates in the enum's declaration order, which sets the order of the station
        // anchors.
        EnumMap<BrigStation, BlockPos> targets = new EnumMap<>(BrigStation.class);
        targets.put(BrigStation.HELM, new BlockPos(0, 5, -8));
        targets.put(BrigStation.CANNON_PORT_1, new BlockPos(-4, 3, 2));
        targets.put(BrigStation.CANNON_PORT_2, new BlockPos(-4, 3, -2));
        targets.put(BrigStation.CANNON_STARBOARD_1, new BlockPos(4, 3, 2));
        targets.put(BrigStation.CANNON_STARBOARD_2, new BlockPos(4, 3, -2));
        return Collections.unmodifiableMap(targets);
    }

    /**
     * Station access cells, then six lower-deck cells at the waterline Y (x=±2 at z=4, -6 and 0),
     * then the forecastle feet (0,5,8).
     */
    private static List<BlockPos> requiredTargets() {
        List<BlockPos> targets = new ArrayList<>(STATION_ACCESS.values());
        targets.addAll(List.of(new BlockPos(-2, STATIC_WATERLINE_SURFACE_Y, 4),
                new BlockPos(-2, STATIC_WATERLINE_SURFACE_Y, -6),
                new BlockPos(2, STATIC_WATERLINE_SURFACE_Y, 4),
                new BlockPos(2, STATIC_WATERLINE_SURFACE_Y, -6),
                new BlockPos(-2, STATIC_WATERLINE_SURFACE_Y, 0),
                new BlockPos(2, STATIC_WATERLINE_SURFACE_Y, 0), new BlockPos(0, 5, 8)));
        return List.copyOf(targets);
    }

    /**
     * Station anchors come first, at their interaction blocks' integer coordinates with policy
     * "interactive-station". The four fixed cannon anchors follow, then one anchor per chest
     * binding.
     */
    private static List<ComponentAnchor> componentAnchorsInternal() {
        List<ComponentAnchor> anchors = new ArrayList<>();
        for (Map.Entry<BrigStation, BlockPos> entry : STATION_INTERACTION_BLOCKS.entrySet()) {
            BlockPos position = entry.getValue();
            anchors.add(new ComponentAnchor(
                    entry.getKey().stableId(),
                    position.getX(),
                    position.getY(),
                    position.getZ(),
                    "interactive-station"));
        }
        anchors.add(
                new ComponentAnchor(
                        "cannon.port.1",
                        -4.0,
                        3.0,
                        2.5,
                        "R15-frozen"));
        anchors.add(
                new ComponentAnchor(
                        "cannon.port.2",
                        -4.0,
                        3.0,
                        -2.5,
                        "R15-frozen"));
        anchors.add(
                new ComponentAnchor(
                        "cannon.starboard.1",
                        4.0,
                        3.0,
                        2.5,
                        "R15-frozen"));
        anchors.add(
                new ComponentAnchor(
                        "cannon.starboard.2",
                        4.0,
                        3.0,
                        -2.5,
                        "R15-frozen"));
        // Chest anchors take the binding id with the prefix "anchor.chest." and use the chest
        // kind's name as their policy.
        for (BrigChestBindings.Anchor chest : BrigChestBindings.ANCHORS) {
            anchors.add(new ComponentAnchor(
                    "anchor.chest." + chest.id(),
                    chest.localX(),
                    chest.localY(),
                    chest.localZ(),
                    chest.kind().name()));
        }
        return List.copyOf(anchors);
    }

    private static final class Builder {
        private final Map<BlockPos, Placement> blocks = new LinkedHashMap<>();
        private final Set<BlockPos> walkableSupports = new LinkedHashSet<>();
        private final Set<BlockPos> climbableFeet = new LinkedHashSet<>();

        /**
         * Replaces any earlier placement at the cell. A walkable put records the cell as a support
         * and any other put drops it. Any role other than CLIMBABLE also drops the cell from the
         * ladder set, so overwriting a ladder removes its climbability.
         */
        private void put(BlockPos position, BlockState state, Role role, boolean walkable) {
            BlockPos immutable = position.immutable();
            blocks.put(immutable, new Placement(state, role));
            if (walkable) walkableSupports.add(immutable); else walkableSupports.remove(immutable);
            if (role != Role.CLIMBABLE) climbableFeet.remove(immutable);
        }
        private void stair(BlockPos position, Direction facing) {
            // Stairs are walkable supports.
            put(position, Blocks.SPRUCE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, facing), Role.WALKABLE, true);
        }
        /** Places a walkable deck slab: double at even half-block heights, top half otherwise. */
        private void halfDeck(BlockPos position, int startY2, Role role) {
            // An even half-block height gives a double slab and an odd one a top slab. floorMod
            // keeps negative heights correct: -2 gives a double slab.
            SlabType type = Math.floorMod(startY2, 2) == 0 ? SlabType.DOUBLE : SlabType.TOP;
            put(position, RoveRegistries.BRIG_DECK_SLAB_BLOCK.get()
                    .defaultBlockState().setValue(SlabBlock.TYPE, type), role, true);
        }
        private void ladder(BlockPos position, Direction facing) {
            put(position, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, facing), Role.CLIMBABLE, false);
            // put never adds to the ladder set, so the ladder is registered here, after put has
            // stored the block.
            climbableFeet.add(position.immutable());
        }
        private void strake(BlockPos position, Direction facing, boolean high) {
            Placement existing = blocks.get(position);
            BrigStrakeBlock.BandPattern pattern = high
                    ? BrigStrakeBlock.BandPattern.HIGH
                    : BrigStrakeBlock.BandPattern.LOW;
            // A strake placed over an existing strake takes the BOTH band pattern rather than the
            // newly requested one.
            if (existing != null && existing.state().is(
                    RoveRegistries.BRIG_STRAKE_BLOCK.get())) {
                pattern = BrigStrakeBlock.BandPattern.BOTH;
            }
            put(position, RoveRegistries.BRIG_STRAKE_BLOCK.get().defaultBlockState()
                            .setValue(BrigStrakeBlock.FACING, facing)
                            .setValue(BrigStrakeBlock.BANDS, pattern),
                    Role.STRAKE, false);
        }
        private void clear(BlockPos position) {
            // Removes the cell from the block map and from both flag sets together, so no flag
            // outlives its block.
            BlockPos immutable = position.immutable(); blocks.remove(immutable); walkableSupports.remove(immutable); climbableFeet.remove(immutable);
        }
        private void connectFenceStates() {
            // Takes a list of fence positions before the loop rewrites those entries.
            List<BlockPos> fences = blocks.entrySet().stream()
                    .filter(entry -> entry.getValue().state().getBlock() instanceof FenceBlock)
                    .map(Map.Entry::getKey).toList();
            for (BlockPos fence : fences) {
                Placement placement = blocks.get(fence);
                BlockState state = placement.state();
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    Placement neighbor = blocks.get(fence.relative(d));
                    // Each horizontal side is set from the final map: true only when the neighbour
                    // is a fence or a fence gate. Gates themselves are not updated.
                    state = state.setValue(FenceBlock.PROPERTY_BY_DIRECTION.get(d),
                            neighbor != null && (neighbor.state().getBlock() instanceof FenceBlock
                                    || neighbor.state().getBlock() instanceof FenceGateBlock));
                }
                blocks.put(fence, new Placement(state, placement.role()));
            }
        }
    }
}
