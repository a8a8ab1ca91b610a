// Stand-in for Minecraft's LevelHeightAccessor: only what rove uses.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinY();

    int getMaxY();

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }
}
