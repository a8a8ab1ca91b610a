// Stand-in for NeoForge's RegisterGameTestsEvent: collects test environments and test instances on the mod bus.
package net.neoforged.neoforge.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final Map<Identifier, GameTestInstance> tests = new LinkedHashMap<>();

    public Holder<TestEnvironmentDefinition> registerEnvironment(Identifier name, TestEnvironmentDefinition... definitions) {
        // Ignores the name and definitions and returns an empty, unregistered environment, unlike
        // NeoForge.
        return Holder.direct(new TestEnvironmentDefinition() {
        });
    }

    public void registerTest(Identifier name, GameTestInstance test) {
        tests.put(name, test);
    }

    public Map<Identifier, GameTestInstance> getTests() {
        return tests;
    }
}
