// Stand-in for Minecraft's Containers: only what rove uses.
package net.minecraft.world;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    // Item entities are not modelled: server levels record the dropped stacks instead.
    public static void dropContents(Level level, Entity entity, Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty()) {
                if (level instanceof ServerLevel serverLevel) {
                    serverLevel.droppedItems.add(new ServerLevel.DroppedItem(entity.getX(), entity.getY(), entity.getZ(), stack.copy()));
                }
                stack.setCount(0);
            }
        }
    }
}
