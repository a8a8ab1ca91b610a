// Stand-in for Minecraft's LevelHeightAccessor: only what rove uses.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinY();

    int getMaxY();

    default int getHeight() {
        return getMaxY() - getMinY() + 1;
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }
}
