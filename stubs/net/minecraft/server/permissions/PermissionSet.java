// Stand-in for Minecraft's PermissionSet: only what rove uses.
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permission permission);

    // Grants every command-level permission up to the given level (0 = all players, 2 = gamemasters, 4 = owners).
    static PermissionSet forLevel(int level) {
        return permission -> permission instanceof Permission.HasCommandLevel required && required.level() <= level;
    }
}
