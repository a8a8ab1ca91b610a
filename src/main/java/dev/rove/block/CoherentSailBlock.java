/*
 * Defines a thin sail block that entities can pass through, with two flags: longitudinal picks
 * which horizontal axis its two-pixel sheet lies along, and managed hides its model. Placement
 * sets longitudinal from the player's facing and the selection outline follows that flag.
 * Collision is always empty, and quarter turns flip the flag as in the panel block.
 */
package dev.rove.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CoherentSailBlock extends Block {
    public static final MapCodec<CoherentSailBlock> CODEC = simpleCodec(CoherentSailBlock::new);
    public static final BooleanProperty LONGITUDINAL = BooleanProperty.create("longitudinal");
    public static final BooleanProperty MANAGED = BooleanProperty.create("managed");
    /**
     * Box coordinates are in sixteenths of a block, so this sheet spans the full X and Y range and
     * sits between z 7 and 9, centred in the block.
     */
    private static final VoxelShape TRANSVERSE_SELECTION = box(0, 0, 7, 16, 16, 9);
    private static final VoxelShape LONGITUDINAL_SELECTION = box(7, 0, 0, 9, 16, 16);

    public CoherentSailBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(LONGITUDINAL, false)
            .setValue(MANAGED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LONGITUDINAL, MANAGED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing east or west gives an X-axis direction and so longitudinal true, while facing
        // north or south leaves it false.
        boolean longitudinal = context.getHorizontalDirection().getAxis() == Direction.Axis.X;
        return defaultBlockState().setValue(LONGITUDINAL, longitudinal);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position,
                                  CollisionContext context) {
        return state.getValue(LONGITUDINAL) ? LONGITUDINAL_SELECTION : TRANSVERSE_SELECTION;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos position,
                                           CollisionContext context) {
        // The outline from getShape still lets players target the block, but with no collision
        // box, entities walk through it.
        return Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // A managed sail renders no block model, while an unmanaged one draws its normal model.
        return state.getValue(MANAGED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return switch (rotation) {
            // A quarter turn swaps the sheet's axis, while a half turn or a mirror leaves it along
            // the same axis.
            case CLOCKWISE_90, COUNTERCLOCKWISE_90 -> state.cycle(LONGITUDINAL);
            case NONE, CLOCKWISE_180 -> state;
        };
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }
}
