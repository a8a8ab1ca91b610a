// Stand-in for Minecraft's PreparableReloadListener: only what rove uses.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
