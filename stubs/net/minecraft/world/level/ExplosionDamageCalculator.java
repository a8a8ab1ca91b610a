// Stand-in for Minecraft's ExplosionDamageCalculator: only what rove uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ExplosionDamageCalculator {
    /**
     * Gives a plain float, 0 for dry air, and ignores fluid resistance; Minecraft returns an
     * Optional of the larger of block and fluid resistance.
     */
    public float getBlockExplosionResistance(BlockState state, BlockPos pos) {
        return state.isAir() && state.getFluidState().isEmpty() ? 0.0F : state.getBlock().getExplosionResistance();
    }

    public boolean shouldBlockExplode(BlockState state, BlockPos pos, float power) {
        return true;
    }
}
