// Stand-in for Minecraft's EmptyFluid: only what rove uses.
package net.minecraft.world.level.material;

public class EmptyFluid extends Fluid {
    public EmptyFluid() {
        super();
    }

    @Override
    protected boolean isEmpty() {
        return true;
    }

    @Override
    public String toString() {
        return "minecraft:empty";
    }
}
