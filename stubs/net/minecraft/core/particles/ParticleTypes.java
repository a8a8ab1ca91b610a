// Stand-in for Minecraft's ParticleTypes: only what rove uses.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class ParticleTypes {
    public static final SimpleParticleType END_ROD =
            Registry.register(BuiltInRegistries.PARTICLE_TYPE, "end_rod", new SimpleParticleType(false));
    public static final SimpleParticleType EXPLOSION =
            Registry.register(BuiltInRegistries.PARTICLE_TYPE, "explosion", new SimpleParticleType(true));
}
