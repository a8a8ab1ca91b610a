// Stand-in for Minecraft's ItemTags: only what rove uses.
package net.minecraft.tags;

import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> LOGS = TagKey.create("item", "logs", BlockTags.LOG_IDS);

    private ItemTags() {
    }
}
