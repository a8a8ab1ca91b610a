// Stand-in for Minecraft's KeyMapping (with NeoForge's conflict-context constructor): only what rove uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final IKeyConflictContext keyConflictContext;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext keyConflictContext, InputConstants.Type type, int keyCode,
            Category category) {
        this.name = name;
        this.keyConflictContext = keyConflictContext;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
        ALL.put(name, this);
        MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) {
            if (mapping.keyConflictContext.isActive()) {
                mapping.clickCount++;
            }
        }
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) {
            if (!down || mapping.keyConflictContext.isActive()) {
                mapping.setDown(down);
            }
        }
    }

    public static void releaseAll() {
        for (KeyMapping mapping : ALL.values()) {
            mapping.release();
        }
    }

    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping mapping : ALL.values()) {
            if (!mapping.isUnbound()) {
                MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
            }
        }
    }

    // The text of a keybind component: the bound key's name, or the mapping name if there is no such mapping.
    public static Supplier<Component> createNameSupplier(String name) {
        KeyMapping mapping = ALL.get(name);
        // Falls back to a literal of the name, where Minecraft uses a translatable component with
        // that name as its key.
        return () -> mapping == null ? Component.literal(name) : mapping.key.getDisplayName();
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean isDown() {
        return isDown && keyConflictContext.isActive();
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    public record Category(Identifier id) {
        public static final List<Category> SORT_ORDER = new ArrayList<>();
        public static final Category MOVEMENT = register("movement");
        public static final Category MISC = register("misc");

        private static Category register(String name) {
            Category category = new Category(Identifier.fromNamespaceAndPath("minecraft", name));
            SORT_ORDER.add(category);
            return category;
        }
    }
}
