// Stand-in for Minecraft's ContainerSynchronizer: where a server menu sends its full state.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ContainerSynchronizer {
    void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data);
}
