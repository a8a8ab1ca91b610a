// Stand-in for Minecraft's SectionPos: only what rove uses.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static int blockToSectionCoord(int coord) {
        return coord >> 4;
    }
}
