// Stand-in for NeoForge's RegisterGuiLayersEvent: collects layers in draw order.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();

    /**
     * Layers can only be appended at the top here, unlike NeoForge, whose event also offers
     * placement relative to other layers.
     */
    public void registerAboveAll(Identifier id, GuiLayer layer) {
        if (layers.putIfAbsent(id, layer) != null) {
            throw new IllegalArgumentException("GUI layer with id " + id + " is already registered");
        }
    }

    public Map<Identifier, GuiLayer> getLayers() {
        return Collections.unmodifiableMap(layers);
    }
}
