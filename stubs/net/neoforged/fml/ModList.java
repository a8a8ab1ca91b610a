// Stand-in for NeoForge's ModList: only what rove uses.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public void addContainer(ModContainer container) {
        containers.put(container.getModId(), container);
    }

    public java.util.Set<String> getModIds() {
        return containers.keySet();
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }
}
