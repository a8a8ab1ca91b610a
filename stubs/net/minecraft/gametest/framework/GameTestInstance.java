// Stand-in for Minecraft's GameTestInstance: only what rove uses.
package net.minecraft.gametest.framework;

import net.minecraft.core.Holder;

public abstract class GameTestInstance {
    private final TestData<Holder<TestEnvironmentDefinition>> info;

    protected GameTestInstance(TestData<Holder<TestEnvironmentDefinition>> info) {
        this.info = info;
    }

    public abstract void run(GameTestHelper helper);

    public TestData<Holder<TestEnvironmentDefinition>> info() {
        return info;
    }
}
