// Stand-in for Minecraft's GameRule: only what rove uses.
package net.minecraft.world.level.gamerules;

public final class GameRule<T> {
    private final String id;
    private final Class<T> valueClass;
    private final T defaultValue;

    public GameRule(String id, Class<T> valueClass, T defaultValue) {
        this.id = id;
        this.valueClass = valueClass;
        this.defaultValue = defaultValue;
    }

    public Class<T> valueClass() {
        return valueClass;
    }

    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return "minecraft:" + id;
    }
}
