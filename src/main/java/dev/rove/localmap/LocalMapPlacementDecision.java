package dev.rove.localmap;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.AttachFace;

import org.jspecify.annotations.Nullable;

/** Maps the clicked face and the player's horizontal facing to a display placement. */
public final class LocalMapPlacementDecision {
    private LocalMapPlacementDecision() {
    }

    public record Placement(AttachFace face, Direction facing, int artRotation) {
    }

    /** Returns null for bottom faces and for non-horizontal facings. */
    public static @Nullable Placement resolve(Direction clickedFace, Direction horizontalFacing) {
        if (clickedFace == Direction.DOWN || !horizontalFacing.getAxis().isHorizontal()) {
            return null;
        }
        if (clickedFace == Direction.UP) {
            // Floor displays face back toward the player.
            return new Placement(AttachFace.FLOOR, horizontalFacing.getOpposite(), 0);
        }
        if (!clickedFace.getAxis().isHorizontal()) {
            return null;
        }
        // Wall displays store the clicked face.
        return new Placement(AttachFace.WALL, clickedFace, 0);
    }
}
