/*
 * Loads ship block layouts bundled as JSON resources into fixed maps from position to block state,
 * role and source reference, and answers which role strings count as walkable, hull or climbable.
 * Base ledgers are read by load, which checks schema, ship name, target versions, duplicates and
 * cell count, then hashes the raw bytes. Overlays are built by loadOverlay on top of a base
 * ledger, optionally through a chain of parent overlays, by removing and then adding cells. Both
 * paths decode block states through decodeState and setProperty, and every check fails with
 * IllegalStateException while the class is being initialised.
 */
package dev.rove.composition;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class CanonicalCompositions {
    /**
     * Every base ledger must name exactly these versions in its target object, because the
     * three-argument load always passes them on.
     */
    public static final String TARGET_MINECRAFT = "26.1.2";
    public static final String TARGET_NEOFORGE = "26.1.2.94";
    public static final String CROSS_LINEAGE_TARGET_MINECRAFT = "cross-lineage 26.1.2 and 1.21.1";
    public static final String CROSS_LINEAGE_TARGET_NEOFORGE = "26.1.2.94 and 21.1.249";
    public static final String SLOOP_LAYOUT_ID = "sloop-axiom-m8r2-04afad64";
    public static final String BRIG_LAYOUT_ID = "brig-axiom-m8r2-b4549cd6";
    public static final String GALLEON_LAYOUT_ID = "galleon-axiom-m8r2-a2800e2e";
    public static final String SLOOP_SHA256 = "04AFAD644499E7DACAF64088CBDFF1700442F8BED88DF024F157FB05A03334AD";
    public static final String BRIG_SHA256 = "B4549CD63E8944281BA26CDCD871692D2819CF8B9F368168061599F6DE60717B";
    public static final String GALLEON_SHA256 = "A2800E2E8C343AC8B1CF77CA62A60312B4C136FC92235F6CF32338143029FDC3";
    public static final int SLOOP_CELL_COUNT = 409;
    public static final int BRIG_CELL_COUNT = 1172;
    public static final int GALLEON_CELL_COUNT = 2893;

    /**
     * Static fields initialise in the order written, so each base ledger must stay above the
     * overlays that take it as base; moved below them, the overlay would receive null and fail.
     * Any thrown exception here aborts class initialisation.
     */
    public static final Loaded SLOOP = load(
            "/data/rove/composition/sloop_axiom_r1_blockstate_ledger.json", "Sloop", SLOOP_CELL_COUNT);
    public static final Loaded BRIG = load(
            "/data/rove/composition/brig_axiom_r1_blockstate_ledger.json", "Brig", BRIG_CELL_COUNT);
    public static final Loaded GALLEON = load(
            "/data/rove/composition/galleon_axiom_r1_blockstate_ledger.json", "Galleon", GALLEON_CELL_COUNT);
    /**
     * The last argument is the cell count the finished overlay must have, for example a 409-cell
     * base with 20 removals and 18 additions gives 407.
     */
    public static final Loaded SLOOP_ROVE16_M8R3 = loadOverlay(
            SLOOP, "/data/rove/composition/sloop_rove16_m8r3_overlay.json", "Sloop", 407);
    public static final Loaded SLOOP_ROVE16_M8R4 = loadOverlay(
            SLOOP, "/data/rove/composition/sloop_rove16_m8r4_overlay.json", "Sloop", 410);
    public static final Loaded SLOOP_ROVE16_M8R5 = loadOverlay(
            SLOOP, "/data/rove/composition/sloop_rove16_m8r5_overlay.json", "Sloop", 432);
    public static final Loaded SLOOP_ROVE16 = loadOverlay(
            SLOOP, "/data/rove/composition/sloop_rove16_m8r7_overlay.json", "Sloop", 394);
    public static final Loaded BRIG_ROVE16_M8R3 = loadOverlay(
            BRIG, "/data/rove/composition/brig_rove16_m8r3_overlay.json", "Brig", 1167);
    public static final Loaded BRIG_ROVE16_M8R4 = loadOverlay(
            BRIG, "/data/rove/composition/brig_rove16_m8r4_overlay.json", "Brig", 1173);
    public static final Loaded BRIG_ROVE16 = loadOverlay(
            BRIG, "/data/rove/composition/brig_rove16_m8r7_overlay.json", "Brig", 824);
    public static final Loaded GALLEON_ROVE16_M8R3 = loadOverlay(
            GALLEON, "/data/rove/composition/galleon_rove16_m8r3_overlay.json", "Galleon", 2882);
    public static final Loaded GALLEON_ROVE16_M8R4 = loadOverlay(
            GALLEON, "/data/rove/composition/galleon_rove16_m8r4_overlay.json", "Galleon", 2894);
    public static final Loaded GALLEON_ROVE16_M8R5 = loadOverlay(
            GALLEON, "/data/rove/composition/galleon_rove16_m8r5_overlay.json", "Galleon", 2890);
    /**
     * Passing -1 turns off the final count check for this overlay only.
     */
    public static final Loaded GALLEON_ROVE16_M8R6 = loadOverlay(
            GALLEON, "/data/rove/composition/galleon_rove16_m8r6_overlay.json", "Galleon", -1);
    public static final Loaded GALLEON_ROVE16_M8R7 = loadOverlay(
            GALLEON, "/data/rove/composition/galleon_rove16_m8r7_overlay.json", "Galleon", 2185);
    public static final Loaded GALLEON_ROVE16_M8R8 = loadOverlay(
            GALLEON, "/data/rove/composition/galleon_rove16_m8r8_overlay.json", "Galleon", 2204);
    public static final Loaded GALLEON_ROVE16 = loadOverlay(
            GALLEON, "/data/rove/composition/galleon_rove16_m8r9_overlay.json", "Galleon", 2184);

    private static final Set<String> WALKABLE_ROLES = Set.of(
            "walkable_deck_or_stair", "WALKABLE", "LOOKOUT_PLATFORM"
    );
    private static final Set<String> HULL_ROLES = Set.of(
            "hull_shell", "hull_axial_seal", "primary_ladder_backing",
            "HULL", "HULL_SUPPORT", "HULL_REPAIR", "COMPARTMENT", "BOARDING_GATE_SUPPORT",
            "HATCH_LADDER_BACKING"
    );

    private CanonicalCompositions() {}

    /**
     * One cell of a layout: the decoded block state, the role string tested by the predicates
     * below, and the source_ref text copied unchanged from the JSON.
     */
    public record Placement(BlockState state, String role, String sourceRef) {}
    /**
     * The map is unmodifiable and keeps the JSON order; sourceSha256 is the hash of the ledger
     * file for base ledgers and null for overlays, so only a base ledger result can serve as an
     * overlay base.
     */
    public record Loaded(String ship, Map<BlockPos, Placement> placements, String sourceSha256) {}

    /**
     * Set.of sets throw NullPointerException on a null lookup, so callers must pass a non-null
     * role.
     */
    public static boolean isWalkableSupport(String role) {
        return WALKABLE_ROLES.contains(role);
    }

    /**
     * Walkable roles count as support too, so a role from either set returns true.
     */
    public static boolean isHullOrSupport(String role) {
        return HULL_ROLES.contains(role) || isWalkableSupport(role);
    }

    /**
     * Plain equals calls on the role mean a null role throws here as well.
     */
    public static boolean isClimbable(String role) {
        return role.equals("primary_boarding_ladder") || role.equals("CLIMBABLE")
                || role.equals("LOOKOUT_ACCESS");
    }

    private static Loaded load(String resource, String expectedShip, int expectedCount) {
        return load(resource, expectedShip, expectedCount, TARGET_MINECRAFT, TARGET_NEOFORGE);
    }

    private static Loaded load(String resource, String expectedShip, int expectedCount,
                               String expectedMinecraft, String expectedNeoForge) {
        // The resource path is absolute on the classpath, and a missing file yields null rather
        // than an exception, hence the explicit check.
        try (InputStream input = CanonicalCompositions.class.getResourceAsStream(resource)) {
            if (input == null) {
                throw new IllegalStateException("missing canonical ledger " + resource);
            }
            // The bytes are read once and reused, so the hash covers exactly the bytes that were
            // parsed.
            byte[] sourceBytes = input.readAllBytes();
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(new ByteArrayInputStream(sourceBytes),
                            StandardCharsets.UTF_8)).getAsJsonObject();
            // The ship name is compared without regard to case, so "sloop" in the file matches
            // "Sloop".
            if (!"rove-blockstate-ledger/1".equals(root.get("schema").getAsString())
                    || !expectedShip.equalsIgnoreCase(root.get("ship").getAsString())) {
                throw new IllegalStateException("canonical ledger identity drift " + resource);
            }
            JsonObject target = root.getAsJsonObject("target");
            if (!expectedMinecraft.equals(target.get("minecraft").getAsString())
                    || !expectedNeoForge.equals(target.get("neoforge").getAsString())) {
                throw new IllegalStateException("canonical ledger target drift " + resource);
            }

            // putIfAbsent returns the earlier value when a position repeats, so a second entry for
            // one cell is rejected rather than silently replacing the first.
            LinkedHashMap<BlockPos, Placement> placements = new LinkedHashMap<>();
            for (JsonElement element : root.getAsJsonArray("placements")) {
                JsonObject object = element.getAsJsonObject();
                BlockPos position = new BlockPos(
                        object.get("x").getAsInt(), object.get("y").getAsInt(), object.get("z").getAsInt());
                BlockState state = decodeState(object);
                String role = object.get("role").getAsString();
                String sourceRef = object.get("source_ref").getAsString();
                if (placements.putIfAbsent(position, new Placement(state, role, sourceRef)) != null) {
                    throw new IllegalStateException("duplicate canonical placement " + expectedShip + " " + position);
                }
            }
            // A ledger that parses but has gained or lost cells still fails here.
            if (placements.size() != expectedCount) {
                throw new IllegalStateException(expectedShip + " canonical placement count drift: "
                        + placements.size());
            }
            // The stored hash is uppercase hex from sha256; overlays compare against it without
            // regard to case.
            return new Loaded(expectedShip, Collections.unmodifiableMap(placements), sha256(sourceBytes));
        } catch (IOException exception) {
            throw new IllegalStateException("cannot read canonical ledger " + resource, exception);
        }
    }

    // Applies an overlay's removals and additions on top of its parent (or the base ledger).
    private static Loaded loadOverlay(final Loaded base, final String resource,
                                      final String expectedShip, final int expectedCount) {
        // The overlay must name the same ship and carry the base ledger's hash in base_sha256, so
        // an overlay built for a changed ledger file is refused.
        try (InputStream input = CanonicalCompositions.class.getResourceAsStream(resource)) {
            if (input == null) {
                throw new IllegalStateException("missing Rove16 overlay " + resource);
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!"rove-composition-overlay/1".equals(root.get("schema").getAsString())
                    || !expectedShip.equalsIgnoreCase(root.get("ship").getAsString())) {
                throw new IllegalStateException("Rove16 overlay identity drift " + resource);
            }
            if (!base.sourceSha256().equalsIgnoreCase(root.get("base_sha256").getAsString())) {
                throw new IllegalStateException("Rove16 overlay base hash drift " + resource);
            }
            Loaded parent = base;
            // A parent is itself an overlay resolved recursively against the same base with no
            // count check, and its finished cells become the starting map here instead of the base
            // ledger's.
            if (root.has("parent")) {
                String parentName = root.get("parent").getAsString();
                // The parent name must be lowercase letters, digits and underscores ending in
                // .json and start with the ship name plus _rove16_, for example
                // sloop_rove16_m8r5_overlay.json; this keeps the path inside the composition
                // folder.
                if (!parentName.matches("[a-z0-9_]+\\.json")
                        || !parentName.startsWith(expectedShip.toLowerCase(Locale.ROOT) + "_rove16_")) {
                    throw new IllegalStateException("unsafe Rove16 overlay parent " + resource);
                }
                parent = loadOverlay(base, "/data/rove/composition/" + parentName, expectedShip, -1);
            }
            // A copy is taken so the parent's unmodifiable map is never changed.
            LinkedHashMap<BlockPos, Placement> placements = new LinkedHashMap<>(parent.placements());
            // Each removal is a three-number array [x, y, z]; removing a cell that is not present
            // is an error, which catches overlays applied to the wrong parent.
            for (JsonElement element : root.getAsJsonArray("remove")) {
                JsonElement[] coordinates = {element.getAsJsonArray().get(0),
                        element.getAsJsonArray().get(1), element.getAsJsonArray().get(2)};
                BlockPos position = new BlockPos(coordinates[0].getAsInt(),
                        coordinates[1].getAsInt(), coordinates[2].getAsInt());
                if (placements.remove(position) == null) {
                    throw new IllegalStateException("missing Rove16 removal " + expectedShip + " " + position);
                }
            }
            // Additions run after removals, so replacing a cell needs both a removal and an
            // addition at that position; an addition on an occupied cell without a matching
            // removal throws.
            for (JsonElement element : root.getAsJsonArray("add")) {
                JsonObject object = element.getAsJsonObject();
                BlockPos position = new BlockPos(object.get("x").getAsInt(),
                        object.get("y").getAsInt(), object.get("z").getAsInt());
                if (placements.putIfAbsent(position, new Placement(decodeState(object),
                        object.get("role").getAsString(), object.get("source_ref").getAsString())) != null) {
                    throw new IllegalStateException("duplicate Rove16 placement " + expectedShip + " " + position);
                }
            }
            // A negative expected count, as used for parents, skips this check.
            if (expectedCount >= 0 && placements.size() != expectedCount) {
                throw new IllegalStateException(expectedShip + " Rove16 placement count drift: " + placements.size());
            }
            return new Loaded(expectedShip, Collections.unmodifiableMap(placements), null);
        } catch (IOException exception) {
            throw new IllegalStateException("cannot read Rove16 overlay " + resource, exception);
        }
    }

    /**
     * Starts from the block's default state and sets only the properties listed in the JSON, so
     * unlisted properties keep their defaults.
     */
    private static BlockState decodeState(JsonObject object) {
        String id = object.get("block").getAsString();
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
        // The lookup falls back to air for an id it does not know, so air is accepted only when
        // the id is literally minecraft:air, and any other id resolving to air is treated as
        // unknown.
        if (block == Blocks.AIR && !id.equals("minecraft:air")) {
            throw new IllegalStateException("unknown target-engine block " + id);
        }
        BlockState state = block.defaultBlockState();
        // The properties object is optional; a missing one means the default state is used as is.
        JsonObject properties = object.has("properties")
                ? object.getAsJsonObject("properties") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : properties.entrySet()) {
            // Property names are looked up on this block's own state definition, so a name valid
            // for another block still fails here.
            Property<?> property = block.getStateDefinition().getProperty(entry.getKey());
            if (property == null) {
                throw new IllegalStateException("unknown property " + id + "." + entry.getKey());
            }
            // Values are read as strings, so a JSON number such as 3 arrives as "3" and is parsed
            // by the property itself.
            state = setProperty(state, property, entry.getValue().getAsString(), id);
        }
        return state;
    }

    /**
     * The type parameter ties the parsed value to its property so setValue accepts it without a
     * cast.
     */
    private static <T extends Comparable<T>> BlockState setProperty(
            BlockState state, Property<T> property, String value, String blockId) {
        // The property parses its own text form, for example "north" for a direction; text it does
        // not recognise gives an empty Optional.
        Optional<T> parsed = property.getValue(value);
        if (parsed.isEmpty()) {
            throw new IllegalStateException("illegal value " + blockId + "." + property.getName() + "=" + value);
        }
        return state.setValue(property, parsed.get());
    }

    /**
     * Produces 64 uppercase hex characters, two per digest byte.
     */
    private static String sha256(byte[] sourceBytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(sourceBytes)) {
                // %02X formats a byte as its unsigned value, so a byte of -1 becomes "FF" and
                // small values keep a leading zero, as in "0A".
                hex.append(String.format("%02X", value));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }
}
