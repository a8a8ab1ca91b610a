/*
 * Turns a composition's sail declarations into lit, animated cloth geometry for the ship
 * renderers. During state extraction, prepare works through each sail: it computes a billow frame
 * from time, partial tick and hull speed, builds the mesh, samples block and sky light at each
 * vertex's world position and derives the quad sides. submit later queues one custom geometry node
 * per prepared sail, and its callback writes four vertices per side. shouldRenderCellPreview and
 * exclusivity decide which sail blocks are also drawn as ordinary block models.
 */
package dev.rove.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.rove.platform.presentation.CoherentSailBillow;
import dev.rove.platform.presentation.CoherentSailMesh;
import dev.rove.platform.presentation.CoherentSailSurface;
import dev.rove.platform.presentation.SailCell;
import dev.rove.platform.presentation.SailInstanceDeclaration;
import dev.rove.platform.presentation.SailInstanceRegistry;
import dev.rove.platform.presentation.SailPresentation;
import dev.rove.platform.presentation.SailRenderExclusivity;
import dev.rove.registry.RoveRegistries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

final class CoherentSailClientRenderer {
    /**
     * Lights are read by mesh vertex index, so they must line up one-to-one with mesh.vertices().
     * Each side names four of those indices.
     */
    record LitSail(
            CoherentSailMesh.Mesh mesh,
            List<Integer> lights,
            List<CoherentSailSurface.Side> sides
    ) {
    }

    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
            "rove",
            "textures/block/coherent_sail.png"
    );

/**
 * One cutout, culled render type shared by every sail, all sampling the same sail texture.
 */
private static final RenderType RENDER_TYPE = RenderTypes.entityCutoutCull(TEXTURE);

    private CoherentSailClientRenderer() {
    }

    static SailRenderExclusivity exclusivity(final String compositionId) {
        return SailRenderExclusivity.forComposition(compositionId);
    }

    /**
     * Returns true for any block that is not a coherent sail. For a sail block, the composition's
     * exclusivity decides whether its block preview is drawn beside the cloth mesh.
     */
    static boolean shouldRenderCellPreview(
            final SailRenderExclusivity exclusivity,
            final BlockPos localPosition,
            final BlockState state
    ) {
        if (!state.is(RoveRegistries.COHERENT_SAIL_BLOCK.get())) {
            return true;
        }
        return exclusivity.shouldRenderCellPreview(
                new SailCell(localPosition.getX(), localPosition.getY(), localPosition.getZ())
        );
    }

    static List<LitSail> prepare(
            final String compositionId,
            final long gameTime,
            final float partialTick,
            final double speedFraction,
            final Level level,
            final double x,
            final double y,
            final double z,
            final float yaw
    ) {
        // A null composition means no sails: callers get an empty list and submit then queues
        // nothing.
        if (compositionId == null) {
            return List.of();
        }
        final List<SailInstanceDeclaration> sails = SailInstanceRegistry
                .requireForComposition(compositionId)
                .sails();
        final List<LitSail> result = new ArrayList<>(sails.size());
        for (final SailInstanceDeclaration sail : sails) {
            final SailPresentation presentation = sail.presentation();
            // Each sail's frame combines its own id, phase offset, period and amplitude settings
            // with the shared game time, partial tick and hull speed fraction.
            final CoherentSailBillow.Frame frame = CoherentSailBillow.frame(
                    sail.sailId(),
                    gameTime,
                    partialTick,
                    presentation.phaseOffsetTicks(),
                    presentation.periodTicks(),
                    presentation.baseAmplitude(),
                    presentation.spatialFrequency(),
                    presentation.motionAmplitudeScale(),
                    speedFraction
            );
            final CoherentSailMesh.Mesh mesh = CoherentSailMesh.build(sail, frame);
            // One mutable position per sail is reused for every vertex light lookup instead of
            // allocating one per vertex.
            final BlockPos.MutableBlockPos lightPosition = new BlockPos.MutableBlockPos();
            final List<Integer> lights = CoherentSailSurface.vertexLights(
                    mesh,
                    x,
                    y,
                    z,
                    yaw,
                    (worldX, worldY, worldZ) -> {
                        lightPosition.set(worldX, worldY, worldZ);
                        // Packs block light and sky light at the sampled world cell into the
                        // single light value each vertex carries.
                        return LightCoordsUtil.pack(
                                level.getBrightness(LightLayer.BLOCK, lightPosition),
                                level.getBrightness(LightLayer.SKY, lightPosition)
                        );
                    }
            );
            result.add(new LitSail(mesh, lights, CoherentSailSurface.sides(mesh)));
        }
        // The returned list cannot be modified, so a render state's sail list stays as extracted.
        return List.copyOf(result);
    }

    static void submit(
            final List<LitSail> sails,
            final PoseStack poseStack,
            final SubmitNodeCollector submitNodeCollector
    ) {
        // Each sail is queued as its own geometry node, and the callback reads only the
        // precomputed LitSail.
        for (final LitSail sail : sails) {
            submitNodeCollector.submitCustomGeometry(
                    poseStack,
                    RENDER_TYPE,
                    (pose, consumer) -> emit(pose, consumer, sail)
            );
        }
    }

    private static void emit(
            final PoseStack.Pose pose,
            final VertexConsumer consumer,
            final LitSail sail
    ) {
        // Each side is a quad written as a, b, c, d in that order; the order sets the winding that
        // the culled render type uses.
        for (final CoherentSailSurface.Side side : sail.sides()) {
            vertex(pose, consumer, sail, side.a(), side);
            vertex(pose, consumer, sail, side.b(), side);
            vertex(pose, consumer, sail, side.c(), side);
            vertex(pose, consumer, sail, side.d(), side);
        }
    }

    private static void vertex(
            final PoseStack.Pose pose,
            final VertexConsumer consumer,
            final LitSail sail,
            final int index,
            final CoherentSailSurface.Side side
    ) {
        final CoherentSailMesh.Vertex vertex = sail.mesh().vertices().get(index);
        // Vertices are white with no overlay, so colour comes from the texture alone. The normal
        // comes from the side, so a vertex shared by two sides gets each side's normal.
        consumer.addVertex(pose, (float) vertex.x(), (float) vertex.y(), (float) vertex.z())
                .setColor(255, 255, 255, 255)
                .setUv((float) vertex.textureU(), (float) vertex.textureV())
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(sail.lights().get(index))
                .setNormal(pose, side.normalX(), side.normalY(), side.normalZ());
    }
}
