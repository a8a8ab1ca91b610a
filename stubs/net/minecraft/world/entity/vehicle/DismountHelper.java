// Stand-in for Minecraft's DismountHelper: only what rove uses.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class DismountHelper {
    // Stands the entity on the bottom of the block cell if its box fits there and the cell below is solid.
    public static Vec3 findSafeDismountLocation(EntityType<?> type, CollisionGetter level, BlockPos pos,
                                               boolean checkWorldBorder) {
        Vec3 spot = Vec3.atBottomCenterOf(pos);
        EntityDimensions dimensions = type.getDimensions();
        AABB box = dimensions.makeBoundingBox(spot);
        if (!level.noCollision(null, box)) {
            return null;
        }
        AABB floor = new AABB(box.minX, box.minY - 0.5D, box.minZ, box.maxX, box.minY, box.maxZ);
        return level.noCollision(null, floor) ? null : spot;
    }
}
