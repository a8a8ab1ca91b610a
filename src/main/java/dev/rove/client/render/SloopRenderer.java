/*
 * Draws a sloop as its synchronized block snapshot plus animated sail cloth. extractRenderState
 * fills a SloopRenderState with yaw, speed fraction, prepared lit sail meshes and one
 * MovingBlockRenderState per visible cell. submit reads only that state, queuing cells and sails
 * under the hull yaw rotation. The sail pass runs every frame and draws nothing when prepare
 * returned an empty list.
 */
package dev.rove.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.rove.RoveMod;
import dev.rove.composition.SloopBuildSnapshot;
import dev.rove.entity.RoveSloopEntity;
import dev.rove.platform.presentation.SailRenderExclusivity;

import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class SloopRenderer extends EntityRenderer<RoveSloopEntity, SloopRenderState> {

    /**
     * Set on the first frame that draws snapshot cells, so the info line below is logged once per
     * renderer instance.
     */
    private boolean firstSubmissionLogged;

    public SloopRenderer(final EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 3.5F;
    }

    @Override
    public SloopRenderState createRenderState() {
        return new SloopRenderState();
    }

    @Override
    public void extractRenderState(
            final RoveSloopEntity entity,
            final SloopRenderState state,
            final float partialTick
    ) {
        super.extractRenderState(entity, state, partialTick);
        state.yRot = entity.getYRot(partialTick);
        // Cells are drawn only when the hull is unanchored and its client snapshot is ready; sails
        // are prepared regardless.
        state.visibleSnapshot = !entity.isAnchored() && entity.clientRenderSnapshotReady();
        state.sailCompositionId = entity.sailPresentationCompositionId();
        state.sailGameTime = entity.level().getGameTime();
        state.sailPartialTick = partialTick;
        // Uses the magnitude of speed over the maximum, so an observed -0.3 with a maximum of 0.6
        // gives 0.5, the same as moving forward at 0.3.
        state.sailSpeedFraction = Math.abs(entity.observedSpeedBlocksPerTick())
                / entity.maximumSpeedBlocksPerTick();
        // Light is sampled here at the interpolated position and yaw, so submit needs no level
        // access.
        state.sails = CoherentSailClientRenderer.prepare(
                state.sailCompositionId,
                state.sailGameTime,
                partialTick,
                state.sailSpeedFraction,
                entity.level(),
                state.x,
                state.y,
                state.z,
                state.yRot
        );
        // Cleared on every extraction, including the early return below, so a hidden hull keeps no
        // cells from an earlier frame.
        state.cells.clear();
        if (!state.visibleSnapshot || !(entity.level() instanceof ClientLevel clientLevel)) {
            return;
        }

        final double radians = Math.toRadians(state.yRot);
        final double cos = Math.cos(radians);
        final double sin = Math.sin(radians);
        final SailRenderExclusivity sailExclusivity =
                CoherentSailClientRenderer.exclusivity(state.sailCompositionId);
        for (final Map.Entry<BlockPos, BlockState> entry : entity.renderSnapshotCells().entrySet()) {
            // Sail blocks whose preview the composition suppresses are skipped, as are blocks
            // without a MODEL render shape, since only block models are submitted.
            if (!CoherentSailClientRenderer.shouldRenderCellPreview(sailExclusivity, entry.getKey(), entry.getValue())
                    || entry.getValue().getRenderShape() != RenderShape.MODEL) {
                continue;
            }
            final BlockPos local = entry.getKey();
            // Rotate the local cell by the hull yaw to find the world position used for lighting.
            final int worldX = (int) Math.floor(entity.getX() + cos * local.getX() - sin * local.getZ());
            final int worldY = (int) Math.floor(entity.getY() + local.getY());
            final int worldZ = (int) Math.floor(entity.getZ() + sin * local.getX() + cos * local.getZ());
            // Example: at yaw 90 degrees, local cell (2, 0, 0) rotates to two blocks along +Z of
            // the entity, floored to whole coordinates, for biome and light.
            final BlockPos lightingPosition = new BlockPos(worldX, worldY, worldZ);
            final MovingBlockRenderState block = new MovingBlockRenderState();
            // Seeding from the local cell keeps randomized model variants fixed as the hull moves.
            block.randomSeedPos = local;
            block.blockPos = lightingPosition;
            block.blockState = entry.getValue();
            block.biome = clientLevel.getBiome(lightingPosition);
            block.cardinalLighting = clientLevel.cardinalLighting();
            block.lightEngine = clientLevel.getLightEngine();
            state.cells.add(new SloopRenderState.Cell(local, block));
        }
    }

    @Override
    public void submit(
            final SloopRenderState state,
            final PoseStack poseStack,
            final SubmitNodeCollector submitNodeCollector,
            final CameraRenderState camera
    ) {
        if (state.visibleSnapshot) {
            poseStack.pushPose();
            poseStack.mulPose(Axis.YP.rotationDegrees(-state.yRot));
            for (final SloopRenderState.Cell cell : state.cells) {
                final BlockPos local = cell.localPosition();
                poseStack.pushPose();
                // The half-block shift on X and Z centres cell (0, y, 0) on the entity origin.
                poseStack.translate(
                        local.getX() - 0.5D,
                        local.getY(),
                        local.getZ() - 0.5D
                );
                submitNodeCollector.submitMovingBlock(poseStack, cell.block());
                poseStack.popPose();
            }
            poseStack.popPose();
            if (!this.firstSubmissionLogged) {
                this.firstSubmissionLogged = true;
                RoveMod.LOGGER.info(
                        "Large Simple Ships submitted the synchronized Sloop snapshot renderer including player additions"
                );
            }
        }

        // Sails always get their rotated pass, even when the snapshot is hidden; an empty sail
        // list queues nothing.
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(-state.yRot));
        CoherentSailClientRenderer.submit(state.sails, poseStack, submitNodeCollector);
        poseStack.popPose();
        super.submit(state, poseStack, submitNodeCollector, camera);
    }

    @Override
    protected AABB getBoundingBoxForCulling(final RoveSloopEntity entity) {
        // The hull's Z extent can point any horizontal direction as it turns, so the larger Z
        // bound plus one block widens both X and Z; Y grows by a fixed 13 blocks.
        return entity.getBoundingBox().inflate(
                Math.max(Math.abs(SloopBuildSnapshot.MIN_Z), Math.abs(SloopBuildSnapshot.MAX_Z)) + 1.0D,
                13.0D,
                Math.max(Math.abs(SloopBuildSnapshot.MIN_Z), Math.abs(SloopBuildSnapshot.MAX_Z)) + 1.0D
        );
    }
}
