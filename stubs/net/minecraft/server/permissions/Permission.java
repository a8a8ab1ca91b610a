// Stand-in for Minecraft's Permission: only what rove uses.
package net.minecraft.server.permissions;

public interface Permission {
    record HasCommandLevel(int level) implements Permission {
    }
}
