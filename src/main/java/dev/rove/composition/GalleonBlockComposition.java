/*
 * Loads the galleon's block placements from a bundled JSON ledger when the class initialises,
 * rejecting a ledger whose layout id or recipe hash differ, then rewrites each fence's four
 * horizontal connection flags from its neighbours in the loaded map. The resulting unmodifiable
 * position-to-placement map, together with the walkable-support and climbable position sets,
 * drives the passability queries: walkable feet, traversable feet, and a breadth-first reach from
 * the main deck entry. The audit methods compare fixed counts, the primary ladder route and a
 * waterline flood against expected values and return failure messages rather than throwing. Any
 * ledger read or decode problem throws IllegalStateException during class initialisation.
 */
package dev.rove.composition;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.rove.registry.RoveRegistries;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Galleon block composition decoded from the bundled ledger resource at class initialisation, with fence
 * connections resolved from neighbouring placements.
 */
public final class GalleonBlockComposition {
    public static final String LAYOUT_ID = "galleon-axiom-m8r2-a2800e2e";
    public static final String FROZEN_VISUAL_RECIPE_SHA256 =
            "A2800E2E8C343AC8B1CF77CA62A60312B4C136FC92235F6CF32338143029FDC3";
    /**
     * The leading slash makes Class.getResourceAsStream resolve this path from the classpath root
     * rather than relative to this class's package.
     */
    public static final String LEDGER_RESOURCE = "/data/rove/composition/galleon_axiom_r1_primary_ladder.json";
    public static final int STATIC_WATERLINE_SURFACE_Y = 0;
    public static final int VERTICAL_DATUM_SHIFT = 1;
    /**
     * Feet position that seeds reachableFromMainDeck; it is the cell above a y=3 main-deck
     * support, and if it is not traversable the reach set is empty.
     */
    public static final BlockPos MAIN_DECK_ENTRY = new BlockPos(0, 4, -5);
    public static final BlockPos BOARDING_WATER_FEET = new BlockPos(-9, 0, -3);
    /**
     * The ladder cells sit at x=-8 with their support blocks one step east at x=-7, which is the
     * backing the ladder audit checks.
     */
    public static final BlockPos BOARDING_LOWER_LADDER = new BlockPos(-8, 1, -3);
    public static final BlockPos BOARDING_MIDDLE_LADDER = new BlockPos(-8, 2, -3);
    public static final BlockPos BOARDING_UPPER_LADDER = new BlockPos(-8, 3, -3);
    public static final BlockPos BOARDING_LOWER_SUPPORT = new BlockPos(-7, 1, -3);
    public static final BlockPos BOARDING_MIDDLE_SUPPORT = new BlockPos(-7, 2, -3);
    public static final BlockPos BOARDING_UPPER_SUPPORT = new BlockPos(-7, 3, -3);
    public static final BlockPos BOARDING_GATE = new BlockPos(-7, 4, -3);
    public static final BlockPos BOARDING_INBOARD_FEET = new BlockPos(-6, 4, -3);
    /**
     * Each step pairs a feet cell with the block that carries the body there; for the water entry,
     * gate top-out and deck arrival that block is simply the one directly below the feet.
     */
    public static final List<BoardingStep> PRIMARY_LADDER_BOARDING_ROUTE = List.of(
            new BoardingStep("water_entry", BOARDING_WATER_FEET, BOARDING_WATER_FEET.below()),
            new BoardingStep("lower_ladder", BOARDING_LOWER_LADDER, BOARDING_LOWER_SUPPORT),
            new BoardingStep("middle_ladder", BOARDING_MIDDLE_LADDER, BOARDING_MIDDLE_SUPPORT),
            new BoardingStep("upper_ladder", BOARDING_UPPER_LADDER, BOARDING_UPPER_SUPPORT),
            new BoardingStep("protected_gate_top_out", BOARDING_GATE, BOARDING_GATE.below()),
            new BoardingStep("main_deck_arrival", BOARDING_INBOARD_FEET, BOARDING_INBOARD_FEET.below()));

    /**
     * Keeps the ledger's insertion order, with every fence state replaced by its
     * neighbour-connected form during static initialisation.
     */
    private static final Map<BlockPos, Placement> BLOCKS;
    /**
     * Positions whose ledger role is WALKABLE; these are the blocks stood on, so the matching feet
     * cells are one block higher.
     */
    private static final Set<BlockPos> WALKABLE_SUPPORTS;
    /**
     * Positions whose role is CLIMBABLE; unlike walkable supports these are the feet cells
     * themselves.
     */
    private static final Set<BlockPos> CLIMBABLE_FEET;

    static {
        Loaded loaded = loadLedger();
        // Fences are connected on a mutable copy before anything is wrapped unmodifiable, because
        // connectFenceStates replaces map values in place.
        LinkedHashMap<BlockPos, Placement> blocks = new LinkedHashMap<>(loaded.blocks());
        connectFenceStates(blocks);
        BLOCKS = Collections.unmodifiableMap(blocks);
        WALKABLE_SUPPORTS = Collections.unmodifiableSet(loaded.walkableSupports());
        CLIMBABLE_FEET = Collections.unmodifiableSet(loaded.climbableFeet());
    }

    private GalleonBlockComposition() {
    }

    public static Map<BlockPos, Placement> blocks() {
        return BLOCKS;
    }

    public static Set<BlockPos> climbableFeet() {
        return CLIMBABLE_FEET;
    }

    /**
     * Rebuilt on every call. A support yields feet only when both the feet cell and the head cell
     * above it are empty or climbable; for example the support at (0,3,-5) yields the feet
     * (0,4,-5), which is MAIN_DECK_ENTRY, only if (0,4,-5) and (0,5,-5) are clear.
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
     * A ladder cell is already body-passable through its CLIMBABLE role, so only the head cell
     * above it still needs checking before the ladder is added.
     */
    public static Set<BlockPos> traversableFeet() {
        Set<BlockPos> result = new LinkedHashSet<>(walkableFeet());
        for (BlockPos ladder : CLIMBABLE_FEET) {
            if (bodyPassable(ladder.above())) result.add(ladder);
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Breadth-first search over traversable feet cells. Any cell may step to one of its four
     * horizontal neighbours at the same level, one up or one down; straight vertical moves are
     * allowed only from climbable cells. For example, from the gate feet (-7,4,-3) a west step
     * with rise -1 reaches the upper ladder at (-8,3,-3), and the ladder then climbs down through
     * (-8,2,-3) and (-8,1,-3).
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
                    if (traversable.contains(next) && reached.add(next)) queue.addLast(next);
                }
            }
            if (CLIMBABLE_FEET.contains(current)) {
                for (int rise : new int[] {-1, 1}) {
                    BlockPos next = current.offset(0, rise, 0);
                    if (traversable.contains(next) && reached.add(next)) queue.addLast(next);
                }
            }
        }
        return Collections.unmodifiableSet(reached);
    }

    public static List<String> auditFailures() {
        List<String> failures = new ArrayList<>();
        if (!LAYOUT_ID.equals("galleon-axiom-m8r2-a2800e2e")) failures.add("Galleon layout identity drift");
        if (!FROZEN_VISUAL_RECIPE_SHA256.equals("A2800E2E8C343AC8B1CF77CA62A60312B4C136FC92235F6CF32338143029FDC3")) failures.add("Galleon corrected canonical recipe identity drift");
        // The expected totals are fixed for this layout, so any change to the ledger content must
        // be matched here.
        if (BLOCKS.size() != 2893) failures.add("Galleon runtime placement count drift: " + BLOCKS.size());
        long chests = BLOCKS.values().stream().filter(value -> value.role() == Role.CHEST).count();
        long cannons = BLOCKS.values().stream().filter(value -> value.role() == Role.WEAPON).count();
        long stairs = BLOCKS.values().stream().filter(value -> value.state().getBlock() instanceof StairBlock).count();
        if (chests != 24 || cannons != 6 || stairs != 508) failures.add("Galleon corrected fixtures drift: chests=" + chests + " cannons=" + cannons + " stairs=" + stairs);
        // Deck bands are counted by support height: y=-3, y=0 and y=3, so main-deck feet stand at
        // y=4.
        long lowerDeck = WALKABLE_SUPPORTS.stream().filter(pos -> pos.getY() == -3).count();
        long upperDeck = WALKABLE_SUPPORTS.stream().filter(pos -> pos.getY() == 0).count();
        long mainDeck = WALKABLE_SUPPORTS.stream().filter(pos -> pos.getY() == 3).count();
        if (lowerDeck != 295 || upperDeck != 355 || mainDeck != 403) {
            failures.add("Galleon accepted usable deck bands drifted: lower=" + lowerDeck + " upper=" + upperDeck + " main=" + mainDeck);
        }
        // Connects the deck search to the boarding route: the inboard arrival cell must be
        // reachable from MAIN_DECK_ENTRY.
        if (!reachableFromMainDeck().contains(BOARDING_INBOARD_FEET)) failures.add("Galleon main deck does not reach primary ladder arrival");
        failures.addAll(primaryLadderBoardingFailures());
        failures.addAll(closedHullFailures());
        return List.copyOf(failures);
    }

    /**
     * Checks every ladder cell for a west-facing LadderBlock with CLIMBABLE role and dark oak
     * planks in the block to its east, a vertically continuous run starting at y=1, and a closed
     * west-facing fence gate at the top with clear head room.
     */
    public static List<String> primaryLadderBoardingFailures() {
        List<String> failures = new ArrayList<>();
        List<BlockPos> ladderRun = List.of(BOARDING_LOWER_LADDER, BOARDING_MIDDLE_LADDER, BOARDING_UPPER_LADDER);
        for (BlockPos ladder : ladderRun) {
            Placement placement = BLOCKS.get(ladder);
            Placement backing = BLOCKS.get(ladder.relative(Direction.EAST));
            if (placement == null || placement.role() != Role.CLIMBABLE || !(placement.state().getBlock() instanceof LadderBlock)
                    || placement.state().getValue(BlockStateProperties.HORIZONTAL_FACING) != Direction.WEST || !CLIMBABLE_FEET.contains(ladder)) {
                failures.add("Galleon primary ladder state invalid at " + ladder);
            }
            if (backing == null || !backing.state().is(Blocks.DARK_OAK_PLANKS)) {
                failures.add("Galleon primary ladder lacks full dark-oak backing at " + ladder.relative(Direction.EAST));
            }
        }
        if (BOARDING_LOWER_LADDER.getY() != 1 || !BOARDING_MIDDLE_LADDER.equals(BOARDING_LOWER_LADDER.above())
                || !BOARDING_UPPER_LADDER.equals(BOARDING_MIDDLE_LADDER.above())) {
            failures.add("Galleon primary ladder is not one continuous waterline run");
        }
        Placement gate = BLOCKS.get(BOARDING_GATE);
        if (gate == null || gate.role() != Role.RAIL_GATE || !(gate.state().getBlock() instanceof FenceGateBlock)
                || gate.state().getValue(BlockStateProperties.OPEN) || gate.state().getValue(BlockStateProperties.HORIZONTAL_FACING) != Direction.WEST) {
            failures.add("Galleon primary ladder lacks its protected closed gate");
        }
        if (!bodyPassable(BOARDING_GATE.above())) failures.add("Galleon primary ladder top-out head clearance blocked");
        // The gate's z must lie at least 2 away from each of z=-7, 0 and 7; with the gate at z=-3
        // the distances are 4, 3 and 10, so the check passes.
        if (Math.abs(BOARDING_GATE.getZ() + 7) < 2 || Math.abs(BOARDING_GATE.getZ()) < 2 || Math.abs(BOARDING_GATE.getZ() - 7) < 2) {
            failures.add("Galleon primary ladder intrudes on a cannon station");
        }
        return List.copyOf(failures);
    }

    /**
     * For every row with y from -3 to -1 and z from -14 to 14 that has at least two HULL blocks,
     * the cells strictly between the westmost and eastmost hull x are treated as interior; an
     * empty interior cell that the exterior flood reached means water can get in.
     */
    public static List<String> closedHullFailures() {
        List<String> failures = new ArrayList<>();
        Set<BlockPos> exterior = waterlineExteriorFlood();
        List<BlockPos> reachedInterior = new ArrayList<>();
        for (int z = -14; z <= 14; z++) {
            for (int y = -3; y <= -1; y++) {
                int rowY = y;
                int rowZ = z;
                List<Integer> hullXs = BLOCKS.entrySet().stream()
                        .filter(entry -> entry.getKey().getY() == rowY && entry.getKey().getZ() == rowZ && entry.getValue().role() == Role.HULL)
                        .map(entry -> entry.getKey().getX()).sorted().toList();
                if (hullXs.size() < 2) continue;
                int firstHull = hullXs.getFirst();
                int lastHull = hullXs.getLast();
                for (int x = firstHull + 1; x < lastHull; x++) {
                    BlockPos probe = new BlockPos(x, y, z);
                    // Occupied cells are skipped because the flood only ever enters empty
                    // positions.
                    if (!BLOCKS.containsKey(probe) && exterior.contains(probe)) reachedInterior.add(probe);
                }
            }
        }
        if (!reachedInterior.isEmpty()) {
            failures.add("Galleon exterior flood reached protected interior: count=" + reachedInterior.size() + " first=" + reachedInterior.getFirst());
        }
        // End caps are counted at fixed planes, z=-16 for HULL blocks only and z=14 for HULL or
        // COMPARTMENT blocks.
        long frontCap = BLOCKS.entrySet().stream().filter(entry -> entry.getKey().getZ() == -16 && entry.getValue().role() == Role.HULL).count();
        long backCap = BLOCKS.entrySet().stream().filter(entry -> entry.getKey().getZ() == 14 && (entry.getValue().role() == Role.HULL || entry.getValue().role() == Role.COMPARTMENT)).count();
        if (frontCap != 10 || backCap != 24) failures.add("Galleon accepted end-cap coverage drifted: front=" + frontCap + " back=" + backCap);
        return List.copyOf(failures);
    }

    /**
     * Flood-fills empty cells inside the box x -9..9, y -7..1, z -17..16. Seeds are the empty
     * cells on the four side faces and the bottom face; the top face is not seeded directly but
     * its cells can still be reached through the six-direction spread, which never leaves the box
     * or enters an occupied cell.
     */
    private static Set<BlockPos> waterlineExteriorFlood() {
        int minX = -9;
        int maxX = 9;
        int minY = -7;
        int maxY = 1;
        int minZ = -17;
        int maxZ = 16;
        Set<BlockPos> reached = new LinkedHashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                seedFlood(new BlockPos(x, y, minZ), reached, queue);
                seedFlood(new BlockPos(x, y, maxZ), reached, queue);
            }
        }
        for (int z = minZ; z <= maxZ; z++) {
            for (int y = minY; y <= maxY; y++) {
                seedFlood(new BlockPos(minX, y, z), reached, queue);
                seedFlood(new BlockPos(maxX, y, z), reached, queue);
            }
            for (int x = minX; x <= maxX; x++) seedFlood(new BlockPos(x, minY, z), reached, queue);
        }
        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                if (next.getX() < minX || next.getX() > maxX || next.getY() < minY || next.getY() > maxY || next.getZ() < minZ || next.getZ() > maxZ) continue;
                if (!BLOCKS.containsKey(next) && reached.add(next)) queue.addLast(next);
            }
        }
        return reached;
    }

    /**
     * Only empty cells are seeded, and the set add keeps cells shared by two faces from being
     * queued twice.
     */
    private static void seedFlood(BlockPos position, Set<BlockPos> reached, Deque<BlockPos> queue) {
        if (!BLOCKS.containsKey(position) && reached.add(position)) queue.addLast(position);
    }

    /**
     * A cell is passable when nothing is placed there or when it holds a climbable placement;
     * every other role blocks the body.
     */
    private static boolean bodyPassable(BlockPos position) {
        Placement placement = BLOCKS.get(position);
        return placement == null || placement.role() == Role.CLIMBABLE;
    }

    private static Loaded loadLedger() {
        try (InputStream input = GalleonBlockComposition.class.getResourceAsStream(LEDGER_RESOURCE)) {
            if (input == null) throw new IllegalStateException("missing Galleon composition ledger " + LEDGER_RESOURCE);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            // Both identity fields must match the class constants before any placement is decoded,
            // so a ledger from a different layout fails the whole class initialisation.
            if (!LAYOUT_ID.equals(root.get("layout_id").getAsString()) || !FROZEN_VISUAL_RECIPE_SHA256.equals(root.get("source_recipe_sha256").getAsString())) {
                throw new IllegalStateException("Galleon composition ledger identity drift");
            }
            LinkedHashMap<BlockPos, Placement> blocks = new LinkedHashMap<>();
            LinkedHashSet<BlockPos> walkable = new LinkedHashSet<>();
            LinkedHashSet<BlockPos> climbable = new LinkedHashSet<>();
            JsonArray entries = root.getAsJsonArray("placements");
            for (JsonElement element : entries) {
                JsonObject entry = element.getAsJsonObject();
                BlockPos position = new BlockPos(
                        entry.get("x").getAsInt(),
                        entry.get("y").getAsInt(),
                        entry.get("z").getAsInt());
                Role role = Role.valueOf(entry.get("role").getAsString());
                BlockState blockState = decodeState(entry.getAsJsonObject("state"));
                // A repeated position overwrites the earlier placement, which is why the size
                // check below compares the map size against the declared count.
                blocks.put(position, new Placement(blockState, role, entry.get("source").getAsString()));
                // Only WALKABLE and CLIMBABLE roles feed the movement sets; every other role is
                // stored in the block map alone.
                if (role == Role.WALKABLE) walkable.add(position);
                else if (role == Role.CLIMBABLE) climbable.add(position);
            }
            // The same error is raised whenever the map size and the declared count disagree,
            // including when the declared count itself is wrong.
            if (blocks.size() != root.get("placement_count").getAsInt()) {
                throw new IllegalStateException("Galleon ledger contains duplicate placement positions");
            }
            return new Loaded(blocks, walkable, climbable);
        } catch (IOException exception) {
            throw new IllegalStateException("cannot read Galleon composition ledger", exception);
        }
    }

    /**
     * The block registry lookup yields air for an id it does not know, so air is accepted only
     * when the ledger names it explicitly. Without a properties object the block's default state
     * is returned, and each named property must exist on the block.
     */
    private static BlockState decodeState(JsonObject object) {
        String blockId = object.get("block").getAsString();
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(blockId));
        if (block == Blocks.AIR && !blockId.equals("minecraft:air")) throw new IllegalStateException("unknown Galleon ledger block " + blockId);
        BlockState state = block.defaultBlockState();
        JsonObject properties = object.has("properties") ? object.getAsJsonObject("properties") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : properties.entrySet()) {
            Property<?> property = block.getStateDefinition().getProperty(entry.getKey());
            if (property == null) throw new IllegalStateException("unknown Galleon property " + blockId + "." + entry.getKey());
            state = setProperty(state, property, entry.getValue().getAsString(), blockId);
        }
        return state;
    }

    /**
     * The type parameter ties the parsed value to the property's own value type so setValue
     * compiles; a string the property cannot parse raises an error naming the block, property and
     * value.
     */
    private static <T extends Comparable<T>> BlockState setProperty(BlockState state, Property<T> property, String value, String blockId) {
        Optional<T> parsed = property.getValue(value);
        if (parsed.isEmpty()) throw new IllegalStateException("illegal Galleon property " + blockId + "." + property.getName() + "=" + value);
        return state.setValue(property, parsed.get());
    }

    /**
     * Iterates over a snapshot of the entries while replacing values in the map. Because only
     * connection flags change and block types stay the same, the result does not depend on whether
     * a neighbouring fence was already rewritten. All four horizontal flags are set explicitly,
     * overriding any connection values in the ledger.
     */
    private static void connectFenceStates(Map<BlockPos, Placement> blocks) {
        for (Map.Entry<BlockPos, Placement> entry : List.copyOf(blocks.entrySet())) {
            BlockPos position = entry.getKey();
            Placement placement = entry.getValue();
            if (!(placement.state().getBlock() instanceof FenceBlock)) continue;
            BlockState connected = placement.state();
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                Placement neighbor = blocks.get(position.relative(direction));
                boolean joins = fenceConnectsTo(neighbor);
                connected = connected.setValue(FenceBlock.PROPERTY_BY_DIRECTION.get(direction), joins);
            }
            blocks.put(position, new Placement(connected, placement.role(), placement.source()));
        }
    }

    /**
     * An empty neighbour never connects; otherwise fences, fence gates, planks, logs, the brig
     * timber block, and any HULL, COMPARTMENT or COMPONENT placement do.
     */
    private static boolean fenceConnectsTo(Placement neighbor) {
        return neighbor != null
                && (neighbor.state().getBlock() instanceof FenceBlock
                || neighbor.state().getBlock() instanceof FenceGateBlock
                || neighbor.state().is(BlockTags.PLANKS)
                || neighbor.state().is(BlockTags.LOGS)
                || neighbor.state().is(RoveRegistries.BRIG_TIMBER_BLOCK.get())
                || neighbor.role() == Role.HULL
                || neighbor.role() == Role.COMPARTMENT
                || neighbor.role() == Role.COMPONENT);
    }

    /**
     * The ledger's role strings must match these constant names exactly, since loading uses
     * Role.valueOf.
     */
    public enum Role {
        HULL,
        WALKABLE,
        RAIL,
        RAIL_GATE,
        CLIMBABLE,
        CHEST,
        COMPARTMENT,
        COMPONENT,
        WEAPON,
        STRAKE,
        RIG,
        STATION,
        LIGHTING,
        FURNISHING_CREW_BERTHING,
        LOCAL_MAP_DISPLAY,
        HELM,
        FURNISHING
    }

    /**
     * The source string is copied from the ledger and carried unchanged, including when fence
     * states are rewritten.
     */
    public record Placement(BlockState state, Role role, String source) {
    }

    public record BoardingStep(String id, BlockPos feet, BlockPos support) {
    }

    /**
     * Intermediate result of loadLedger, holding mutable collections that the static initialiser
     * then wraps.
     */
    private record Loaded(
            LinkedHashMap<BlockPos, Placement> blocks,
            LinkedHashSet<BlockPos> walkableSupports,
            LinkedHashSet<BlockPos> climbableFeet) {
    }
}
