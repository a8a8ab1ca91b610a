// Stand-in for Minecraft's Explosion: only what rove uses.
package net.minecraft.world.level;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The default damage source passes the source entity as both direct and indirect cause, where
 * Minecraft works out the indirect cause separately.
 */
public interface Explosion {
    static DamageSource getDefaultDamageSource(Level level, Entity source) {
        return level.damageSources().explosion(source, source);
    }

    Entity getDirectSourceEntity();

    Entity getIndirectSourceEntity();

    Vec3 center();

    float radius();

    Level level();

    Explosion.BlockInteraction getBlockInteraction();

    enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
