// Stand-in for NeoForge's RegisterKeyMappingsEvent: appends mappings to Options.keyMappings.
package net.neoforged.neoforge.client.event;

import java.util.Arrays;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void registerCategory(KeyMapping.Category category) {
        if (KeyMapping.Category.SORT_ORDER.contains(category)) {
            throw new IllegalArgumentException("Category '" + category.id() + "' is already registered.");
        }
        KeyMapping.Category.SORT_ORDER.add(category);
    }

    public void register(KeyMapping key) {
        options.keyMappings = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
        options.keyMappings[options.keyMappings.length - 1] = key;
    }
}
