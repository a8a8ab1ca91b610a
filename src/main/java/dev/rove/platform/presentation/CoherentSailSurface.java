package dev.rove.platform.presentation;

import java.util.ArrayList;
import java.util.List;

/// Derives two-sided render quads and per-vertex light samples from a sail mesh.
public final class CoherentSailSurface {
    @FunctionalInterface
    public interface LightSampler {
        int sample(int worldX, int worldY, int worldZ);
    }

    /// One side of a face with its unit normal.
    public record Side(
            int a,
            int b,
            int c,
            int d,
            float normalX,
            float normalY,
            float normalZ) {
    }

    private CoherentSailSurface() {
    }

    /// Samples light at each vertex after rotating it by the yaw and moving it
    /// to the origin.
    public static List<Integer> vertexLights(
            CoherentSailMesh.Mesh mesh,
            double originX,
            double originY,
            double originZ,
            double yawDegrees,
            LightSampler sampler) {
        double radians = Math.toRadians(yawDegrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        List<Integer> result = new ArrayList<>(mesh.vertices().size());
        for (CoherentSailMesh.Vertex vertex : mesh.vertices()) {
            result.add(sampler.sample(
                    (int) Math.floor(originX + cos * vertex.x() - sin * vertex.z()),
                    (int) Math.floor(originY + vertex.y()),
                    (int) Math.floor(originZ + sin * vertex.x() + cos * vertex.z())));
        }
        return List.copyOf(result);
    }

    /// Emits a front side and a reversed back side for every face, each with
    /// a unit normal taken from the face's first corner.
    public static List<Side> sides(CoherentSailMesh.Mesh mesh) {
        List<Side> sides = new ArrayList<>(mesh.faces().size() * 2);
        for (CoherentSailMesh.Face face : mesh.faces()) {
            CoherentSailMesh.Vertex a = mesh.vertices().get(face.a());
            CoherentSailMesh.Vertex b = mesh.vertices().get(face.b());
            CoherentSailMesh.Vertex d = mesh.vertices().get(face.d());
            double ux = b.x() - a.x();
            double uy = b.y() - a.y();
            double uz = b.z() - a.z();
            double vx = d.x() - a.x();
            double vy = d.y() - a.y();
            double vz = d.z() - a.z();
            double nx = uy * vz - uz * vy;
            double ny = uz * vx - ux * vz;
            double nz = ux * vy - uy * vx;
            double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (!(length > 0.0D)) {
                throw new IllegalArgumentException("degenerate sail surface");
            }
            float x = (float) (nx / length);
            float y = (float) (ny / length);
            float z = (float) (nz / length);
            sides.add(new Side(face.a(), face.b(), face.c(), face.d(), x, y, z));
            sides.add(new Side(face.d(), face.c(), face.b(), face.a(), -x, -y, -z));
        }
        return List.copyOf(sides);
    }
}
