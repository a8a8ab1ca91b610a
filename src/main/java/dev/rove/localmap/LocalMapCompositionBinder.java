/*
 * Binds the map display block entities of a placed composition to a ship, driven by a JSON layout
 * resource. bind loads and validates the declarations through load, then for each one maps its
 * local cell and tile centre into world space with toWorld. It then finds the endpoint block
 * entity at that cell and hands it the ship id, display id, world centre, scale and revision.
 * Failures are counted per declaration and returned in a BindingReport instead of being thrown.
 */
package dev.rove.localmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.rove.platform.lmf.Int3;
import dev.rove.platform.lmf.LocalMapDisplayDeclaration;
import dev.rove.platform.lmf.LocalMapGeometry;
import dev.rove.platform.lmf.LocalMapLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

public final class LocalMapCompositionBinder {
    private LocalMapCompositionBinder() {}

    public static BindingReport bind(
            ServerLevel level,
            UUID shipId,
            BlockPos compositionOrigin,
            int quarterTurns,
            long anchorRevision,
            String layoutResource
    ) {
        List<LocalMapDisplayDeclaration> declarations;
        try {
            declarations = load(layoutResource);
        } catch (RuntimeException failure) {
            // A layout that cannot be read or fails validation counts as one failure with nothing
            // attempted, and highestRevision falls back to the caller's anchorRevision.
            return new BindingReport(0, 0, 1, anchorRevision);
        }
        int bound = 0;
        int failed = 0;
        long highestRevision = anchorRevision;
        for (LocalMapDisplayDeclaration declaration : declarations) {
            try {
                BlockPos localCell = new BlockPos(
                    declaration.localCell().x(),
                    declaration.localCell().y(),
                    declaration.localCell().z()
                );
                BlockPos endpointPosition = toWorld(localCell, compositionOrigin, quarterTurns);
                // A missing or different block entity at the rotated cell counts as failed and is
                // skipped, so the remaining declarations still bind.
                if (!(level.getBlockEntity(endpointPosition) instanceof LocalMapBlockEntity endpoint)) {
                    failed++;
                    continue;
                }
                BlockPos localCenter = new BlockPos(
                    LocalMapGeometry.tileCenterDeltaX(declaration),
                    0,
                    LocalMapGeometry.tileCenterDeltaZ(declaration)
                );
                // Only TABLE mounts rotate the centre offset with the composition; other mounts
                // apply the tile-centre deltas unrotated.
                BlockPos worldCenter = toWorld(
                    localCenter,
                    compositionOrigin,
                    declaration.mount() == LocalMapDisplayDeclaration.Mount.TABLE ? quarterTurns : 0
                );
                // The revision never drops below the caller's anchor: with anchor 5 and an
                // endpoint offering 7, the endpoint binds at 7 and highestRevision becomes 7.
                long revision = Math.max(anchorRevision, endpoint.nextAnchorRevision());
                highestRevision = Math.max(highestRevision, revision);
                endpoint.bindAuthoritative(
                    shipId,
                    Identifier.parse(declaration.displayId()),
                    worldCenter,
                    (byte) LocalMapGeometry.effectiveDisplayScale(declaration.scale()),
                    revision
                );
                bound++;
            } catch (RuntimeException failure) {
                failed++;
            }
        }
        // Every declaration ends in exactly one of bound++ or failed++, so here bound plus failed
        // equals attempted.
        return new BindingReport(declarations.size(), bound, failed, highestRevision);
    }

    /**
     * Reads a resource relative to this class, requires the exact schema string and maps each
     * displays entry field by field; an absent or mistyped field surfaces as a RuntimeException.
     */
    static List<LocalMapDisplayDeclaration> load(String resource) {
        try (InputStream input = LocalMapCompositionBinder.class.getResourceAsStream(resource)) {
            if (input == null) {
                throw new IllegalStateException("missing local-map layout " + resource);
            }
            JsonObject root = JsonParser.parseReader(
                new InputStreamReader(input, StandardCharsets.UTF_8)
            ).getAsJsonObject();
            if (!"rove-local-map-layout/1".equals(root.get("schema").getAsString())) {
                throw new IllegalStateException("unsupported local-map layout schema");
            }
            List<LocalMapDisplayDeclaration> declarations = new ArrayList<>();
            for (JsonElement value : root.getAsJsonArray("displays")) {
                JsonObject object = value.getAsJsonObject();
                JsonArray cell = object.getAsJsonArray("local_cell");
                JsonObject mosaic = object.getAsJsonObject("mosaic");
                declarations.add(new LocalMapDisplayDeclaration(
                    object.get("display_id").getAsString(),
                    new Int3(
                        cell.get(0).getAsInt(),
                        cell.get(1).getAsInt(),
                        cell.get(2).getAsInt()
                    ),
                    LocalMapDisplayDeclaration.Mount.valueOf(
                        object.get("mount").getAsString().toUpperCase(Locale.ROOT)
                    ),
                    LocalMapDisplayDeclaration.Facing.valueOf(
                        object.get("facing").getAsString().toUpperCase(Locale.ROOT)
                    ),
                    object.get("rotation").getAsInt(),
                    object.get("scale").getAsInt(),
                    new LocalMapDisplayDeclaration.Mosaic(
                        mosaic.get("columns").getAsInt(),
                        mosaic.get("rows").getAsInt(),
                        mosaic.get("column").getAsInt(),
                        mosaic.get("row").getAsInt()
                    )
                ));
            }
            // The whole list is validated before anything is returned, and callers get an
            // unmodifiable copy.
            LocalMapLayout.requireValid(declarations);
            return List.copyOf(declarations);
        } catch (IOException exception) {
            // Wrapping the IOException in an unchecked exception lets bind handle read failures
            // through its RuntimeException catch.
            throw new IllegalStateException("cannot read local-map layout " + resource, exception);
        }
    }

    /**
     * Rotates the local offset about the vertical axis in quarter turns and adds the origin,
     * leaving Y unchanged; floorMod maps -1 to 3, and with 1 turn local (2, 0, 3) becomes offset
     * (-3, 0, 2).
     */
    private static BlockPos toWorld(BlockPos local, BlockPos origin, int proposedTurns) {
        int turns = Math.floorMod(proposedTurns, 4);
        int rotatedX = switch (turns) {
            case 1 -> -local.getZ();
            case 2 -> -local.getX();
            case 3 -> local.getZ();
            default -> local.getX();
        };
        int rotatedZ = switch (turns) {
            case 1 -> local.getX();
            case 2 -> -local.getZ();
            case 3 -> -local.getX();
            default -> local.getZ();
        };
        return origin.offset(rotatedX, local.getY(), rotatedZ);
    }

    public record BindingReport(int attempted, int bound, int failed, long highestRevision) {}
}
