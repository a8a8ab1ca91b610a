/*
 * Defines a one-pixel-thin map plate whose state holds its attach face, facing and an art rotation
 * of 0 to 3. Its outline depends on the face and facing. Each placed plate gets a
 * LocalMapBlockEntity, and only on the server is that entity ticked, through
 * LocalMapBlockEntity.serverTick.
 */
package dev.rove.localmap;

import com.mojang.serialization.MapCodec;

import dev.rove.registry.RoveRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A thin ship-owned map plate on a floor or a wall; its block entity samples and publishes the map. */
public final class LocalMapBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<LocalMapBlock> CODEC = simpleCodec(LocalMapBlock::new);
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;
    /**
     * Four values, 0 to 3; this class only declares it and sets the default of 0.
     */
    public static final IntegerProperty ART_ROTATION = IntegerProperty.create("art_rotation", 0, 3);
    private static final VoxelShape FLOOR = box(0, 0, 0, 16, 1, 16);
    /**
     * Each wall shape is a one-pixel plate against the side opposite its facing: SOUTH sits at z 0
     * to 1, NORTH at z 15 to 16.
     */
    private static final VoxelShape WALL_SOUTH = box(0, 0, 0, 16, 16, 1);
    private static final VoxelShape WALL_NORTH = box(0, 0, 15, 16, 16, 16);
    private static final VoxelShape WALL_EAST = box(0, 0, 0, 1, 16, 16);
    private static final VoxelShape WALL_WEST = box(15, 0, 0, 16, 16, 16);

    public LocalMapBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACE, AttachFace.WALL)
            .setValue(FACING, Direction.NORTH)
            .setValue(ART_ROTATION, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be registered here, since the default state in the constructor
        // sets each of them.
        builder.add(FACE, FACING, ART_ROTATION);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new LocalMapBlockEntity(position, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // No ticker on the client, and none for other block entity types; the type check is what
        // lets the lambda cast its entity to LocalMapBlockEntity.
        if (level.isClientSide() || type != RoveRegistries.LOCAL_MAP_BLOCK_ENTITY.get()) {
            return null;
        }
        return (tickLevel, position, tickState, display) ->
                LocalMapBlockEntity.serverTick(tickLevel, position, tickState, (LocalMapBlockEntity) display);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position,
                                  CollisionContext context) {
        // Only FLOOR has its own shape; any other face uses the wall plate for its facing.
        if (state.getValue(FACE) == AttachFace.FLOOR) {
            return FLOOR;
        }
        return switch (state.getValue(FACING)) {
            case SOUTH -> WALL_SOUTH;
            case EAST -> WALL_EAST;
            case WEST -> WALL_WEST;
            // NORTH, and any facing not matched above, takes the north wall shape.
            default -> WALL_NORTH;
        };
    }
}
