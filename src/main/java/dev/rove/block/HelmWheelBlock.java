/*
 * Defines a horizontally facing helm block that stores only its facing, turns to face the player
 * who places it, and keeps one fixed outline for every facing.
 */
package dev.rove.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A decorative directional helm; the helm station is resolved by position. */
public final class HelmWheelBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<HelmWheelBlock> CODEC = simpleCodec(HelmWheelBlock::new);
    /**
     * Pixel units: inset two pixels on x and z and a full 16 tall, so 12 by 16 by 12.
     */
    private static final VoxelShape SHAPE = box(2, 0, 2, 14, 16, 14);

    public HelmWheelBlock(Properties properties) {
        super(properties);
        // FACING is declared in createBlockStateDefinition, which this default state needs.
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
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placer: a player looking north places it facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position,
                                  CollisionContext context) {
        // One shape serves every facing, since it is centred and equal on x and z.
        return SHAPE;
    }
}
