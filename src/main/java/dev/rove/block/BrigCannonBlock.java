/*
 * Defines a horizontally facing cannon block that stores only its facing, starting at north, and
 * gives the same fixed outline for every facing.
 */
package dev.rove.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A physical carriage cannon; its station is resolved by position, not by use. */
public final class BrigCannonBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<BrigCannonBlock> CODEC = simpleCodec(BrigCannonBlock::new);
    /**
     * Pixel units: inset one pixel on x and z and 12 pixels tall, so 14 by 12 by 14.
     */
    private static final VoxelShape SHAPE = box(1, 0, 1, 15, 12, 15);

    public BrigCannonBlock(Properties properties) {
        super(properties);
        // FACING must already be declared through createBlockStateDefinition, or setting it here
        // would throw.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position,
                                  CollisionContext context) {
        // One shape serves all four facings, since it is centred and equal on x and z.
        return SHAPE;
    }
}
