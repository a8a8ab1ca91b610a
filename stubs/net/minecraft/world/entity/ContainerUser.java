// Stand-in for Minecraft's ContainerUser: only what rove uses.
package net.minecraft.world.entity;

public interface ContainerUser {
    LivingEntity getLivingEntity();
}
