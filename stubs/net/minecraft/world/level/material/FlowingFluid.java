// Stand-in for Minecraft's FlowingFluid: only what rove uses (a source/flowing pair).
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    private final String name;
    private final boolean source;
    private FlowingFluid partner;

    protected FlowingFluid(String name, boolean source) {
        super();
        this.name = name;
        this.source = source;
    }

    static FlowingFluid[] pair(String name) {
        FlowingFluid still = new FlowingFluid(name, true);
        FlowingFluid flowing = new FlowingFluid("flowing_" + name, false);
        still.partner = flowing;
        flowing.partner = still;
        return new FlowingFluid[] {still, flowing};
    }

    public Fluid getSource() {
        return source ? this : partner;
    }

    public Fluid getFlowing() {
        return source ? partner : this;
    }

    /**
     * A new FluidState on each call; Minecraft hands back shared cached states.
     */
    public FluidState getSource(boolean falling) {
        return new FluidState(getSource(), 8, falling);
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return new FluidState(getFlowing(), amount, falling);
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == this || other == partner;
    }

    @Override
    protected boolean isSource(FluidState state) {
        return source;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
