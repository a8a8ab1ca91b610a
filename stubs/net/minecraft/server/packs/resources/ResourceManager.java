// Stand-in for Minecraft's ResourceManager: only what rove uses.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
