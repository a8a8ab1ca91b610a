// Stand-in for Minecraft's PacketListener: only what rove uses.
package net.minecraft.network;

public interface PacketListener {
}
