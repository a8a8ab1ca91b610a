// Stand-in for Minecraft's WorldBorder: only what rove uses (a square centred on a point).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    /**
     * Nothing in this stub sets the centre or size, so the border stays fixed, unlike Minecraft's,
     * which can be moved and resized.
     */
    private double size = 5.999997E7F;

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1.0, pos.getZ() + 1.0);
    }

    public boolean isWithinBounds(double minX, double minZ, double maxX, double maxZ) {
        return maxX > getMinX() && minX < getMaxX() && maxZ > getMinZ() && minZ < getMaxZ();
    }

    public double getMinX() {
        return centerX - size / 2.0;
    }

    public double getMaxX() {
        return centerX + size / 2.0;
    }

    public double getMinZ() {
        return centerZ - size / 2.0;
    }

    public double getMaxZ() {
        return centerZ + size / 2.0;
    }
}
