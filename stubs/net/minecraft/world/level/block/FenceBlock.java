// Stand-in for Minecraft's FenceBlock: only what rove uses.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The direction flags are plain state here: nothing sets them from neighbouring blocks on
 * placement or update, as Minecraft's fence does, so arms appear only where a caller sets them.
 */
public class FenceBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final Map<Direction, BooleanProperty> PROPERTY_BY_DIRECTION = Map.of(
            Direction.NORTH, NORTH, Direction.EAST, EAST, Direction.SOUTH, SOUTH, Direction.WEST, WEST);

    public FenceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(NORTH, false)
                .setValue(EAST, false)
                .setValue(SOUTH, false)
                .setValue(WEST, false)
                .setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, WEST, SOUTH, WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape shape = box(6.0, 0.0, 6.0, 10.0, 16.0, 10.0);
        if (state.getValue(NORTH)) shape = Shapes.or(shape, box(7.0, 0.0, 0.0, 9.0, 16.0, 9.0));
        if (state.getValue(SOUTH)) shape = Shapes.or(shape, box(7.0, 0.0, 7.0, 9.0, 16.0, 16.0));
        if (state.getValue(WEST)) shape = Shapes.or(shape, box(0.0, 0.0, 7.0, 9.0, 16.0, 9.0));
        if (state.getValue(EAST)) shape = Shapes.or(shape, box(7.0, 0.0, 7.0, 16.0, 16.0, 9.0));
        return shape;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape shape = box(6.0, 0.0, 6.0, 10.0, 24.0, 10.0);
        if (state.getValue(NORTH)) shape = Shapes.or(shape, box(6.0, 0.0, 0.0, 10.0, 24.0, 10.0));
        if (state.getValue(SOUTH)) shape = Shapes.or(shape, box(6.0, 0.0, 6.0, 10.0, 24.0, 16.0));
        if (state.getValue(WEST)) shape = Shapes.or(shape, box(0.0, 0.0, 6.0, 10.0, 24.0, 10.0));
        if (state.getValue(EAST)) shape = Shapes.or(shape, box(6.0, 0.0, 6.0, 16.0, 24.0, 10.0));
        return shape;
    }
}
