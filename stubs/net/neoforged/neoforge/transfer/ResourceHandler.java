// Stand-in for NeoForge's transfer ResourceHandler: only what rove uses.
package net.neoforged.neoforge.transfer;

public interface ResourceHandler<T> {
    int size();

    T getResource(int index);

    long getAmountAsLong(int index);
}
