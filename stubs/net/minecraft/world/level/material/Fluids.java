// Stand-in for Minecraft's Fluids: only what rove uses.
package net.minecraft.world.level.material;

public class Fluids {
    private static final FlowingFluid[] WATER_PAIR = FlowingFluid.pair("water");
    private static final FlowingFluid[] LAVA_PAIR = FlowingFluid.pair("lava");
    public static final Fluid EMPTY = new EmptyFluid();
    public static final FlowingFluid WATER = WATER_PAIR[0];
    public static final FlowingFluid LAVA = LAVA_PAIR[0];
    public static final FlowingFluid FLOWING_LAVA = LAVA_PAIR[1];
}
