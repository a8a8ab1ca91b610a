/*
 * Defines a block whose only state is a longitudinal flag, false in the default state, with a
 * codec built from the properties constructor. Rotating a structure flips the flag on quarter
 * turns so the panel keeps its place relative to the structure, while half turns and every mirror
 * return the state unchanged.
 */
package dev.rove.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class BrigSailPanelBlock extends Block {
    public static final MapCodec<BrigSailPanelBlock> CODEC = simpleCodec(BrigSailPanelBlock::new);
    public static final BooleanProperty LONGITUDINAL = BooleanProperty.create("longitudinal");

    public BrigSailPanelBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LONGITUDINAL, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LONGITUDINAL);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return switch (rotation) {
            // A quarter turn either way swaps the horizontal axis, so one cycle of the boolean is
            // enough: false becomes true and true becomes false.
            case CLOCKWISE_90, COUNTERCLOCKWISE_90 -> state.cycle(LONGITUDINAL);
            case NONE, CLOCKWISE_180 -> state;
        };
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }
}
