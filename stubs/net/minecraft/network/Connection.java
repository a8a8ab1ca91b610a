// Stand-in for Minecraft's Connection: only what rove uses.
package net.minecraft.network;

public class Connection {
}
