// Stand-in for Minecraft's EnvironmentAttribute: only what rove uses.
package net.minecraft.world.attribute;

public class EnvironmentAttribute<V> {
    private final String name;
    private final V defaultValue;

    public EnvironmentAttribute(String name, V defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public V defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
