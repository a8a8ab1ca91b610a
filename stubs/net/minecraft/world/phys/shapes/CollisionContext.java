// Stand-in for Minecraft's CollisionContext: only what rove uses.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
    };

    static CollisionContext empty() {
        return EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return new CollisionContext() {
            @Override
            public Entity getEntity() {
                return entity;
            }
        };
    }

    default Entity getEntity() {
        return null;
    }

}
