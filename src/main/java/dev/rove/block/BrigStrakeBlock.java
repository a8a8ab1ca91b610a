/*
 * A thin, horizontally facing trim plank whose block state carries a facing and a band pattern
 * (low, high or both). Its outline is a two-pixel slab against the side named by the facing, and
 * its collision shape is empty, so entities pass through it while its outline can still be
 * targeted. The state definition registers both properties, and the constructor sets the default
 * state to north-facing with the low band.
 */
package dev.rove.block;

import com.mojang.serialization.MapCodec;

import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A thin, non-colliding exterior trim plank: a strake band, low, high or both. */
public final class BrigStrakeBlock extends HorizontalDirectionalBlock {
    /**
     * simpleCodec rebuilds the block from its Properties alone, so the block holds no other
     * settings that would need serialising.
     */
    public static final MapCodec<BrigStrakeBlock> CODEC = simpleCodec(BrigStrakeBlock::new);
    public static final EnumProperty<BandPattern> BANDS = EnumProperty.create("bands", BandPattern.class);
    /**
     * Sizes are in sixteenths of a block at full height: north covers z 0–2, south z 14–16, west x
     * 0–2 and east x 14–16. FACING only takes these four horizontal values, so every lookup finds
     * a shape.
     */
    private static final Map<Direction, VoxelShape> SHAPES = Map.of(
        Direction.NORTH, box(0, 0, 0, 16, 16, 2), Direction.EAST, box(14, 0, 0, 16, 16, 16),
        Direction.SOUTH, box(0, 0, 14, 16, 16, 16), Direction.WEST, box(0, 0, 0, 2, 16, 16));

    public BrigStrakeBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(BANDS, BandPattern.LOW));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be added here, or the setValue calls in the constructor and the
        // getValue call in getShape would fail on an unknown property.
        builder.add(FACING, BANDS);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position,
                                  CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos position,
                                           CollisionContext context) {
        // The empty shape applies only to collision, so getShape's slab is still used for outlines
        // and targeting.
        return Shapes.empty();
    }

    public enum BandPattern implements StringRepresentable {
        LOW, HIGH, BOTH;

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps the saved names "low", "high" and "both" the same under any
            // default locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
