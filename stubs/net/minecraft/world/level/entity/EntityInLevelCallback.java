// Stand-in for Minecraft's EntityInLevelCallback: how an entity tells its level it was removed.
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;

/**
 * Lacks Minecraft's onMove.
 */
public interface EntityInLevelCallback {
    EntityInLevelCallback NULL = reason -> {
    };

    void onRemove(Entity.RemovalReason reason);
}
