/*
 * Maps one world column to an unsigned map-color palette index. It reads the server chunk only
 * when the chunk source already holds it, then walks down from the world-surface height to the
 * first block whose map color is not NONE.
 */
package dev.rove.localmap;

import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/** Samples only authoritative server chunks already present in the chunk source; it never forces terrain. */
public final class LocalMapLoadedSampler {
    /**
     * Each thread reuses its own cursor, so sampling allocates no position per call.
     */
    private static final ThreadLocal<BlockPos.MutableBlockPos> SAMPLE_CURSOR =
            ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    private LocalMapLoadedSampler() {
    }

    public static OptionalInt paletteIndexIfLoaded(ServerLevel level, int blockX, int blockZ) {
        // Floor division keeps negative coordinates right: block -1 lands in chunk -1 at local 15.
        int chunkX = Math.floorDiv(blockX, 16);
        int chunkZ = Math.floorDiv(blockZ, 16);
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
        if (chunk == null) {
            return OptionalInt.empty();
        }
        int localX = Math.floorMod(blockX, 16);
        int localZ = Math.floorMod(blockZ, 16);
        int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ);
        BlockPos.MutableBlockPos cursor = SAMPLE_CURSOR.get();
        cursor.set(blockX, top, blockZ);
        for (int y = top; y >= level.getMinY(); y--) {
            cursor.setY(y);
            BlockState state = chunk.getBlockState(cursor);
            MapColor color = state.getMapColor(level, cursor);
            if (color != MapColor.NONE) {
                return OptionalInt.of(Byte.toUnsignedInt(color.getPackedId(MapColor.Brightness.NORMAL)));
            }
        }
        // A loaded column with no colored block yields 0, unlike the empty result for an unloaded
        // chunk.
        return OptionalInt.of(0);
    }
}
