// Stand-in for Minecraft's Clearable: only what rove uses.
package net.minecraft.world;

public interface Clearable {
    void clearContent();

    static void tryClear(Object object) {
        if (object instanceof Clearable clearable) {
            clearable.clearContent();
        }
    }
}
