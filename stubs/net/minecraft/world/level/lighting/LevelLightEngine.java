// Stand-in for Minecraft's LevelLightEngine: only what rove uses (open sky is 15, light-emitting blocks are not tracked).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.Level;

public class LevelLightEngine {
    private final Level level;

    public LevelLightEngine(Level level) {
        this.level = level;
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) {
            return 0;
        }
        return pos.getY() >= level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) ? 15 : 0;
    }
}
