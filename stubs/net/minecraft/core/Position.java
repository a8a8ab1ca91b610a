// Stand-in for Minecraft's Position: only what rove uses.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
