// Stand-in for Minecraft's IdMap: only what rove uses.
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
    int DEFAULT = -1;

    int getId(T value);

    T byId(int id);

    int size();
}
