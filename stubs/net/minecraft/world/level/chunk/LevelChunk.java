// Stand-in for Minecraft's LevelChunk: only what rove uses (a view of one 16x16 column of its level).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public BlockState getBlockState(BlockPos blockPos) {
        return level.getBlockState(toWorld(blockPos));
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        return level.getHeight(type, pos.getMinBlockX() + (x & 15), pos.getMinBlockZ() + (z & 15)) - 1;
    }

    private BlockPos toWorld(BlockPos blockPos) {
        return new BlockPos(pos.getMinBlockX() + (blockPos.getX() & 15), blockPos.getY(), pos.getMinBlockZ() + (blockPos.getZ() & 15));
    }
}
