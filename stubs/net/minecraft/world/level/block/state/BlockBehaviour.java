// Stand-in for Minecraft's BlockBehaviour: only what rove uses.
package net.minecraft.world.level.block.state;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final BlockBehaviour.Properties properties;
    protected final boolean hasCollision;

    protected BlockBehaviour(BlockBehaviour.Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
    }

    public BlockBehaviour.Properties properties() {
        return properties;
    }

    /**
     * Minecraft's base rotate returns the state unchanged and leaves rotation to each block; this
     * stub turns any FACING or HORIZONTAL_FACING value, swaps an X or Z axis on quarter turns, and
     * moves the four side flags, so CLOCKWISE_90 puts the old north flag on east.
     */
    protected BlockState rotate(BlockState state, Rotation rotation) {
        BlockState result = state;
        for (EnumProperty<Direction> facing : List.of(BlockStateProperties.FACING, BlockStateProperties.HORIZONTAL_FACING)) {
            if (result.hasProperty(facing)) {
                result = result.setValue(facing, rotation.rotate(result.getValue(facing)));
            }
        }
        for (EnumProperty<Direction.Axis> axis : List.of(BlockStateProperties.AXIS, BlockStateProperties.HORIZONTAL_AXIS)) {
            if (result.hasProperty(axis) && result.getValue(axis) != Direction.Axis.Y
                    && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) {
                result = result.setValue(axis, result.getValue(axis) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            }
        }
        if (result.hasProperty(BlockStateProperties.NORTH) && result.hasProperty(BlockStateProperties.EAST)
                && result.hasProperty(BlockStateProperties.SOUTH) && result.hasProperty(BlockStateProperties.WEST)) {
            BlockState source = result;
            for (Direction side : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
                result = result.setValue(sideProperty(rotation.rotate(side)), source.getValue(sideProperty(side)));
            }
        }
        return result;
    }

    /**
     * Minecraft's base mirror also returns the state unchanged; here facing values and the four
     * side flags are mirrored, while axis properties stay as they are.
     */
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState result = state;
        for (EnumProperty<Direction> facing : List.of(BlockStateProperties.FACING, BlockStateProperties.HORIZONTAL_FACING)) {
            if (result.hasProperty(facing)) {
                result = result.setValue(facing, mirror.mirror(result.getValue(facing)));
            }
        }
        if (result.hasProperty(BlockStateProperties.NORTH) && result.hasProperty(BlockStateProperties.EAST)
                && result.hasProperty(BlockStateProperties.SOUTH) && result.hasProperty(BlockStateProperties.WEST)) {
            BlockState source = result;
            for (Direction side : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
                result = result.setValue(sideProperty(mirror.mirror(side)), source.getValue(sideProperty(side)));
            }
        }
        return result;
    }

    private static BooleanProperty sideProperty(Direction side) {
        return switch (side) {
            case NORTH -> BlockStateProperties.NORTH;
            case EAST -> BlockStateProperties.EAST;
            case SOUTH -> BlockStateProperties.SOUTH;
            case WEST -> BlockStateProperties.WEST;
            case UP -> BlockStateProperties.UP;
            case DOWN -> BlockStateProperties.DOWN;
        };
    }

    // PASS here stands for Minecraft's TRY_WITH_EMPTY_HAND: the game then tries useWithoutItem.
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    /**
     * Minecraft's base gives an empty fluid for every state; here any state whose WATERLOGGED is
     * true reports a water source, so blocks such as LadderBlock get water without their own
     * override.
     */
    protected FluidState getFluidState(BlockState state) {
        if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)) {
            return Fluids.WATER.getSource(false);
        }
        return Fluids.EMPTY.defaultFluidState();
    }

    protected boolean isReplaceable(BlockState state) {
        return properties.replaceable;
    }

    protected MapColor getMapColor(BlockState state) {
        return properties.mapColor;
    }

    public float getExplosionResistance() {
        return properties.explosionResistance;
    }

    public float defaultDestroyTime() {
        return properties.destroyTime;
    }

    public static class Properties {
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean replaceable;
        boolean noLootTable;
        float destroyTime;
        float explosionResistance;
        MapColor mapColor = MapColor.NONE;

        protected Properties() {
        }

        public static BlockBehaviour.Properties of() {
            return new BlockBehaviour.Properties();
        }

        public static BlockBehaviour.Properties ofFullCopy(BlockBehaviour block) {
            BlockBehaviour.Properties source = block.properties;
            BlockBehaviour.Properties copy = new BlockBehaviour.Properties();
            copy.hasCollision = source.hasCollision;
            copy.canOcclude = source.canOcclude;
            copy.replaceable = source.replaceable;
            copy.noLootTable = source.noLootTable;
            copy.destroyTime = source.destroyTime;
            copy.explosionResistance = source.explosionResistance;
            copy.mapColor = source.mapColor;
            return copy;
        }

        public BlockBehaviour.Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public BlockBehaviour.Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public BlockBehaviour.Properties noLootTable() {
            this.noLootTable = true;
            return this;
        }

        public BlockBehaviour.Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public BlockBehaviour.Properties strength(float strength) {
            return strength(strength, strength);
        }

        public BlockBehaviour.Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public BlockBehaviour.Properties mapColor(MapColor mapColor) {
            this.mapColor = mapColor;
            return this;
        }

        public boolean hasLootTable() {
            return !noLootTable;
        }
    }
}
