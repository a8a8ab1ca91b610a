// Stand-in for Minecraft's TestData: only what rove uses (environment, structure, tick limits, required).
package net.minecraft.gametest.framework;

import net.minecraft.resources.Identifier;

public record TestData<EnvironmentType>(EnvironmentType environment, Identifier structure, int maxTicks, int setupTicks,
        boolean required) {
}
