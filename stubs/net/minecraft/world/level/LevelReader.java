// Stand-in for Minecraft's LevelReader: only what rove uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public interface LevelReader extends CollisionGetter {
    boolean hasChunk(int chunkX, int chunkZ);

    boolean isClientSide();

    Holder<Biome> getBiome(BlockPos pos);
}
