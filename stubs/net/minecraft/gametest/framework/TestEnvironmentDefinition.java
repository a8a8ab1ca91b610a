// Stand-in for Minecraft's TestEnvironmentDefinition: only what rove uses.
package net.minecraft.gametest.framework;

public interface TestEnvironmentDefinition {
}
