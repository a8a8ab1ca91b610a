// Stand-in for Minecraft's Permissions: only what rove uses.
package net.minecraft.server.permissions;

public class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission.HasCommandLevel(2);
}
