// Stand-in for Minecraft's FluidState: only what rove uses (fluid type, amount 0-8, falling).
package net.minecraft.world.level.material;

import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean falling;

    public FluidState(Fluid fluid, int amount, boolean falling) {
        this.fluid = fluid;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }

    public boolean isEmpty() {
        return fluid.isEmpty();
    }

    public boolean isSource() {
        return fluid.isSource(this);
    }

    public float getOwnHeight() {
        return amount / 9.0F;
    }

    public float getHeight(BlockGetter level, BlockPos pos) {
        if (isEmpty()) {
            return 0.0F;
        }
        return level != null && fluid.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight();
    }

    public BlockState createLegacyBlock() {
        if (isEmpty()) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState block = (fluid == Fluids.LAVA || fluid == Fluids.FLOWING_LAVA ? Blocks.LAVA : Blocks.WATER).defaultBlockState();
        // In this stub a falling fluid always gives level 8, and the amount is capped at 7.
        // Minecraft gives 8 minus the amount capped at 8, plus 8 when falling.
        int level = isSource() ? 0 : (falling ? 8 : 8 - Math.min(amount, 7));
        return block.setValue(LiquidBlock.LEVEL, level);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof FluidState f && f.fluid == fluid && f.amount == amount && f.falling == falling;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fluid, amount, falling);
    }

    @Override
    public String toString() {
        return isEmpty() ? "minecraft:empty" : fluid + "[amount=" + amount + ",falling=" + falling + "]";
    }
}
