// Stand-in for Minecraft's CollisionGetter: only what rove uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Block collisions are found by checking every block position within one block of the box, clamped
 * to build height, and the result is an eager list with one merged shape per touching block.
 */
public interface CollisionGetter extends BlockGetter {
    WorldBorder getWorldBorder();

    /**
     * Minecraft leaves this abstract; this default reports no entity collisions.
     */
    default List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        return List.of();
    }

    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        List<VoxelShape> shapes = new ArrayList<>();
        int minX = (int) Math.floor(box.minX) - 1;
        int minY = Math.max(getMinY(), (int) Math.floor(box.minY) - 1);
        int minZ = (int) Math.floor(box.minZ) - 1;
        int maxX = (int) Math.floor(box.maxX) + 1;
        int maxY = Math.min(getMaxY(), (int) Math.floor(box.maxY) + 1);
        int maxZ = (int) Math.floor(box.maxZ) + 1;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos, context);
                    List<AABB> hits = new ArrayList<>();
                    for (AABB part : shape.toAabbs()) {
                        AABB moved = part.move(x, y, z);
                        if (moved.intersects(box)) {
                            hits.add(moved);
                        }
                    }
                    if (!hits.isEmpty()) {
                        VoxelShape collision = Shapes.empty();
                        for (AABB hit : hits) {
                            collision = Shapes.or(collision, Shapes.create(hit));
                        }
                        shapes.add(collision);
                    }
                }
            }
        }
        return shapes;
    }

    default boolean noBlockCollision(Entity entity, AABB box) {
        return !getBlockCollisions(entity, box).iterator().hasNext();
    }

    /**
     * The world border is not checked, though Minecraft's noCollision also rejects a box that
     * crosses the border for a non-null entity.
     */
    default boolean noCollision(Entity entity, AABB box) {
        return noBlockCollision(entity, box) && getEntityCollisions(entity, box).isEmpty();
    }
}
