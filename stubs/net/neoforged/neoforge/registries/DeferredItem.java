// Stand-in for NeoForge's DeferredItem: only what rove uses.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> implements ItemLike {
    protected DeferredItem(ResourceKey<? extends Registry<Item>> registryKey, Identifier id) {
        super(registryKey, id);
    }

    @Override
    public Item asItem() {
        return get();
    }
}
