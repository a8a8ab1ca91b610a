// Stand-in for NeoForge's GatherDataEvent: only what rove uses.
package net.neoforged.neoforge.data.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.data.DataProvider;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class GatherDataEvent extends Event implements IModBusEvent {
    private final List<DataProvider> providers = new ArrayList<>();

    public <T extends DataProvider> T addProvider(T provider) {
        providers.add(provider);
        return provider;
    }

    public List<DataProvider> getProviders() {
        return providers;
    }

    public static class Client extends GatherDataEvent {
    }
}
