/*
 * Turns each map block's state and synced data into one textured four-vertex quad.
 * extractRenderState runs first and copies the block-state properties, an availability flag and a
 * cache texture id into the reusable LocalMapRenderState. submit then reads only that state. It
 * asks LocalMapPresentationGeometry for positions, UVs and a normal, and hands them to the
 * collector as custom geometry.
 */
package dev.rove.client.localmap;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.rove.localmap.LocalMapBlock;
import dev.rove.localmap.LocalMapBlockEntity;
import dev.rove.localmap.LocalMapGeneration;
import dev.rove.localmap.LocalMapPresentationGeometry;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Draws one map plane for each map block.
 *
 * <p>The vertex geometry is data produced by {@link LocalMapPresentationGeometry}; this class only
 * extracts inexpensive state and registers the four-vertex custom primitive. Complete and partial
 * maps sample the cache texture, while any other generation shows the vanilla map background.
 */
public final class LocalMapRenderer
        implements BlockEntityRenderer<LocalMapBlockEntity, LocalMapRenderState> {

    /**
     * Texture drawn whenever the map is not available or no cache texture was resolved.
     */
    private static final Identifier PLACEHOLDER =
            Identifier.fromNamespaceAndPath("minecraft", "textures/map/map_background.png");

    /**
     * Needs nothing from the provider context; every value comes from the render state.
     */
    public LocalMapRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public LocalMapRenderState createRenderState() {
        return new LocalMapRenderState();
    }

    @Override
    public void extractRenderState(
            LocalMapBlockEntity blockEntity,
            LocalMapRenderState state,
            float partialTicks,
            Vec3 cameraPos,
            ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        // Fills the base state fields, including the lightCoords value that submit later passes to
        // every vertex.
        BlockEntityRenderer.super.extractRenderState(
                blockEntity, state, partialTicks, cameraPos, breakProgress);
        BlockState blockState = blockEntity.getBlockState();
        state.face = blockState.getValue(LocalMapBlock.FACE);
        state.facing = blockState.getValue(LocalMapBlock.FACING);
        state.artRotation = blockState.getValue(LocalMapBlock.ART_ROTATION);
        // Only COMPLETE and PARTIAL_LOADED_ONLY count as available. Any other generation makes
        // submit use the placeholder, even if a cache texture id was found below.
        state.available = blockEntity.syncGeneration() == LocalMapGeneration.COMPLETE
                || blockEntity.syncGeneration()
                        == LocalMapGeneration.PARTIAL_LOADED_ONLY;
        // Ship id and display slot are both needed to address the cache, and the revision is
        // passed as a third key to both bind and texture.
        if (blockEntity.syncShipId() != null && blockEntity.syncDisplaySlot() != null) {
            LocalMapTextureCache.bind(
                    blockEntity.syncShipId(), blockEntity.syncDisplaySlot(), blockEntity.syncRevision());
            state.texture = LocalMapTextureCache.texture(
                    blockEntity.syncShipId(), blockEntity.syncDisplaySlot(), blockEntity.syncRevision());
        } else {
            // Clearing the field makes submit fall back to the placeholder when either id is
            // missing.
            state.texture = null;
        }
    }

    @Override
    public void submit(
            LocalMapRenderState state,
            PoseStack poses,
            SubmitNodeCollector nodes,
            CameraRenderState camera) {
        // Unsupported face and facing pairs draw nothing. The check comes before pushPose, so
        // returning early leaves the pose stack untouched.
        if (!LocalMapPresentationGeometry.supported(state.face, state.facing)) {
            return;
        }
        poses.pushPose();
        // For example, available true with a null texture still draws the placeholder.
        Identifier texture = state.available && state.texture != null ? state.texture : PLACEHOLDER;
        int light = state.lightCoords;
        LocalMapPresentationGeometry.Quad quad = LocalMapPresentationGeometry.quad(
                state.face, state.facing, state.artRotation);
        float[] xyz = quad.xyz();
        float[] uv = quad.uv();
        nodes.submitCustomGeometry(
                poses,
                RenderTypes.text(texture),
                (pose, buffer) -> {
                    // xyz holds three floats per vertex and uv holds two, so vertex 2 reads
                    // xyz[6..8] and uv[4..5]. A color of -1 sets every ARGB bit, giving opaque
                    // white that leaves the texture's colors unchanged.
                    for (int vertex = 0; vertex < 4; vertex++) {
                        int p = vertex * 3;
                        int t = vertex * 2;
                        buffer.addVertex(pose, xyz[p], xyz[p + 1], xyz[p + 2])
                                .setColor(-1)
                                .setUv(uv[t], uv[t + 1])
                                .setLight(light)
                                .setNormal(
                                        pose,
                                        quad.normalX(), quad.normalY(), quad.normalZ());
                    }
                });
        poses.popPose();
    }
}
