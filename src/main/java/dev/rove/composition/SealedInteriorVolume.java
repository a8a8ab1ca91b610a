/*
 * Finds the empty cells that the hull encloses below the waterline. It flood-fills outside air
 * through a box that extends one cell past the hull on each side and below, and is capped at
 * waterlineSurfaceY. Every empty cell inside the hull's extent that the fill never reaches counts
 * as interior. derive and seed share one exterior set and one queue, and only the map's keys are
 * ever read.
 */
package dev.rove.composition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

/** Derives the sealed interior air cells enclosed by the occupied hull geometry. */
public final class SealedInteriorVolume {
    private SealedInteriorVolume() {}

    /**
     * If waterlineSurfaceY is below the hull's lowest y, the scan loops never run and the result
     * is empty. With hull y 0..3 and a waterline of 2, only layers 0..2 are examined.
     */
    public static Set<BlockPos> derive(final Map<BlockPos, ?> occupied,
                                       final int waterlineSurfaceY) {
        if (occupied.isEmpty()) {
            return Set.of();
        }
        int hullMinX = occupied.keySet().stream().mapToInt(Vec3i::getX).min().orElseThrow();
        int hullMaxX = occupied.keySet().stream().mapToInt(Vec3i::getX).max().orElseThrow();
        int hullMinY = occupied.keySet().stream().mapToInt(Vec3i::getY).min().orElseThrow();
        int hullMinZ = occupied.keySet().stream().mapToInt(Vec3i::getZ).min().orElseThrow();
        int hullMaxZ = occupied.keySet().stream().mapToInt(Vec3i::getZ).max().orElseThrow();
        // The one-cell margin is always unoccupied, so the fill can pass around the hull on every
        // side instead of being blocked at its edge.
        int minX = hullMinX - 1;
        int maxX = hullMaxX + 1;
        int minY = hullMinY - 1;
        int maxY = waterlineSurfaceY;
        int minZ = hullMinZ - 1;
        int maxZ = hullMaxZ + 1;
        Set<BlockPos> exterior = new LinkedHashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        // Seeding covers the two z faces, the two x faces and the bottom face. The top face at
        // maxY is reached only through the fill.
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                seed(new BlockPos(x, y, minZ), occupied, exterior, queue);
                seed(new BlockPos(x, y, maxZ), occupied, exterior, queue);
            }
        }
        for (int z = minZ; z <= maxZ; z++) {
            for (int y = minY; y <= maxY; y++) {
                seed(new BlockPos(minX, y, z), occupied, exterior, queue);
                seed(new BlockPos(maxX, y, z), occupied, exterior, queue);
            }
            for (int x = minX; x <= maxX; x++) {
                seed(new BlockPos(x, minY, z), occupied, exterior, queue);
            }
        }
        // This is a breadth-first fill kept inside the box. Because exterior.add returns false for
        // a cell already seen, it also serves as the visited check, so each cell is queued at most
        // once.
        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                if (next.getX() >= minX && next.getX() <= maxX
                        && next.getY() >= minY && next.getY() <= maxY
                        && next.getZ() >= minZ && next.getZ() <= maxZ
                        && !occupied.containsKey(next) && exterior.add(next)) {
                    queue.addLast(next);
                }
            }
        }
        List<BlockPos> interior = new ArrayList<>();
        for (int y = hullMinY; y <= maxY; y++) {
            for (int z = hullMinZ; z <= hullMaxZ; z++) {
                for (int x = hullMinX; x <= hullMaxX; x++) {
                    BlockPos candidate = new BlockPos(x, y, z);
                    if (!occupied.containsKey(candidate) && !exterior.contains(candidate)) {
                        interior.add(candidate);
                    }
                }
            }
        }
        // The returned set is immutable.
        return Set.copyOf(interior);
    }

    private static void seed(BlockPos position, Map<BlockPos, ?> occupied,
                             Set<BlockPos> exterior, Deque<BlockPos> queue) {
        if (!occupied.containsKey(position) && exterior.add(position)) {
            queue.addLast(position);
        }
    }
}
