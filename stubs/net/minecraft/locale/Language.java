// Stand-in for Minecraft's Language: the en_us translations of the loaded mods (assets/<modid>/lang/en_us.json).
package net.minecraft.locale;

import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.neoforged.fml.ModList;

public class Language {
    private static Language instance;
    private final Map<String, String> translations = new HashMap<>();

    public static Language getInstance() {
        if (instance == null) {
            instance = new Language();
            for (String modId : ModList.get().getModIds()) {
                try (InputStream in = Language.class.getResourceAsStream("/assets/" + modId + "/lang/en_us.json")) {
                    if (in != null) {
                        JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                                .entrySet().forEach(e -> instance.translations.put(e.getKey(), e.getValue().getAsString()));
                    }
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }
}
