// Stand-in for Minecraft's GameEvent: only what rove uses.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(String name, int notificationRadius) {
    public static final Holder<GameEvent> CONTAINER_CLOSE = register("container_close");
    public static final Holder<GameEvent> CONTAINER_OPEN = register("container_open");
    public static final Holder<GameEvent> ENTITY_DAMAGE = register("entity_damage");
    public static final Holder<GameEvent> ENTITY_PLACE = register("entity_place");

    /**
     * Direct holders here; Minecraft registers events and holds references.
     */
    private static Holder<GameEvent> register(String name) {
        return Holder.direct(new GameEvent(name, 16));
    }

    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static GameEvent.Context of(Entity sourceEntity) {
            return new GameEvent.Context(sourceEntity, null);
        }
    }
}
