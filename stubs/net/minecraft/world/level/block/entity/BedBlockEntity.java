// Stand-in for Minecraft's BedBlockEntity: only what rove uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BedBlockEntity extends BlockEntity {
    public BedBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BED, pos, state);
    }
}
