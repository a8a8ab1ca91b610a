/*
 * Turns a set of unit cells lying on one axis-aligned plane into a quad mesh. Cells are validated
 * and sorted, each is split into SUBDIVISIONS-by-SUBDIVISIONS quads on a finer grid, and vertices
 * are shared through a grid-point index so neighbouring cells join. Each new vertex gets texture
 * coordinates normalised over the cells' bounding box, and the billow frame's displacement at
 * those coordinates pushes it along the plane normal. Edge use counts gathered while emitting
 * faces yield the boundary, which the declaration overload checks against the declared outline
 * length.
 */
package dev.rove.platform.presentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/// Builds a subdivided fabric mesh from one declared sail plane.
///
/// Each declared cell is split into two-by-two quads, and every vertex is
/// displaced along the plane normal by the billow frame.
public final class CoherentSailMesh {
    /**
     * Quads per cell side; vertex grid coordinates are in units of 1/SUBDIVISIONS, so the offsets
     * in build and the scaling in vertexIndex both depend on it.
     */
    private static final int SUBDIVISIONS = 2;

    /**
     * Holds only static builders, so it is never instantiated.
     */
    private CoherentSailMesh() {
    }

    /// Builds the mesh for a declaration and checks its boundary against the
    /// declared outline; each outline edge spans one cell side, which the
    /// subdivision splits in two.
    public static Mesh build(
            SailInstanceDeclaration declaration,
            CoherentSailBillow.Frame frame) {
        Objects.requireNonNull(declaration, "sail declaration");
        Mesh mesh = build(declaration.plane(), declaration.cells(), frame);
        // Example: one lone cell has a four-edge outline, and its 2x2 quads leave eight single-use
        // edges, so 8 == 4 * 2 passes.
        if (mesh.boundaryEdges().size() != declaration.outline().size() * SUBDIVISIONS) {
            throw new IllegalArgumentException("declared sail outline does not match generated mesh boundary");
        }
        return mesh;
    }

    /// Subdivides every declared cell into quads and displaces them along the
    /// plane normal.
    /// @param plane the shared nominal plane
    /// @param declaredCells non-empty unique cells that all lie on the plane
    /// @param frame the fabric displacement
    /// @return the displaced mesh with its boundary edges
    public static Mesh build(
            SailPlane plane,
            List<SailCell> declaredCells,
            CoherentSailBillow.Frame frame) {
        Objects.requireNonNull(plane, "sail plane");
        Objects.requireNonNull(declaredCells, "declared sail cells");
        Objects.requireNonNull(frame, "billow frame");
        if (declaredCells.isEmpty()) {
            throw new IllegalArgumentException("declared sail cells must not be empty");
        }
        // Duplicates are found through the cells' equality; a repeated cell would emit overlapping
        // quads and double its edge counts.
        Set<SailCell> unique = new HashSet<>(declaredCells);
        if (unique.size() != declaredCells.size()) {
            throw new IllegalArgumentException("declared sail cells contain a duplicate");
        }
        for (SailCell cell : declaredCells) {
            if (!plane.contains(cell)) {
                throw new IllegalArgumentException("declared sail cells must occupy one plane");
            }
        }
        // Sorting by plane u, v and then world coordinates makes vertex and face order independent
        // of the input order.
        List<SailCell> cells = declaredCells.stream()
                .sorted(Comparator.comparingInt(plane::u)
                        .thenComparingInt(plane::v)
                        .thenComparingInt(SailCell::x)
                        .thenComparingInt(SailCell::y)
                        .thenComparingInt(SailCell::z))
                .toList();
        // Cell centres sit on integer u, v, so each cell spans half a unit either side; the bounds
        // give texture space a width of at least one, so the divisions in vertexIndex never divide
        // by zero.
        double minU = cells.stream().mapToInt(plane::u).min().orElseThrow() - 0.5D;
        double maxU = cells.stream().mapToInt(plane::u).max().orElseThrow() + 0.5D;
        double minV = cells.stream().mapToInt(plane::v).min().orElseThrow() - 0.5D;
        double maxV = cells.stream().mapToInt(plane::v).max().orElseThrow() + 0.5D;
        LinkedHashMap<GridPoint, Integer> indices = new LinkedHashMap<>();
        List<Vertex> vertices = new ArrayList<>();
        List<Face> faces = new ArrayList<>();
        Map<Edge, Integer> edgeUse = new HashMap<>();
        AxisVector u = vector(plane.uAxis());
        AxisVector v = vector(plane.vAxis());
        AxisVector normal = vector(plane.normal());
        AxisVector origin = axis(plane.constantAxis(), plane.coordinate());

        for (SailCell cell : cells) {
            // Lower corner of the cell in grid units: a cell at u = 3 gives 3 * 2 - 1 = 5, sample
            // 2.5, and its quads cover grid 5 to 7, sample 2.5 to 3.5.
            int baseU = plane.u(cell) * SUBDIVISIONS - 1;
            int baseV = plane.v(cell) * SUBDIVISIONS - 1;
            for (int du = 0; du < SUBDIVISIONS; du++) {
                for (int dv = 0; dv < SUBDIVISIONS; dv++) {
                    // Corners a, b, c, d walk round the quad in +u then +v order; looking them up
                    // through indices makes quads that share a grid point share its vertex.
                    int a = vertexIndex(plane, baseU + du, baseV + dv, minU, maxU, minV, maxV,
                            frame, u, v, normal, origin, indices, vertices);
                    int b = vertexIndex(plane, baseU + du + 1, baseV + dv, minU, maxU, minV, maxV,
                            frame, u, v, normal, origin, indices, vertices);
                    int c = vertexIndex(plane, baseU + du + 1, baseV + dv + 1, minU, maxU, minV, maxV,
                            frame, u, v, normal, origin, indices, vertices);
                    int d = vertexIndex(plane, baseU + du, baseV + dv + 1, minU, maxU, minV, maxV,
                            frame, u, v, normal, origin, indices, vertices);
                    Face face = new Face(a, b, c, d);
                    faces.add(face);
                    // Edge sorts its ends, so the same side seen from two neighbouring quads lands
                    // on one key and reaches a count of two.
                    count(edgeUse, new Edge(a, b));
                    count(edgeUse, new Edge(b, c));
                    count(edgeUse, new Edge(c, d));
                    count(edgeUse, new Edge(d, a));
                }
            }
        }
        // Edges used by exactly one face lie on the boundary.
        List<Edge> boundary = edgeUse.entrySet().stream()
                .filter(entry -> entry.getValue() == 1)
                .map(Map.Entry::getKey)
                .sorted(Comparator.comparingInt(Edge::first).thenComparingInt(Edge::second))
                .toList();
        return new Mesh(plane, vertices, faces, boundary);
    }

    /// A mesh vertex with its texture coordinates.
    public record Vertex(
            double x,
            double y,
            double z,
            double textureU,
            double textureV) {
        public Vertex {
            // Rejects NaN or infinite values, which would arise from a billow displacement that is
            // not finite.
            if (!Double.isFinite(x)
                    || !Double.isFinite(y)
                    || !Double.isFinite(z)
                    || !Double.isFinite(textureU)
                    || !Double.isFinite(textureV)) {
                throw new IllegalArgumentException("sail mesh vertex must be finite");
            }
        }
    }

    /// A quad of four vertex indices.
    public record Face(int a, int b, int c, int d) {
    }

    /// An unordered mesh edge.
    public record Edge(int first, int second) {
        public Edge {
            // Indices are swapped into ascending order so equality and hashing ignore direction.
            if (first == second) {
                throw new IllegalArgumentException("mesh edge must have length");
            }
            if (first > second) {
                int swap = first;
                first = second;
                second = swap;
            }
        }
    }

    /// An immutable sail mesh.
    public record Mesh(
            SailPlane plane,
            List<Vertex> vertices,
            List<Face> faces,
            List<Edge> boundaryEdges) {
        public Mesh {
            Objects.requireNonNull(plane, "sail mesh plane");
            // Lists are copied and wrapped, so later changes to the builder's lists do not reach
            // the mesh and callers cannot modify it.
            vertices = Collections.unmodifiableList(new ArrayList<>(vertices));
            faces = Collections.unmodifiableList(new ArrayList<>(faces));
            boundaryEdges = Collections.unmodifiableList(new ArrayList<>(boundaryEdges));
        }
    }

    private static int vertexIndex(
            SailPlane plane,
            int gridU,
            int gridV,
            double minU,
            double maxU,
            double minV,
            double maxV,
            CoherentSailBillow.Frame frame,
            AxisVector u,
            AxisVector v,
            AxisVector normal,
            AxisVector origin,
            Map<GridPoint, Integer> indices,
            List<Vertex> vertices) {
        GridPoint key = new GridPoint(gridU, gridV);
        // Reusing an index means the displacement is computed once per grid point.
        Integer existing = indices.get(key);
        if (existing != null) {
            return existing;
        }
        double sampleU = gridU / (double) SUBDIVISIONS;
        double sampleV = gridV / (double) SUBDIVISIONS;
        // Example: a single cell at u = 0 has bounds -0.5 to 0.5, so grid u = -1, 0, 1 samples at
        // -0.5, 0, 0.5 and maps to texture 0, 0.5, 1.
        double textureU = (sampleU - minU) / (maxU - minU);
        double textureV = (sampleV - minV) / (maxV - minV);
        // The frame is sampled with the unflipped v, while the stored texture v below is 1 -
        // textureV.
        double displacement = frame.displacement(textureU, textureV);
        // Position is the plane origin plus the in-plane offsets along the signed u and v axes
        // plus the displacement along the signed normal.
        Vertex vertex = new Vertex(
                origin.x + u.x * sampleU + v.x * sampleV + normal.x * displacement,
                origin.y + u.y * sampleU + v.y * sampleV + normal.y * displacement,
                origin.z + u.z * sampleU + v.z * sampleV + normal.z * displacement,
                textureU,
                1.0D - textureV);
        // Indices are assigned in creation order, so vertices.get(index) returns this vertex.
        int index = vertices.size();
        vertices.add(vertex);
        indices.put(key, index);
        return index;
    }

    private static AxisVector vector(String signedAxis) {
        // The first character is always read as the sign and then dropped, so the axis name must
        // follow it; anything but '-' counts as positive.
        double sign = signedAxis.charAt(0) == '-' ? -1.0D : 1.0D;
        return axis(signedAxis.substring(1), sign);
    }

    private static AxisVector axis(String axis, double amount) {
        // Returns a unit axis scaled by amount; build uses it both for signed directions and to
        // place the origin at the plane's coordinate on its constant axis.
        return switch (axis) {
            case "x" -> new AxisVector(amount, 0.0D, 0.0D);
            case "y" -> new AxisVector(0.0D, amount, 0.0D);
            case "z" -> new AxisVector(0.0D, 0.0D, amount);
            default -> throw new IllegalArgumentException("unknown sail mesh axis " + axis);
        };
    }

    private static void count(Map<Edge, Integer> edgeUse, Edge edge) {
        // First use stores 1, and each later use adds one.
        edgeUse.merge(edge, 1, Integer::sum);
    }

    /**
     * Vertex key in grid units, where one cell spans SUBDIVISIONS steps.
     */
    private record GridPoint(int u, int v) {
    }

    private record AxisVector(double x, double y, double z) {
    }
}
