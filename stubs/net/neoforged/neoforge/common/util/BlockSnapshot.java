// Stand-in for NeoForge's BlockSnapshot: captures a block state at a position and can put it back.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final ResourceKey<Level> dimension;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, BlockState state) {
        this.dimension = dimension;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
    }

    /**
     * Keeps only the block state and ignores flags; NeoForge's snapshot also saves and restores
     * block entity data.
     */
    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, int flags) {
        return new BlockSnapshot(dimension, level, pos, level.getBlockState(pos));
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    public boolean restore(int flags) {
        return level.setBlock(pos, state, flags);
    }

    @Override
    public String toString() {
        return "BlockSnapshot[" + dimension + " " + pos + " " + state + "]";
    }
}
