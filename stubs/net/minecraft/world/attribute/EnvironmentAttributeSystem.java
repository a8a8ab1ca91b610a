// Stand-in for Minecraft's EnvironmentAttributeSystem: only what rove uses.
package net.minecraft.world.attribute;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

public class EnvironmentAttributeSystem {
    private final Map<EnvironmentAttribute<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <V> V getValue(EnvironmentAttribute<V> attribute, BlockPos pos) {
        // Gives the default; the game's depends on pos.
        return (V) values.getOrDefault(attribute, attribute.defaultValue());
    }
}
