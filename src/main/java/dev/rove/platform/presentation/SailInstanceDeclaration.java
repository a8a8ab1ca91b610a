/*
 * Validates a sail declaration when it is built: the cell and outline lists are copied, the cells
 * must be non-empty, on the plane and unique, and the outline needs at least four vertices. The
 * cell boundary is then built on a doubled grid, where each cell toggles its four unit edges so
 * that shared edges cancel. The closed outline ring must give exactly that edge set.
 */
package dev.rove.platform.presentation;

import dev.rove.platform.ResourceIds;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/// A complete instance declaration: one plane, its occupied canvas cells, and
/// the outline that must exactly match the boundary of those cells.
public record SailInstanceDeclaration(
        String sailId,
        SailPlane plane,
        List<SailCell> cells,
        List<SailOutlineVertex> outline,
        SailPresentation presentation) {
    public SailInstanceDeclaration {
        if (!ResourceIds.isValid(sailId)) {
            throw new IllegalArgumentException("sail_id must be a namespaced resource ID");
        }
        Objects.requireNonNull(plane, "plane");
        Objects.requireNonNull(cells, "cells");
        Objects.requireNonNull(outline, "outline");
        Objects.requireNonNull(presentation, "presentation");
        // The copies are what the checks below inspect and what the record stores.
        cells = List.copyOf(cells);
        outline = List.copyOf(outline);
        if (cells.isEmpty()) {
            throw new IllegalArgumentException("sail cells must not be empty");
        }
        if (outline.size() < 4) {
            throw new IllegalArgumentException("sail outline needs four vertices");
        }
        Set<SailCell> unique = new HashSet<>();
        for (SailCell cell : cells) {
            if (cell == null) {
                throw new IllegalArgumentException("sail cell must not be null");
            }
            if (!plane.contains(cell)) {
                throw new IllegalArgumentException("sail cell does not lie on declared plane");
            }
            if (!unique.add(cell)) {
                throw new IllegalArgumentException("duplicate sail cell " + cell);
            }
        }
        validateExactOutline(plane, cells, outline);
    }

    private static void validateExactOutline(
            SailPlane plane,
            List<SailCell> cells,
            List<SailOutlineVertex> outline) {
        // Edges shared by two cells cancel out, leaving only the boundary.
        Set<Edge> boundary = new LinkedHashSet<>();
        for (SailCell cell : cells) {
            // Doubling puts cell centers on even coordinates and corners on odd ones, so
            // half-block points become exact longs. For example, cell u=3, v=0 has center (6,0)
            // and corners (5,-1) to (7,1), which is u 2.5 to 3.5.
            long centerU = 2L * plane.u(cell);
            long centerV = 2L * plane.v(cell);
            Vertex v00 = new Vertex(centerU - 1L, centerV - 1L);
            Vertex v10 = new Vertex(centerU + 1L, centerV - 1L);
            Vertex v11 = new Vertex(centerU + 1L, centerV + 1L);
            Vertex v01 = new Vertex(centerU - 1L, centerV + 1L);
            // Each cell edge is one unit long, so the outline must put a vertex at every cell
            // corner along the boundary. For a 1x2 strip, an outline edge from (-1,-1) to (3,-1)
            // fails; it needs a vertex at (1,-1).
            toggle(boundary, new Edge(v00, v10));
            toggle(boundary, new Edge(v10, v11));
            toggle(boundary, new Edge(v11, v01));
            toggle(boundary, new Edge(v01, v00));
        }
        Set<Edge> declared = new LinkedHashSet<>();
        Set<Vertex> vertices = new HashSet<>();
        for (int index = 0; index < outline.size(); index++) {
            Vertex from = vertex(outline.get(index));
            // The modulo links the last vertex back to the first, closing the ring.
            Vertex to = vertex(outline.get((index + 1) % outline.size()));
            // Every vertex is a "from" exactly once, so any point the ring passes twice is
            // rejected.
            if (!vertices.add(from)) {
                throw new IllegalArgumentException("outline repeats vertex " + from);
            }
            Edge edge = new Edge(from, to);
            if (from.equals(to) || !declared.add(edge)) {
                throw new IllegalArgumentException("outline contains duplicate or empty edge");
            }
        }
        // Set equality ignores the starting vertex and the winding direction, but not missing or
        // extra edges.
        if (!declared.equals(boundary)) {
            throw new IllegalArgumentException("outline does not exactly match sail cell boundary");
        }
    }

    private static void toggle(Set<Edge> edges, Edge edge) {
        if (!edges.remove(edge)) {
            edges.add(edge);
        }
    }

    private static Vertex vertex(SailOutlineVertex value) {
        // Twice the coordinate must be integral: 2.5 gives 5 and passes, 2.25 gives 4.5 and fails.
        if (Math.rint(value.u() * 2.0D) != value.u() * 2.0D || Math.rint(value.v() * 2.0D) != value.v() * 2.0D) {
            throw new IllegalArgumentException("outline vertex is off the half-block grid");
        }
        return new Vertex(Math.round(value.u() * 2.0D), Math.round(value.v() * 2.0D));
    }

    private record Vertex(long u2, long v2) implements Comparable<Vertex> {
        @Override
        public int compareTo(Vertex other) {
            int byU = Long.compare(u2, other.u2);
            return byU != 0 ? byU : Long.compare(v2, other.v2);
        }
    }

    private record Edge(Vertex first, Vertex second) {
        private Edge {
            // Ordering the endpoints makes A-B equal B-A. Neighbouring cells add their shared edge
            // in opposite directions, so toggling could not cancel it without this.
            if (first.compareTo(second) > 0) {
                Vertex swap = first;
                first = second;
                second = swap;
            }
        }
    }
}
