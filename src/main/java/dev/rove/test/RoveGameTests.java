package dev.rove.test;

import net.neoforged.bus.api.IEventBus;

/** Registers the mod's game tests with the host when {@code rove.enableGameTests} is set. */
public final class RoveGameTests {
    private RoveGameTests() {
    }

    public static void register(IEventBus modEventBus) {
    }
}
