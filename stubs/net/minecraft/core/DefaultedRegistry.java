// Stand-in for Minecraft's DefaultedRegistry: only what rove uses.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface DefaultedRegistry<T> extends Registry<T> {
    Identifier getDefaultKey();

    @Override
    T getValue(Identifier id);
}
