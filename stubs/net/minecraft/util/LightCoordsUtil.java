// Stand-in for Minecraft's LightCoordsUtil (packed block/sky light): only what rove uses.
package net.minecraft.util;

public class LightCoordsUtil {
    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }
}
