// Stand-in for Minecraft's SubmitNodeStorage: records every submission; custom geometry is run at once into vertex lists.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class SubmitNodeStorage implements SubmitNodeCollector {
    public final List<CustomGeometrySubmit> customGeometry = new ArrayList<>();
    public final List<MovingBlockSubmit> movingBlocks = new ArrayList<>();

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        PoseStack.Pose pose = poseStack.last().copy();
        List<Vertex> vertices = new ArrayList<>();
        // Runs the renderer at once and keeps its vertices, whereas the game's storage keeps the
        // renderer and calls it later while drawing.
        renderer.render(pose, new Recorder(vertices));
        customGeometry.add(new CustomGeometrySubmit(new Matrix4f(pose.pose()), renderType, List.copyOf(vertices)));
    }

    @Override
    public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state) {
        movingBlocks.add(new MovingBlockSubmit(new Matrix4f(poseStack.last().pose()), state));
    }

    public record CustomGeometrySubmit(Matrix4f pose, RenderType renderType, List<Vertex> vertices) {
    }

    public record MovingBlockSubmit(Matrix4f pose, MovingBlockRenderState state) {
    }

    public static final class Vertex {
        public float x;
        public float y;
        public float z;
        public int color = -1;
        public float u;
        public float v;
        public int overlay;
        public int light;
        public float normalX;
        public float normalY;
        public float normalZ;
        public float lineWidth;
    }

    private static final class Recorder implements VertexConsumer {
        private final List<Vertex> vertices;
        private Vertex current;

        private Recorder(List<Vertex> vertices) {
            this.vertices = vertices;
        }

        private Vertex current() {
            if (current == null) {
                throw new IllegalStateException("No vertex started");
            }
            return current;
        }

        @Override
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            Vector3f at = pose.pose().transformPosition(x, y, z, new Vector3f());
            current = new Vertex();
            current.x = at.x;
            current.y = at.y;
            current.z = at.z;
            vertices.add(current);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            current().color = (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            current().color = argb;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            current().u = u;
            current().v = v;
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            current().overlay = overlay;
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            current().light = light;
            return this;
        }

        @Override
        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            Vector3f normal = pose.normal().transform(x, y, z, new Vector3f());
            current().normalX = normal.x;
            current().normalY = normal.y;
            current().normalZ = normal.z;
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            current().lineWidth = width;
            return this;
        }
    }
}
