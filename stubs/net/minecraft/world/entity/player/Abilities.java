// Stand-in for Minecraft's Abilities: only what rove uses.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean instabuild;
    public boolean mayBuild = true;
}
