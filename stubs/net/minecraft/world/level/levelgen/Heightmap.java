// Stand-in for Minecraft's Heightmap: only what rove uses.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE(state -> !state.isAir()),
        /**
         * A non-empty collision shape stands in for Minecraft's blocksMotion check.
         */
        MOTION_BLOCKING(state -> !state.getCollisionShape(null, net.minecraft.core.BlockPos.ZERO).isEmpty()
                || !state.getFluidState().isEmpty());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
