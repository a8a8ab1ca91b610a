/*
 * Loads the bundled overlay JSON resources for one ship and checks that every revision from 3 to
 * the current one shares revision 3's base hash, ship name and schema. It records an uppercase
 * SHA-256 digest of each revision's raw bytes. It then derives three cell sets by following parent
 * chains: cells removed by the current revision, cells removed by revision 3 but no longer
 * removed, and fitting sockets. readVersion and both save methods write and match an
 * OverlayId/OverlaySha256 pair against those digests. All work runs in the constructor, and later
 * calls only read the stored state.
 */
package dev.rove.composition;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Bundled overlay versions with their hashes and the map cells and fitting sockets they define. */
final class CompositionOverlayIdentity {
    private final String ship;
    private final String currentHash;
    private final String legacyHash;
    /**
     * Filled in ascending revision order from 3 to currentVersion, which is the order readVersion
     * walks it in.
     */
    private final java.util.Map<Integer, String> versionHashes = new java.util.LinkedHashMap<>();
    private final int currentVersion;
    private final java.util.Set<BlockPos> removedMapCells;
    private final java.util.Set<BlockPos> restoredMapCells;
    private final java.util.Set<BlockPos> fittingSockets;

    CompositionOverlayIdentity(final String ship) {
        this.ship = ship;
        final byte[] legacy = resource(ship, "m8r3");
        // The galleon checks and hashes revisions 3 through 9, seven entries, while other ships
        // stop at 7.
        currentVersion = ship.equals("galleon") ? 9 : 7;
        final byte[] current = resource(ship, "m8r" + currentVersion);
        // Each revision is compared with revision 3 rather than with its predecessor. Any mismatch
        // in base_sha256, case-insensitive ship name or schema aborts construction.
        for (int version = 3; version <= currentVersion; version++) {
            final byte[] overlay = resource(ship, "m8r" + version);
            final JsonObject identity = JsonParser.parseString(
                new String(overlay, StandardCharsets.UTF_8)).getAsJsonObject();
            final JsonObject baselineIdentity = JsonParser.parseString(
                new String(legacy, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!identity.get("base_sha256").getAsString()
                .equals(baselineIdentity.get("base_sha256").getAsString())
                || !identity.get("ship").getAsString().equalsIgnoreCase(ship)
                || !"rove-composition-overlay/1".equals(identity.get("schema").getAsString())) {
                throw new IllegalStateException("unsupported overlay lineage " + ship + " m8r" + version);
            }
            // The digest covers the exact resource bytes, so even a whitespace edit to a bundled
            // file changes it.
            versionHashes.put(version, hash(overlay));
        }
        legacyHash = hash(legacy);
        currentHash = hash(current);
        final JsonObject oldOverlay = JsonParser.parseString(new String(legacy, StandardCharsets.UTF_8)).getAsJsonObject();
        final JsonObject newOverlay = JsonParser.parseString(new String(current, StandardCharsets.UTF_8)).getAsJsonObject();
        // Same base check as in the loop, repeated for the two overlays whose removals are
        // compared below.
        if (!oldOverlay.get("base_sha256").getAsString().equals(newOverlay.get("base_sha256").getAsString())) {
            throw new IllegalStateException("unsupported map overlay migration " + ship);
        }
        final java.util.Set<BlockPos> restored = new java.util.LinkedHashSet<>();
        addEffectiveRemovals(restored, oldOverlay);
        final java.util.Set<BlockPos> removed = new java.util.LinkedHashSet<>();
        addEffectiveRemovals(removed, newOverlay);
        removedMapCells = java.util.Set.copyOf(removed);
        // Restored cells are those the revision 3 chain removes minus those the current chain
        // removes. For example, if m8r3 removes A and B and the current revision removes B and C,
        // restored is {A} and removed is {B, C}.
        restored.removeAll(removed);
        restoredMapCells = java.util.Set.copyOf(restored);
        final java.util.Set<BlockPos> sockets = new java.util.LinkedHashSet<>();
        addFittingSockets(sockets, newOverlay);
        fittingSockets = java.util.Set.copyOf(sockets);
    }

    java.util.Set<BlockPos> restoredMapCells() {
        return restoredMapCells;
    }

    java.util.Set<BlockPos> removedMapCells() {
        return removedMapCells;
    }

    int currentVersion() {
        return currentVersion;
    }

    java.util.Set<BlockPos> fittingSockets() {
        return fittingSockets;
    }

    int readVersion(final ValueInput input) {
        final String id = input.getStringOr("OverlayId", "");
        final String digest = input.getStringOr("OverlaySha256", "");
        // A record with neither key is treated as the legacy revision 3. If only one key is
        // present, it falls through to the loop.
        if (id.isEmpty() && digest.isEmpty()) {
            return 3;
        }
        // Both the id string and the digest must match the same revision, otherwise -1 signals an
        // unrecognised overlay.
        for (final var version : versionHashes.entrySet()) {
            if (id.equals("rove16:" + ship + "/m8r" + version.getKey())
                && digest.equals(version.getValue())) {
                return version.getKey();
            }
        }
        return -1;
    }

    /**
     * For true it writes the revision 3 pair, and for false the current one. The output matches
     * what save(output, version) writes for those two versions.
     */
    void save(final ValueOutput output, final boolean legacy) {
        output.putString("OverlayId", id(legacy));
        output.putString("OverlaySha256", legacy ? legacyHash : currentHash);
    }

    void save(final ValueOutput output, final int version) {
        // Only versions 3 through currentVersion have digests; any other number throws.
        final String digest = versionHashes.get(version);
        if (digest == null) {
            throw new IllegalArgumentException("unsupported overlay version " + version);
        }
        output.putString("OverlayId", "rove16:" + ship + "/m8r" + version);
        output.putString("OverlaySha256", digest);
    }

    private String id(final boolean legacy) {
        return "rove16:" + ship + "/m8r" + (legacy ? 3 : currentVersion);
    }

    private static byte[] resource(final String ship, final String revision) {
        // For example, ship galleon with revision m8r9 resolves to
        // /data/rove/composition/galleon_rove16_m8r9_overlay.json.
        final String path = "/data/rove/composition/" + ship + "_rove16_" + revision + "_overlay.json";
        try (final var input = CompositionOverlayIdentity.class.getResourceAsStream(path)) {
            if (input == null) {
                throw new IllegalStateException("missing overlay identity " + path);
            }
            return input.readAllBytes();
        } catch (final java.io.IOException exception) {
            throw new IllegalStateException("cannot read overlay identity " + path, exception);
        }
    }

    /**
     * Parent removals are added before the overlay's own, so the set collects the whole chain. The
     * remove array must be present at every level.
     */
    private void addEffectiveRemovals(final java.util.Set<BlockPos> target, final JsonObject overlay) {
        if (overlay.has("parent")) {
            final String parent = overlay.get("parent").getAsString();
            final String prefix = ship + "_rove16_";
            // The pattern admits only lowercase letters, digits and underscores before a single
            // .json suffix, so a parent name cannot leave the composition directory or name
            // another ship's file.
            if (!parent.matches("[a-z0-9_]+\\.json") || !parent.startsWith(prefix)) {
                throw new IllegalStateException("unsafe overlay parent " + parent);
            }
            final JsonObject inherited = JsonParser.parseString(
                new String(resourceFile(parent), StandardCharsets.UTF_8)).getAsJsonObject();
            addEffectiveRemovals(target, inherited);
        }
        for (final var element : overlay.getAsJsonArray("remove")) {
            final JsonArray position = element.getAsJsonArray();
            target.add(new BlockPos(
                position.get(0).getAsInt(), position.get(1).getAsInt(), position.get(2).getAsInt()));
        }
    }

    private void addFittingSockets(final java.util.Set<BlockPos> target, final JsonObject overlay) {
        if (overlay.has("parent")) {
            final String parent = overlay.get("parent").getAsString();
            final String prefix = ship + "_rove16_";
            if (!parent.matches("[a-z0-9_]+\\.json") || !parent.startsWith(prefix)) {
                throw new IllegalStateException("unsafe overlay parent " + parent);
            }
            final JsonObject inherited = JsonParser.parseString(
                new String(resourceFile(parent), StandardCharsets.UTF_8)).getAsJsonObject();
            addFittingSockets(target, inherited);
        }
        // Unlike remove, fitting_sockets is optional at each level, and a missing array
        // contributes nothing.
        if (!overlay.has("fitting_sockets")) {
            return;
        }
        for (final var element : overlay.getAsJsonArray("fitting_sockets")) {
            final JsonArray position = element.getAsJsonArray();
            target.add(new BlockPos(
                position.get(0).getAsInt(), position.get(1).getAsInt(), position.get(2).getAsInt()));
        }
    }

    /**
     * Takes a bare file name from a parent reference, where resource builds the name from ship and
     * revision.
     */
    private static byte[] resourceFile(final String fileName) {
        final String path = "/data/rove/composition/" + fileName;
        try (final var input = CompositionOverlayIdentity.class.getResourceAsStream(path)) {
            if (input == null) {
                throw new IllegalStateException("missing overlay identity " + path);
            }
            return input.readAllBytes();
        } catch (final java.io.IOException exception) {
            throw new IllegalStateException("cannot read overlay identity " + path, exception);
        }
    }

    private static String hash(final byte[] bytes) {
        try {
            // Gives 64 uppercase hex characters. Stored digests must use the same case because
            // readVersion compares them with equals.
            return java.util.HexFormat.of().withUpperCase().formatHex(
                java.security.MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (final java.security.NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
