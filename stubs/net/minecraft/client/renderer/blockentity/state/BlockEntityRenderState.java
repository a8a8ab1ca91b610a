// Stand-in for Minecraft's BlockEntityRenderState: only what rove uses.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Light is read straight from block and sky brightness, or is full with no level; Minecraft's
 * lookup also lets emissive blocks shine fully.
 */
public class BlockEntityRenderState {
    public BlockPos blockPos;
    public BlockState blockState;
    public BlockEntityType<?> blockEntityType;
    public int lightCoords;
    public ModelFeatureRenderer.CrumblingOverlay breakProgress;

    public static void extractBase(BlockEntity blockEntity, BlockEntityRenderState state,
            ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        state.blockPos = blockEntity.getBlockPos();
        state.blockState = blockEntity.getBlockState();
        state.blockEntityType = blockEntity.getType();
        Level level = blockEntity.getLevel();
        state.lightCoords = level == null ? LightCoordsUtil.pack(15, 15)
                : LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, state.blockPos),
                        level.getBrightness(LightLayer.SKY, state.blockPos));
        state.breakProgress = breakProgress;
    }
}
