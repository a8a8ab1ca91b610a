// Stand-in for Minecraft's DamageSources: only what rove uses.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSources {
    private final DamageSource generic = new DamageSource("generic", null, null);

    public DamageSource generic() {
        return generic;
    }

    public DamageSource explosion(Entity causingEntity, Entity directEntity) {
        return new DamageSource(causingEntity == null && directEntity == null ? "explosion" : "explosion.player",
                causingEntity, directEntity);
    }
}
