package dev.rove.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;

/** Whether the chunk holding a position is loaded, without loading it. */
public final class RoveLoadedChunkAccess {
    private RoveLoadedChunkAccess() {
    }

    public static boolean contains(Level level, BlockPos position) {
        return level.hasChunk(
                SectionPos.blockToSectionCoord(position.getX()),
                SectionPos.blockToSectionCoord(position.getZ()));
    }
}
