// Stand-in for Minecraft's FluidTags: only what rove uses.
package net.minecraft.tags;

import java.util.List;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.create("fluid", "water", List.of("water", "flowing_water"));

    private FluidTags() {
    }
}
