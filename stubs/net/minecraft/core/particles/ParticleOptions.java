// Stand-in for Minecraft's ParticleOptions: only what rove uses.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
