// Stand-in for Minecraft's Items: only what rove uses.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class Items {
    public static final Item AIR = Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace("air"), new Item(new Item.Properties()));
}
