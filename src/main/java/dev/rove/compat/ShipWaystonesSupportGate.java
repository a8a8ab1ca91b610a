package dev.rove.compat;

/** Switch that must be on before optional ship Waystones support reports itself available. */
public final class ShipWaystonesSupportGate {
    public static volatile boolean enabled;

    private ShipWaystonesSupportGate() {
    }
}
