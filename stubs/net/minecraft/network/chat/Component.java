// Stand-in for Minecraft's Component: only what rove uses.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent empty() {
        return new MutableComponent(MutableComponent.Kind.LITERAL, "");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(MutableComponent.Kind.LITERAL, text);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(MutableComponent.Kind.TRANSLATABLE, key);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(MutableComponent.Kind.TRANSLATABLE, key, args);
    }

    static MutableComponent keybind(String name) {
        return new MutableComponent(MutableComponent.Kind.KEYBIND, name);
    }
}
