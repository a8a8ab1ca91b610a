// Stand-in for Minecraft's StateDefinition: only what rove uses (builds every combination of property values).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final List<S> states;

    protected StateDefinition(O owner, Map<String, Property<?>> propertiesByName, StateDefinition.Factory<O, S> factory) {
        this.owner = owner;
        this.propertiesByName = Map.copyOf(propertiesByName);
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (Property<?> property : propertiesByName.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> prefix : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> combination = new LinkedHashMap<>(prefix);
                    combination.put(property, value);
                    next.add(combination);
                }
            }
            combinations = next;
        }
        List<S> built = new ArrayList<>();
        Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();
        for (Map<Property<?>, Comparable<?>> combination : combinations) {
            S state = factory.create(owner, java.util.Collections.unmodifiableMap(combination));
            built.add(state);
            byValues.put(new HashMap<>(combination), state);
        }
        for (S state : built) {
            state.populateNeighbours(byValues);
        }
        this.states = List.copyOf(built);
    }

    public List<S> getPossibleStates() {
        return states;
    }

    public S any() {
        return states.get(0);
    }

    public Collection<Property<?>> getProperties() {
        return propertiesByName.values();
    }

    public Property<?> getProperty(String name) {
        return propertiesByName.get(name);
    }

    @Override
    public String toString() {
        return "StateDefinition{owner=" + owner + ", properties=" + propertiesByName.keySet() + "}";
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new HashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /**
         * This stub rejects only duplicate names. Minecraft also checks the property name, and the
         * names of its values, against a lowercase pattern, and requires more than one possible
         * value.
         */
        public StateDefinition.Builder<O, S> add(Property<?>... toAdd) {
            for (Property<?> property : toAdd) {
                if (properties.containsKey(property.getName())) {
                    throw new IllegalArgumentException(owner + " has duplicate property: " + property.getName());
                }
                properties.put(property.getName(), property);
            }
            return this;
        }

        /**
         * This stub ignores defaultState. Minecraft uses it to build the state codec.
         */
        public StateDefinition<O, S> create(Function<O, S> defaultState, StateDefinition.Factory<O, S> factory) {
            Map<String, Property<?>> sorted = new TreeMap<>(Comparator.naturalOrder());
            sorted.putAll(properties);
            return new StateDefinition<>(owner, new LinkedHashMap<>(sorted), factory);
        }
    }

    @FunctionalInterface
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }
}
