// Stand-in for Minecraft's Fluid: only what rove uses.
package net.minecraft.world.level.material;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public abstract class Fluid {
    private final FluidState defaultFluidState;

    protected Fluid() {
        this.defaultFluidState = new FluidState(this, 0, false);
    }

    public final FluidState defaultFluidState() {
        return defaultFluidState;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tag.contains(Identifier.parse(toString()));
    }

    protected boolean isSource(FluidState state) {
        return false;
    }

    protected boolean isEmpty() {
        return false;
    }
}
