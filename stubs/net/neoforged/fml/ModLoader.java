// Stand-in for FML's ModLoader: the common loading events, posted once on the mod bus in the game's order.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.data.event.GatherDataEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class ModLoader {
    // What each creative tab shows, as the tab-contents events gathered it.
    public static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> CREATIVE_TABS = new LinkedHashMap<>();

    private ModLoader() {
    }

    // The container FML would build from the mod's metadata; it is added to ModList.
    public static ModContainer createContainer(String modId, String version) {
        ArtifactVersion artifactVersion = new DefaultArtifactVersion(version);
        ModContainer container = new ModContainer(new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public ArtifactVersion getVersion() {
                return artifactVersion;
            }
        }) {
        };
        ModList.get().addContainer(container);
        return container;
    }

    // After the mod constructors: registries (blocks, items, entities, block entities, menus), payloads, creative tabs.
    public static void loadMods(IEventBus modBus) {
        DeferredRegister.fireRegistration();
        modBus.post(new RegisterPayloadHandlersEvent());
        CREATIVE_TABS.put(CreativeModeTabs.TOOLS_AND_UTILITIES,
                modBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)).getEntries());
    }

    // A data run (runData): posts GatherDataEvent.Client, then runs each provider the mods added; returns their names.
    public static List<String> runData(IEventBus modBus) {
        List<String> ran = new ArrayList<>();
        for (DataProvider provider : modBus.post(new GatherDataEvent.Client()).getProviders()) {
            provider.run(new CachedOutput() {
            }).join();
            ran.add(provider.getName());
        }
        return ran;
    }
}
